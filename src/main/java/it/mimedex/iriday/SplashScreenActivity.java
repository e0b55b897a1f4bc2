package it.mimedex.iriday;

public class SplashScreenActivity extends SplashScreenBaseActivity {

    /**
     * Ignores every splash event, whatever machineId and userId are.
     */
    @Override
    protected void onSplashEvent(int machineId, Integer userId) {

    }
}
