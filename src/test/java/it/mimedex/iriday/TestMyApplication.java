package it.mimedex.iriday;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers,
 * FirebaseInitProvider among them, before Application.onCreate; Robolectric picks this class up by
 * its name and does that here.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "it.mimedex.iriday.firebaseinitprovider");
        super.onCreate();
    }
}
