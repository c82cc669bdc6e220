// Stand-in for the AppsFlyer attribution service: an id made once per install.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib s_instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return s_instance;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        if (!preferences.contains("uid"))
            preferences.edit().putString("uid", UUID.randomUUID().toString()).apply();
        return preferences.getString("uid", null);
    }
}
