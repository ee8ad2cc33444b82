// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInAccount).
// Sign-in is not rebuilt: an account comes only from the result intent of the sign-in screen, as
// a Bundle extra "googleSignInAccount" with the strings id, email, displayName, photoUrl and
// serverAuthCode (a test puts it there); without it, sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class GoogleSignInAccount {
    private final Bundle fields;

    private GoogleSignInAccount(Bundle fields) {
        this.fields = fields;
    }

    static GoogleSignInAccount fromResult(Intent data) {
        Bundle fields = data == null ? null : data.getBundleExtra("googleSignInAccount");
        return fields == null || fields.getString("id") == null ? null : new GoogleSignInAccount(fields);
    }

    public String getId() {
        return fields.getString("id");
    }

    public String getEmail() {
        return fields.getString("email");
    }

    public String getDisplayName() {
        return fields.getString("displayName");
    }

    public Uri getPhotoUrl() {
        String url = fields.getString("photoUrl");
        return url == null ? null : Uri.parse(url);
    }

    public String getServerAuthCode() {
        return fields.getString("serverAuthCode");
    }
}
