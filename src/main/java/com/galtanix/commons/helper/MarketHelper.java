package com.galtanix.commons.helper;

import android.app.Activity;

/**
 * Utility class for Market
 */
public class MarketHelper {

    public static void rateApp(final Activity activity) {
        openMarket(activity, activity.getPackageName());
    }

    public static void openMarket(final Activity activity, final String applicationPackage) {
        IntentHelper.startViewIntent(activity, "market://details?id=" + applicationPackage);
    }
}
