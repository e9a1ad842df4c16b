// Stand-in for Firebase core (not the real library): only remembers the
// application context for the remote config stand-in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();
    private static Context appContext;

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        return INSTANCE;
    }

    /** Context kept by initializeApp, or null if it was never called. */
    public static Context getAppContext() {
        return appContext;
    }
}
