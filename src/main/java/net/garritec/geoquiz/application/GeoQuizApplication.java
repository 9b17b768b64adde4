/*
 * Stores the application instance when it is constructed, so getContext can hand it to code that
 * holds no Context.
 */
package net.garritec.geoquiz.application;

import android.app.Application;
import android.content.Context;

public class GeoQuizApplication extends Application {

    private static GeoQuizApplication instance;

    public GeoQuizApplication() {
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
