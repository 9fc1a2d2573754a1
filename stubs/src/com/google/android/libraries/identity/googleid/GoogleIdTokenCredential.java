// Stand-in for Google Identity's GoogleIdTokenCredential (Google sign-in, not available here): never handed out, as no account signs in.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.Credential;

public final class GoogleIdTokenCredential extends Credential {
    private final String id;
    private final String idToken;
    private final String givenName;
    private final String familyName;

    GoogleIdTokenCredential(String id, String idToken, String givenName, String familyName) {
        this.id = id;
        this.idToken = idToken;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
