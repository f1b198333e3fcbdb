/*
 * Holds account data as key/value pairs in a JSONObject and saves it as a file in the app's files
 * directory. getInstance loads the file once, using double-checked locking on a volatile field.
 * clear deletes both the file and the cached copy.
 */
package com.bridemex.radarbot.user;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

import utils.common.io.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount
{
    private final JSONObject json;
    private static volatile UserAccount instance;

    UserAccount() {
        json = new JSONObject();
    }
    private UserAccount(JSONObject json) {
        this.json = json;
    }

    private static File getAccountFile(Context ctx)
    {
        return new File(ctx.getFilesDir(), "current_acount");
    }

    public static UserAccount getInstance(Context ctx)
    {
        if (instance == null) {
            synchronized (UserAccount.class) {
                // A missing or unreadable file leaves instance null, so the next call tries to
                // load again.
                if (instance == null) instance = loadFromFile(ctx);
            }
        }
        return instance;
    }

    static UserAccount loadFromFile(Context ctx)
    {
        File accountFile = getAccountFile(ctx);
        if (accountFile.exists()) {
            try {
                JSONObject json = new JSONObject(FileUtils.readText(accountFile));
                return new UserAccount(json);
            } catch (Exception e) {
                // Nada que hacer. No hay cuenta válida
            }
        }
        return null;
    }

    public String getString(String name)
    {
        // Returns null, not an empty string, when the key is absent.
        return json.optString(name, null);
    }

    public String getEmail() {
        return getString("email");
    }

    public String toJsonString()
    {
        return json.toString();
    }

    public void clear(Context ctx)
    {
        synchronized (UserAccount.class) {
            getAccountFile(ctx).delete();
            instance = null;
        }
    }

    /**
     * Writes only the file; an instance already cached by getInstance is not replaced. Any write
     * error is swallowed.
     */
    public void save(Context ctx)
    {
        File accountFile = getAccountFile(ctx);
        try (FileWriter file = new FileWriter(accountFile)) {
            file.write(json.toString());
            file.flush();
        } catch (Exception ex) {
        }
    }

    public void put(String name, Object value)
    {
        // A null value removes the key rather than storing a JSON null.
        if (value != null)
            try { json.put(name, value); } catch (JSONException ex) { }
        else
            json.remove(name);
    }

    @Override
    public String toString()
    {
        return UserAccount.class.getSimpleName() + " " + toJsonString();
    }
}
