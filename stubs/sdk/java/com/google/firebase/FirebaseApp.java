// Stand-in for the Firebase SDK, not the real SDK: logs what it is given, no network.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static void initializeApp(Context context) {
        Log.d("FirebaseApp", "initializeApp()");
    }
}
