package com.fc.tjlib.base;

import android.content.Context;

/**
 * The application context, set once by the Application and read by the helpers that have no context of their own.
 */
public class AppContext {

    private static Context context;

    /**
     * Keeps the application context, so holding it statically keeps no activity alive.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context get() {
        return context;
    }

    /**
     * Same as get().
     */
    public static Context getContext() {
        return context;
    }
}
