/*
 * Stand-in for Facebook's AccessToken: the current token of the player's Facebook login, which the
 * SDK sets (and, on a device, restores from an earlier session); null while nobody is logged in.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;

    /** The SDK's constructor also takes the app id, permissions, source and dates, which nothing here reads. */
    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken accessToken) { current = accessToken; }

    public String getToken() { return token; }

    public String getUserId() { return userId; }
}
