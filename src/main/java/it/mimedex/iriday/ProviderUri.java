/*
 * Builds content URIs for the kiosk app's external provider by appending each constant's path to a
 * fixed authority.
 */
package it.mimedex.iriday;

import android.net.Uri;

public enum ProviderUri {
    IS_VALID_PASSWORD("isValidPassword"),
    EXIT("exit");

    private String path;

    ProviderUri(String path) {
        this.path=path;
    }

    public Uri getUri() {
        return Uri.parse("content://it.mimedex.androidkiosk.externalprovider/" + this.path);
    }

}
