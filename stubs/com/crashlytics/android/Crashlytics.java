/*
 * Stand-in for the Crashlytics crash reporter, which no registry here serves. It holds only the
 * call the app makes and reports nothing.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    /**
     * The app starts crash reporting once, from provider.onCreate. Nothing is collected here.
     */
    public static void start(Context context) {
    }
}
