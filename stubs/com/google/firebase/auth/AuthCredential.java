// Stand-in for Firebase Auth (com.google.firebase.auth.AuthCredential): a provider's proof of sign-in.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String secret;

    AuthCredential(String provider, String secret) {
        this.provider = provider;
        this.secret = secret;
    }
}
