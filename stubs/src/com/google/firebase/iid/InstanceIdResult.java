// Stand-in for Firebase Instance ID (not the real library): result holding the token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
