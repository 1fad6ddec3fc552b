// Stand-in for the Facebook SDK's AppEventsLogger (ads analytics), not the real SDK.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Keeps and logs each app event; sends nothing.
 */
public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";
    private static final List<String> sEvents = new ArrayList<String>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
        record("activateApp");
    }

    public void logEvent(String eventName) {
        record(eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        record("purchase " + amount.toPlainString() + " " + currency.getCurrencyCode());
    }

    private static synchronized void record(String event) {
        sEvents.add(event);
        Log.d(TAG, event);
    }

    /**
     * This is not in the SDK, which offers no way to read logged events back; it returns a copy.
     */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(sEvents);
    }
}
