/*
 * Routes to the channel list or logs in. A non-empty stored session skips the form. Otherwise the
 * button handler sends the credentials through Api.auth and, on success, opens the channel list
 * and finishes this activity so Back does not return to it.
 */
package ru.fenmerex.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.fenmerex.app.R;
import ru.fenmerex.app.managers.storage.Storage;
import ru.fenmerex.app.network.Api;
import ru.fenmerex.app.network.ApiAsyncTask;
import ru.fenmerex.app.network.ApiException;

/**
 * The start: a stored session opens the channel list at once, otherwise the login form is shown.
 */
public class LauncherActivity extends BaseActivity
{
    private EditText mUsername;
    private EditText mPassword;
    private View mLoginButton;
    private TextView mError;

    private void startChannelsActivity()
    {
        startActivity(new Intent(this, ChannelsActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!TextUtils.isEmpty(Storage.getSession()))
        {
            startChannelsActivity();
            // Returns before setContentView, so the form fields stay null and no layout is built.
            return;
        }

        setContentView(R.layout.activity_launcher);
        mUsername = (EditText)findViewById(R.id.login_username);
        mPassword = (EditText)findViewById(R.id.login_password);
        mLoginButton = findViewById(R.id.login_button);
        mError = (TextView)findViewById(R.id.login_error);
    }

    public void onLoginButtonClicked(View view)
    {
        // The username is trimmed; the password is sent exactly as typed.
        final String username = mUsername.getText().toString().trim();
        final String password = mPassword.getText().toString();

        // The button stays disabled while the request is out, so one tap sends one login; only an
        // error enables it again.
        mLoginButton.setEnabled(false);
        mError.setText(null);

        new ApiAsyncTask<String>()
        {
            @Override
            protected String callApiInBackground() throws ApiException
            {
                return Api.auth(username, password);
            }

            @Override
            protected void onApiSuccess(String session)
            {
                startChannelsActivity();
            }

            @Override
            protected void onApiError(ApiException exception)
            {
                mLoginButton.setEnabled(true);
                // The error replaces the text cleared at the start of the attempt.
                mError.setText(exception.getLocalizedMessage(LauncherActivity.this));
            }
        }.execute();
    }
}
