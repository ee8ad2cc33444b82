/* Stand-in for Verve HyBid's UserDataManager: the IAB consent strings, as set. */
package net.pubnative.lite.sdk;

public class UserDataManager {
    private volatile String gdprConsentString;
    private volatile String usPrivacyString;

    public String getIABGDPRConsentString() { return gdprConsentString; }
    public void setIABGDPRConsentString(String value) { gdprConsentString = value; }
    public String getIABUSPrivacyString() { return usPrivacyString; }
    public void setIABUSPrivacyString(String value) { usPrivacyString = value; }
}
