package com.dorvatec.security;

import android.content.Context;
import android.provider.Settings;

/**
 * Helper for the identity of the device.
 * 
 */
public class SecurityHelper {

    /**
     * Get the id of the device: its Settings.Secure.ANDROID_ID.
     * 
     * @return The device id.
     */
    public static String getUniqueDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
