/* Stand-in for Firebase Installations: the token a getToken call gives. */
package com.google.firebase.installations;

public class InstallationTokenResult {
    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
