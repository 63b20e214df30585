package com.dorvatec.util;

import android.content.Context;
import android.net.Uri;

/**
 * Helper to work with Market issues related to the application.
 * 
 */
public class MarketHelper {

    /**
     * Get the package URI for Google Play.
     * 
     * @return The URI for Google Play.
     */
    public static Uri getGoogleMarketURI(Context context) {
        String market_uri = "market://details?id=";
        return Uri.parse(market_uri + context.getPackageName());
    }

    /**
     * Get the package URI for Amazon.
     * 
     * @return The URI for Amazon.
     */
    public static Uri getAmazonMarketURI(Context context) {
        // The package name is appended as the p query value of this web URL.
        String market_uri = "http://www.amazon.com/gp/mas/dl/android?p=";
        return Uri.parse(market_uri + context.getPackageName());
    }
}
