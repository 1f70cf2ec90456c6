/*
 * Keeps one instance per process whose only work is calling UserConfig.getInstance once, so the
 * settings store exists before other code reads it.
 */
package com.valvalio.android.sjbtj.nettraffic;

import android.content.Context;

import unnamed.UserConfig;

/**
 * The checker's configuration: the settings store (UserConfig), which carries the shipped
 * defaults. One per process.
 */
public class ConfigManager {
    private static ConfigManager instance = null;

    private ConfigManager(Context context) {
        UserConfig.getInstance(context);
    }

    /**
     * Synchronized so two first callers cannot both construct; after the first call the context
     * argument is ignored.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        if (null == instance) {
            instance = new ConfigManager(context);
        }
        return instance;
    }
}
