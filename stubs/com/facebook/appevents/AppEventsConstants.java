/* Stand-in for Facebook's AppEventsConstants: standard app event and parameter names. */
package com.facebook.appevents;

public final class AppEventsConstants {
    public static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";

    private AppEventsConstants() {}
}
