package de.melmemex.flatnote;

import android.app.Application;

import de.melmemex.flatnote.art.Settings2;

public class MyApplication extends Application {
    private Settings2 settings;

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new Settings2(this);
    }

    public Settings2 getSettings() {
        return settings;
    }
}
