/*
 * Collects a username, ticket code and password, and checks them locally. When every check passes,
 * it starts a LicenseFetcher thread behind a cancellable progress dialog. The checks stop at the
 * first failing rule and report it with a long Toast. The fetcher receives the LicensingHandler
 * built in the constructor, and the dialog's ProgressCancelListener receives the same thread.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.synenex.easyfit.lib.LayoutIds;
import com.synenex.easyfit.lib.ViewIds;
import com.synenex.easyfit.lib.licensing.LicenseFetcher;

public class LicensingActivity extends Activity implements View.OnClickListener {

    private final String tag = "LicensingActivity";
    ProgressDialog progressDialog;
    private String username, confirmPassword, password, ticketCode;
    EditText usernameField, ticketField;
    private EditText passwordField, confirmPasswordField;
    private Button activateButton;
    private Handler handler;

    /**
     * One handler per activity instance, passed to every LicenseFetcher that onClick starts.
     */
    public LicensingActivity() {
        super();
        handler = new LicensingHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.licensing);

        usernameField = (EditText) findViewById(ViewIds.usernameInput);
        ticketField = (EditText) findViewById(ViewIds.ticketInput);
        passwordField = (EditText) findViewById(ViewIds.passwordInput);
        confirmPasswordField = (EditText) findViewById(ViewIds.confirmPasswordInput);
        activateButton = (Button) findViewById(ViewIds.activateButton);
        activateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == activateButton) {
            // The keyboard is hidden with the confirm-password field's window token; every view in
            // this window gives the same token.
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);

            username = usernameField.getText().toString();
            // The code is upper-cased before it is checked, so "abcdefgh" becomes "ABCDEFGH". It
            // must be exactly eight letters; "ABCD1234" fails on the digits.
            ticketCode = ticketField.getText().toString().toUpperCase();
            password = passwordField.getText().toString();
            confirmPassword = confirmPasswordField.getText().toString();

            // The username needs at least four characters, each a letter, digit, dot, underscore,
            // hyphen or @. "ann" fails on length and "ann lee" fails on the space.
            if ((username.length() < 4) || (username.matches("[a-zA-Z0-9\\._\\-@]+") == false)) {
                Toast.makeText(this, "Username too short or contains illegal chars", Toast.LENGTH_LONG).show();
            } else if ((ticketCode.length() != 8) || (ticketCode.matches("[a-zA-Z]+") == false)) {
                Toast.makeText(this, "Invalid Ticket code", Toast.LENGTH_LONG).show();
            } else if (password.length() < 4) {
                Toast.makeText(this, "Password too short", Toast.LENGTH_LONG).show();
            } else if (!(password.equals(confirmPassword))) {
                Toast.makeText(this, "Passwords don't match", Toast.LENGTH_LONG).show();
            } else {
                final LicenseFetcher thread = new LicenseFetcher(this, handler, ticketCode, username, password);
                // The dialog is indeterminate and cancelable. It is assigned to progressDialog
                // before start(), so it already exists when the thread begins.
                progressDialog = ProgressDialog.show(this, "Activating Ticket", "Activating Ticket with remote server", true, true, new ProgressCancelListener(this, thread));

                thread.start();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // The superclass sees every key first; only back is then treated as handled.
        super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                handled = false;
        }
        return handled;
    }
}
