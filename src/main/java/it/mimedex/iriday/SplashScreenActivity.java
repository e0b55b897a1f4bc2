package it.mimedex.iriday;

public class SplashScreenActivity extends SplashScreenBaseActivity {

    /**
     * Ignores every splash event, whatever requestType and arg are.
     */
    @Override
    protected void onSplashEvent(int requestType, Integer arg) {

    }
}
