// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInOptions): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null, false, null);
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(true, null, false, null);

    final boolean games;
    final String idTokenClientId;
    final boolean email;
    final String serverAuthCodeClientId;

    private GoogleSignInOptions(boolean games, String idTokenClientId, boolean email, String serverAuthCodeClientId) {
        this.games = games;
        this.idTokenClientId = idTokenClientId;
        this.email = email;
        this.serverAuthCodeClientId = serverAuthCodeClientId;
    }

    public static final class Builder {
        private final boolean games;
        private String idTokenClientId;
        private boolean email;
        private String serverAuthCodeClientId;

        public Builder(GoogleSignInOptions base) {
            games = base.games;
            idTokenClientId = base.idTokenClientId;
            email = base.email;
            serverAuthCodeClientId = base.serverAuthCodeClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        /**
         * Neither this setter nor requestIdToken checks that the two client ids match; the real
         * builder refuses two different server client ids.
         */
        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(games, idTokenClientId, email, serverAuthCodeClientId);
        }
    }
}
