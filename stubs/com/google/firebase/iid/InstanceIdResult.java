// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase Instance ID): the ID and the messaging token of this
// app instance.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
