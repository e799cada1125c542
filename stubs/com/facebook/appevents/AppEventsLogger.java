// Stands in for the Facebook SDK's AppEventsLogger: there is no analytics service here, so it
// reports nothing (EventLogger.getFBLogger() gives none).
package com.facebook.appevents;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public void logEvent(String eventName) {
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
    }
}
