// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseUser): a signed-in user.
package com.google.firebase.auth;

public final class FirebaseUser {
    final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }
}
