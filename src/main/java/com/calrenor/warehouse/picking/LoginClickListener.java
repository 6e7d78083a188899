/*
 * Sends a login click to MainActivity with the username, password and server fields, the
 * remember-me box and the login button. Because these are widget references, their contents are
 * read when clicked, not when the listener is built.
 */
package com.calrenor.warehouse.picking;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

final class LoginClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final EditText username;
    private final EditText password;
    private final EditText server;
    private final CheckBox rememberMe;
    private final Button loginButton;

    LoginClickListener(MainActivity activity, EditText username, EditText password, EditText server, CheckBox rememberMe, Button loginButton) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.server = server;
        this.rememberMe = rememberMe;
        this.loginButton = loginButton;
    }

    /**
     * Each tap calls the activity again, and nothing in this class blocks a second tap while an
     * earlier one is still being handled.
     */
    public final void onClick(View view) {
        activity.submitLogin(username, password, server, rememberMe, loginButton, view);
    }
}
