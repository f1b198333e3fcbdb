// Stand-in for the Facebook SDK: Profile of the logged-in user; a change is told to the ProfileTrackers.
package com.facebook;

import java.util.ArrayList;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;

    public Profile(String id, String firstName, String middleName, String lastName, String name) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        // Trackers are called at once on the calling thread, even when the profile is unchanged;
        // the SDK notifies them by a local broadcast, only on a change.
        for (ProfileTracker tracker : new ArrayList<>(ProfileTracker.trackers))
            tracker.onCurrentProfileChanged(old, profile);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }
}
