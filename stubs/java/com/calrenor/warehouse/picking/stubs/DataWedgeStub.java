/*
 * A stand-in for the scanner device's DataWedge service, used only under Robolectric, which has
 * none. Tests and the start register it (through install()) on the application. It answers the
 * intent API broadcasts (com.symbol.datawedge.api.ACTION) that the app's scanner setup sends:
 * GET_VERSION_INFO, GET_PROFILES_LIST, GET_ACTIVE_PROFILE and SET_CONFIG, replying with
 * com.symbol.datawedge.api.RESULT_ACTION as DataWedge does. It keeps the profiles it was given in
 * memory: each profile's plugin parameters and the packages associated through APP_LIST; the
 * active profile is the one associated with this app, else Profile0.
 */
package com.calrenor.warehouse.picking.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DataWedgeStub extends BroadcastReceiver {
    public static final String API = "com.symbol.datawedge.api.";
    public static final String VERSION = "11.3.28";
    private static final String DEFAULT_PROFILE = "Profile0 (default)";

    /** One profile: plugin name to its parameters, and the associated packages. */
    public static final class Profile {
        public final Map<String, Bundle> plugins = new LinkedHashMap<>();
        public final Set<String> packages = new HashSet<>();
    }

    private static DataWedgeStub installed;
    private static Context installedOn;
    private final Map<String, Profile> profiles = new LinkedHashMap<>();

    private DataWedgeStub() { profiles.put(DEFAULT_PROFILE, new Profile()); profiles.put("Launcher", new Profile()); }

    /** Registers a fresh stand-in on the application once; a later call on the same one keeps it. */
    public static synchronized DataWedgeStub install(Context context) {
        Context app = context.getApplicationContext();
        if (installed != null && installedOn == app) return installed;
        installed = new DataWedgeStub(); installedOn = app;
        IntentFilter filter = new IntentFilter(API + "ACTION");
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(installed, filter, Context.RECEIVER_EXPORTED); else app.registerReceiver(installed, filter);
        return installed;
    }

    /** A profile the stand-in keeps, or null. */
    public static synchronized Profile profile(String name) { return installed == null ? null : installed.profiles.get(name); }

    @Override public void onReceive(Context context, Intent intent) {
        Intent reply = new Intent(API + "RESULT_ACTION").addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.hasExtra(API + "GET_VERSION_INFO")) {
            Bundle info = new Bundle(); info.putString("DATAWEDGE", VERSION); info.putString("BARCODE_SCANNING", "32.0.3.6"); info.putString("DECODER_LIBRARY", "STUB");
            reply.putExtra(API + "RESULT_GET_VERSION_INFO", info);
        } else if (intent.hasExtra(API + "GET_PROFILES_LIST")) {
            reply.putExtra(API + "RESULT_GET_PROFILES_LIST", profiles.keySet().toArray(new String[0]));
        } else if (intent.hasExtra(API + "GET_ACTIVE_PROFILE")) {
            String active = DEFAULT_PROFILE;
            for (Map.Entry<String, Profile> entry : profiles.entrySet()) if (entry.getValue().packages.contains(context.getPackageName())) { active = entry.getKey(); break; }
            reply.putExtra(API + "RESULT_GET_ACTIVE_PROFILE", active);
        } else if (intent.hasExtra(API + "SET_CONFIG")) {
            String code = setConfig(intent.getBundleExtra(API + "SET_CONFIG"));
            String send = intent.getStringExtra("SEND_RESULT");
            if (send == null || "NONE".equalsIgnoreCase(send) || "false".equalsIgnoreCase(send)) return;
            reply.putExtra("COMMAND", API + "SET_CONFIG").putExtra("COMMAND_IDENTIFIER", intent.getStringExtra("COMMAND_IDENTIFIER"));
            reply.putExtra("RESULT", code == null ? "SUCCESS" : "FAILURE");
            Bundle info = new Bundle(); if (code != null) info.putString("RESULT_CODE", code); reply.putExtra("RESULT_INFO", info);
        } else {
            return;
        }
        context.sendBroadcast(reply);
    }

    /** Applies one SET_CONFIG; null when it succeeded, else DataWedge's result code. */
    private String setConfig(Bundle config) {
        String name = config == null ? null : config.getString("PROFILE_NAME");
        if (name == null || name.trim().isEmpty()) return "PROFILE_NAME_EMPTY";
        String mode = config.getString("CONFIG_MODE", "OVERWRITE");
        Profile profile = profiles.get(name);
        if (profile == null && "UPDATE".equals(mode)) return "PROFILE_NOT_FOUND";
        if (profile == null || "OVERWRITE".equals(mode)) { profile = new Profile(); profiles.put(name, profile); }
        ArrayList<Bundle> plugins = new ArrayList<>();
        Object plugin = config.get("PLUGIN_CONFIG");
        if (plugin instanceof Bundle) plugins.add((Bundle) plugin); else if (plugin instanceof ArrayList) for (Object each : (ArrayList<?>) plugin) if (each instanceof Bundle) plugins.add((Bundle) each);
        for (Bundle each : plugins) {
            String pluginName = each.getString("PLUGIN_NAME");
            if (pluginName == null) return "PLUGIN_NOT_SUPPORTED";
            Bundle params = each.getBundle("PARAM_LIST"); if (params == null) params = new Bundle();
            Bundle kept = "true".equalsIgnoreCase(each.getString("RESET_CONFIG")) || !profile.plugins.containsKey(pluginName) ? new Bundle() : profile.plugins.get(pluginName);
            kept.putAll(params); profile.plugins.put(pluginName, kept);
        }
        Parcelable[] apps = config.getParcelableArray("APP_LIST");
        if (apps != null) for (Parcelable app : apps) if (app instanceof Bundle && ((Bundle) app).getString("PACKAGE_NAME") != null) profile.packages.add(((Bundle) app).getString("PACKAGE_NAME"));
        return null;
    }
}
