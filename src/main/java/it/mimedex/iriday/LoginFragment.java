/*
 * Shows the login form, lets the user choose between the default cloud host and a typed server
 * URL, checks the input and passes it to the hosting LoginActivity. The customServer flag holds
 * the current choice. Clicking the cloud row clears it, focus on the URL field sets it, and
 * aggiornaInterfaccia redraws the radios, colours and enabled states from it. setFormEnabled wraps
 * aggiornaInterfaccia and shows the progress layout while a request runs. In credential-update
 * mode, set by the UPDATE_CREDENTIALS argument, the server choice and company code are read from
 * the "authPrefs" preferences and stay locked.
 */
package it.mimedex.iriday;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.mimedex.iriday.serverquery.ApiEndpoint;

@SuppressWarnings("deprecation")
public class LoginFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = DebugUtils.makeLogTag("LoginFragment");

    private LinearLayout cloudOptionLayout;
    private RadioButton cloudRadio;
    private TextView cloudLabel;
    private LinearLayout customOptionLayout;
    private RadioButton customRadio;
    private EditText customUrlField;
    private EditText companyCodeField;
    private EditText usernameField;
    private EditText passwordField;
    private TextView loginButton;
    private LinearLayout progressLayout;
    private View rootView;
    private int selectedColor;
    private int unselectedColor;
    /**
     * True when the typed URL is the target. It is kept across recreation through the
     * "isServerCustom" key in onSaveInstanceState.
     */
    private boolean customServer = false;

    /**
     * Set only from the fragment arguments. While true, the server choice and the company code
     * field stay disabled however setFormEnabled is called.
     */
    private boolean updateCredentials = false;

    /**
     * Checks the fields. On failure it marks them and moves focus; on success it disables the form
     * and calls LoginActivity.startTokenRequest with the resolved URL and the custom flag. The
     * host activity must be a LoginActivity, or the cast throws ClassCastException.
     */
    private void attemptLogin() {

        // Reset errors.
        customUrlField.setError(null);
        companyCodeField.setError(null);
        usernameField.setError(null);
        passwordField.setError(null);

        // The URL is trimmed and lowercased before checking, so "  Example.ORG/ " becomes
        // "example.org/".
        String urlServer = customUrlField.getText().toString().trim().toLowerCase();
        String companyCode = companyCodeField.getText().toString().trim();
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // Cancel the login attempt if there are errors
        View focusView = null;
        // The checks run from password up to URL and each failure overwrites focusView. Focus
        // therefore lands on the topmost bad field: with username and password both empty, the
        // username field gets it.
        boolean cancel = false;

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(StringIds.requiredFieldError));
            focusView = passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(StringIds.requiredFieldError));
            focusView = usernameField;
            cancel = true;
        }

        if (TextUtils.isEmpty(companyCode)) {
            companyCodeField.setError(getString(StringIds.requiredFieldError));
            focusView = companyCodeField;
            cancel = true;
        }

        if (customServer) {
            if(!TextUtils.isEmpty(urlServer) && urlServer.endsWith("/")) {
                urlServer = urlServer.substring(0, urlServer.length() - 1);
                customUrlField.setText(urlServer);
            }

            if (TextUtils.isEmpty(urlServer)) {
                customUrlField.setError(getString(StringIds.serverUrlRequiredError));
                focusView = customUrlField;
                cancel = true;
            }
        }

        // When cancel is true, at least one check has set focusView, so it is not null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            if (customServer) {
                if (!urlServer.startsWith("http://") && !urlServer.startsWith("https://")) {
                    urlServer = "https://" + urlServer;
                }
                customUrlField.setText(urlServer);
            } else {
                // In cloud mode the URL field is ignored entirely and the fixed host from
                // ApiEndpoint is used.
                urlServer = ApiEndpoint.getIrideCloudApiHost();
            }
            // The form stays disabled and the progress layout visible until setFormEnabled(true)
            // is called again.
            setFormEnabled(false);
            ((LoginActivity) getActivity()).startTokenRequest(urlServer, customServer,
                    companyCode, username, password);
        }
    }

    /**
     * Passing false shows the progress layout and disables every input. Passing true re-enables
     * them, except the server options and company code in credential-update mode.
     */
    void setFormEnabled(boolean abilitato) {
        progressLayout.setVisibility(abilitato ? View.INVISIBLE : View.VISIBLE);
        aggiornaInterfaccia(abilitato);
        companyCodeField.setEnabled(abilitato && !updateCredentials);
        usernameField.setEnabled(abilitato);
        passwordField.setEnabled(abilitato);
        loginButton.setEnabled(abilitato);
    }

    /**
     * Redraws the selection from customServer. The selected option gets selectedColor and the
     * other gets unselectedColor, and exactly one radio is checked.
     */
    void aggiornaInterfaccia(boolean enabled) {
        cloudLabel.setTextColor(customServer ? unselectedColor : selectedColor);
        customUrlField.setTextColor(customServer ? selectedColor : unselectedColor);
        cloudRadio.setChecked(!customServer);
        customRadio.setChecked(customServer);
        // The server options are locked in credential-update mode so a stored server cannot be
        // switched while renewing credentials.
        cloudOptionLayout.setEnabled(enabled && !updateCredentials);
        customOptionLayout.setEnabled(enabled && !updateCredentials);
        customUrlField.setEnabled(enabled && !updateCredentials);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Choosing cloud moves focus to the form root, so the URL field loses focus and its
        // listener cannot set customServer back to true.
        if (viewId == ViewIds.loginCloudOption) { // cloudOptionLayout
            customServer = false;
            rootView.requestFocus();
            setFormEnabled(true);
        } else if (viewId == ViewIds.loginCustomOption) { // customOptionLayout
            customUrlField.requestFocus();
            setFormEnabled(true);
        }else if (viewId == ViewIds.loginButton) { // loginButton
            attemptLogin();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selectedColor = ContextCompat.getColor(getActivity(), ResourceIds.colorSelected);
        unselectedColor = ContextCompat.getColor(getActivity(), ResourceIds.colorUnselected);
        View view = inflater.inflate(LayoutIds.fragmentLogin, container, false);
        rootView = view.findViewById(ViewIds.loginForm);
        cloudOptionLayout = view.findViewById(ViewIds.loginCloudOption);
        cloudOptionLayout.setOnClickListener(this);
        cloudRadio = view.findViewById(ViewIds.loginCloudRadio);
        cloudLabel = view.findViewById(ViewIds.loginCloudLabel);
        customOptionLayout = view.findViewById(ViewIds.loginCustomOption);
        customOptionLayout.setOnClickListener(this);
        customRadio = view.findViewById(ViewIds.loginCustomRadio);
        customUrlField = view.findViewById(ViewIds.loginCustomUrl);
        // Gaining focus, by tapping the field or through the custom row, switches to custom-server
        // mode. Losing focus leaves the flag unchanged.
        customUrlField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    customServer = true;
                    aggiornaInterfaccia(true);
                }
            }
        });
        progressLayout = view.findViewById(ViewIds.loginProgressLayout);
        companyCodeField = view.findViewById(ViewIds.loginCompanyCode);
        usernameField = view.findViewById(ViewIds.loginUsername);
        passwordField = view.findViewById(ViewIds.loginPassword);
        // Read on every creation, restored or not, so the locked mode survives recreation through
        // the arguments rather than the saved state.
        if (getArguments() != null &&
                getArguments().getBoolean("UPDATE_CREDENTIALS", false)) {
            updateCredentials = true;
        }
        // Stored preferences are applied only on a fresh creation. After recreation only the
        // server choice is restored, from the saved bundle.
        if (savedInstanceState == null) {
            if (updateCredentials) {
                Context appContext = MyApplication.getAppContext();
                SharedPreferences sharedPref = appContext.getSharedPreferences("authPrefs",
                        Context.MODE_PRIVATE);
                // The preference keys "isapiUrlCustom", "apiUrl" and "companyCode" are the ones
                // this fragment reads back when renewing credentials.
                customServer = sharedPref.getBoolean("isapiUrlCustom", false);
                if (customServer) {
                    customUrlField.setText(sharedPref.getString("apiUrl", null));
                }
                aggiornaInterfaccia(false);
                String companyCode = sharedPref.getString("companyCode", null);
                if (TextUtils.isEmpty(companyCode)) {
                    // A missing company code is logged as an error event, but the form still
                    // shows, with an empty, locked company code field.
                    ErrorsStatics.saveErrorEvent(TAG, "ERRORE", "CompanyCode non presente",
                            "it.mimedex.iriday.LoginFragment", "onCreateView");
                }
                companyCodeField.setText(companyCode);
                companyCodeField.setEnabled(false);
            }
        } else {
            customServer = savedInstanceState.getBoolean("isServerCustom");
        }
        loginButton = view.findViewById(ViewIds.loginButton);
        loginButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the server choice is saved here; onCreateView reads it back under the same key.
        outState.putBoolean("isServerCustom", customServer);
    }
}
