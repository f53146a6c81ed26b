package com.valvitix.pos.bundle.utils;

import android.content.Context;

/**
 * One-time start-up work, run from MyApplication.onCreate.
 */
public final class AppInitializer {
    private static AppInitializer instance;
    private Context appContext;

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    /**
     * Binds the shared preferences to the application context, so they never keep the first
     * screen that asks for them. A second call does nothing.
     */
    public final void init(Context context) {
        if (appContext == null) {
            appContext = context;
            AppPreferences.getInstance(context);
        }
    }

    /** The application context that init was given; null before init. */
    public final Context getContext() {
        return appContext;
    }
}
