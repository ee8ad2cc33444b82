/* Stand-in for Google Mobile Ads' AdValue: an impression's value in micros of a currency. */
package com.google.android.gms.ads;

public final class AdValue {
    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    private AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    /** The stand-in serves no paid creatives: value 0, precision unknown (0). */
    static AdValue zero() { return new AdValue(0, "USD", 0L); }

    public int getPrecisionType() { return precisionType; }
    public String getCurrencyCode() { return currencyCode; }
    public long getValueMicros() { return valueMicros; }
}
