// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth). Sign-in services are not
// rebuilt: a credential with a code signs in a local user whose id is derived from the provider
// and code; an empty credential fails. Tasks complete on the main looper.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Task<AuthResult> task = new Task<>();
        if (credential.secret == null || credential.secret.isEmpty()) {
            task.setException(new IllegalArgumentException("The supplied auth credential is empty"));
        } else {
            String key = credential.provider + ":" + credential.secret;
            currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
            task.setResult(new AuthResult());
        }
        return task;
    }
}
