package com.dordanor.Cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dordanor.Application;
import com.facebook.appevents.AppEventsLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The app's event log. There is no analytics server here: events go to the log and their names are
 * kept in prefs, so loggedEvent can tell whether an event ever happened on this device.
 */
public class EventLogger {
    private static final String TAG = "EventLogger";
    private static final String PREFS = "EventLogger";
    private static final String KEY_EVENTS = "Events";
    private static final String KEY_DEVICE_ID = "DeviceId";

    private static Context sContext;
    private static String sUser;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return (sContext != null ? sContext : Application.get()).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setUser(String user) {
        sUser = user;
    }

    /**
     * Only an analytics server would need the token; there is none.
     */
    public static void setAccessToken(String accessToken) {
    }

    /**
     * Facebook app events are not reported from here.
     */
    public static AppEventsLogger getFBLogger() {
        return null;
    }

    public static synchronized String getDeviceId() {
        String id = prefs().getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * keyValues are pairs: a key, then its value.
     */
    public static synchronized void logEvent(String name, Object... keyValues) {
        StringBuilder line = new StringBuilder(name);
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            line.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        if (keyValues.length % 2 == 1)
            line.append(' ').append(keyValues[keyValues.length - 1]);
        Log.i(TAG, line + (sUser != null ? " user=" + sUser : ""));

        Set<String> events = new HashSet<>(prefs().getStringSet(KEY_EVENTS, new HashSet<String>()));
        if (events.add(name))
            prefs().edit().putStringSet(KEY_EVENTS, events).apply();
    }

    public static void debugEvent(String name, Object... keyValues) {
        logEvent(name, keyValues);
    }

    public static void debugLog(String message) {
        Log.d(TAG, message);
    }

    public static boolean loggedEvent(String name) {
        return prefs().getStringSet(KEY_EVENTS, new HashSet<String>()).contains(name);
    }

    public static void flush() {
    }

    public static void flushNow() {
        prefs().edit().commit();
    }
}
