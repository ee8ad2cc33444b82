/* Stand-in for Facebook's AccessToken: no Facebook login exists in this build, so there is no current token. */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    private final String token;

    private AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() { return current; }

    public String getToken() { return token; }
}
