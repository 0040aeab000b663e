// Stand-in for the audio effect engine of the device's system image, which can't be had here.
// It keeps the engine's state in memory for the whole process and, as the system does, sends
// com.zalsalin.intent.action.DAP_PARAMS_UPDATE after each change.
package com.zalsalin.dax;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class DolbyAudioEffect {
    private static final String ACTION_DAP_PARAMS_UPDATE = "com.zalsalin.intent.action.DAP_PARAMS_UPDATE";
    private static final int NUM_OF_PROFILES = 6;
    private static final int NO_PORT = -1;

    // Process-wide, like the engine itself: instances come and go with the activity.
    private static boolean sDsOn = true;
    private static int sProfile = 0;
    private static final Map<String, int[]> sValues = new HashMap<>();

    private boolean mReleased;

    public DolbyAudioEffect(int priority, int audioSession) {
    }

    public boolean hasControl() {
        return !mReleased;
    }

    public void release() {
        mReleased = true;
    }

    public boolean getDsOn() {
        synchronized (sValues) {
            return sDsOn;
        }
    }

    public void setDsOn(boolean on) {
        synchronized (sValues) {
            sDsOn = on;
        }
        send("ds_state_change", on ? 1 : 0);
    }

    public int getProfile() {
        synchronized (sValues) {
            return sProfile;
        }
    }

    public void setProfile(int profile) {
        synchronized (sValues) {
            sProfile = profile;
        }
        send("profile_change", profile);
    }

    public int getNumOfProfiles() {
        return NUM_OF_PROFILES;
    }

    public int[] getDapParameter(int profile, int param) {
        return getDapParameter(profile, param, NO_PORT);
    }

    public int[] getDapParameter(int profile, int param, int port) {
        synchronized (sValues) {
            int[] value = sValues.get(key(profile, param, port));
            return (value != null ? value : defaultValue(param)).clone();
        }
    }

    public void setDapParameter(int profile, int param, int[] values) {
        setDapParameter(profile, param, values, NO_PORT);
    }

    public void setDapParameter(int profile, int param, int[] values, int port) {
        synchronized (sValues) {
            sValues.put(key(profile, param, port), values.clone());
        }
        send("profile_setting_change", profile);
    }

    /** Returns the profile's settings, on every port, to their defaults. */
    public void resetProfileSpecificSettings(int profile) {
        synchronized (sValues) {
            sValues.keySet().removeIf(k -> k.startsWith(profile + ":"));
        }
        send("reset_profile_setting", profile);
    }

    /** Whether any of the profile's settings, on any port, differs from its default. */
    public boolean isProfileSpecificSettingsModified(int profile) {
        synchronized (sValues) {
            for (Map.Entry<String, int[]> e : sValues.entrySet()) {
                if (e.getKey().startsWith(profile + ":")
                        && !java.util.Arrays.equals(e.getValue(), defaultValue(Integer.parseInt(e.getKey().split(":")[1])))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static String key(int profile, int param, int port) {
        return profile + ":" + param + ":" + port;
    }

    private static int[] defaultValue(int param) {
        if (param == DsParams.GraphicEqualizerBandGains.toInt()) {
            return new int[20];
        }
        if (param == DsParams.DialogEnhancementAmount.toInt()) {
            return new int[] {6};
        }
        if (param == DsParams.ReverbReductionAmount.toInt()) {
            return new int[] {4};
        }
        if (param == DsParams.HeadphoneVirtualizerEnable.toInt()) {
            return new int[] {1};
        }
        if (param == DsParams.StereoWideningAmount.toInt()) {
            return new int[] {35};
        }
        return new int[] {0};
    }

    private static void send(String event, int value) {
        Application app = ActivityThread.currentApplication();
        if (app != null) {
            app.sendBroadcast(new Intent(ACTION_DAP_PARAMS_UPDATE)
                    .putExtra("event name", event)
                    .putExtra("Integer Value", value));
        }
    }
}
