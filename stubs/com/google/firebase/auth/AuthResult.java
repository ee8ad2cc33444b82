// Stand-in for Firebase Auth (com.google.firebase.auth.AuthResult): the outcome of a sign-in.
package com.google.firebase.auth;

public final class AuthResult {
    AuthResult() {}
}
