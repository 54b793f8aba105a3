/*
 * Stand-in for the Facebook SDK 3 (sign-in and graph server, not rebuilt here; its aar needs a
 * support library that no reachable registry serves). Runs its requests on the main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {
    private final Request[] requests;

    public RequestAsyncTask(Request... requests) {
        this.requests = requests;
    }

    public RequestAsyncTask execute() {
        // Runs on the main thread, not on a background thread as in the SDK.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : requests) {
                    request.run();
                }
            }
        });
        return this;
    }
}
