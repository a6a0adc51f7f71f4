// Stand-in for Firebase Instance ID (not served here): a messaging token made once per install
// and kept in the app's SharedPreferences file "standin_iid".
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {

    // No process state beyond this object; the token lives in SharedPreferences.
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("standin_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        TaskCompletionSource<InstanceIdResult> done = new TaskCompletionSource<>();
        done.setResult(new InstanceIdResult(token));
        return done.getTask();
    }
}
