package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Baidu push SDK's entry point. A push service is not rebuilt here: starting it
 * only notes that no push messages will come.
 */
public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i("PushManager", "push stand-in: no push service, no messages will arrive");
    }
}
