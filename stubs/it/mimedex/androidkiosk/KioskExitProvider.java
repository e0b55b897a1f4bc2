// Stand-in for the kiosk companion app (it.mimedex.androidkiosk), which is another program and not
// part of iriday. It exists only so a Robolectric run can register it; the app's manifest does not.
package it.mimedex.androidkiosk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Answers the app's exit check: KioskUtils.isExitAllowed queries
 * content://it.mimedex.androidkiosk.externalprovider/exit with selectionArgs = [pin] and allows
 * exit only when column 0 of the first row is 1. This provider returns one row holding 1 for the
 * exit PIN it was given, else 0. Without a PIN every query answers 0.
 *
 * Register it in a test, e.g.
 * {@code ContentProviderController.of(new KioskExitProvider("1234")).create(KioskExitProvider.AUTHORITY)},
 * and install the package it.mimedex.androidkiosk (ShadowPackageManager) if isKioskEnabled must
 * be true.
 */
public class KioskExitProvider extends ContentProvider {

    public static final String AUTHORITY = "it.mimedex.androidkiosk.externalprovider";

    private static final int EXIT = 1;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "exit", EXIT);
    }

    private volatile String exitPin;

    public KioskExitProvider() {
    }

    public KioskExitProvider(String exitPin) {
        this.exitPin = exitPin;
    }

    public void setExitPin(String exitPin) {
        this.exitPin = exitPin;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Any other path has no answer.
        if (uriMatcher.match(uri) != EXIT) return null;
        String pin = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
        boolean allowed = exitPin != null && !exitPin.isEmpty() && exitPin.equals(pin);
        MatrixCursor cursor = new MatrixCursor(new String[]{"exitAllowed"});
        cursor.addRow(new Object[]{allowed ? 1 : 0});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
