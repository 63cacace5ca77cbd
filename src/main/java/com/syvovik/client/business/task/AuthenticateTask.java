/*
 * Logs a user in on a worker thread. Before the login, it discards any stored credentials and live
 * session that do not match the username and password given. The Result carries no payload, so the
 * outcome is signalled only by whether login throws. BackgroundTask turns a normal return into
 * handleSuccess and a thrown exception into handleError.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.configuration.Credentials;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;

/**
 * Authenticate asynchronous task.
 */
public class AuthenticateTask extends
        BackgroundTask<Void, Void, GenericResponseHandler<Void>> {

    /**
     * The username.
     */
    private final String username;

    /**
     * The password.
     */
    private final String password;

    public AuthenticateTask(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected com.syvovik.client.business.task.Result<Void> handleExecution() throws SyvoVikException,
            IOException, PackageManager.NameNotFoundException {
        Result<Void> result = new Result<Void>();
        Credentials credentials = SyvoVikApplication.getInstance().getConfiguration().getCredentials();

        // With no stored credentials there is nothing to compare, so the task goes straight to
        // login.
        if (credentials != null) {
            boolean userNameCredentialsSame = !TextUtils.isEmpty(credentials
                    .getUsername()) && credentials.getUsername().equals(
                            username);
            boolean passwordCredentialsSame = !TextUtils.isEmpty(credentials
                    .getPassword()) && credentials.getPassword().equals(
                            password);

            // Example: stored u1/p1 with input u1/p2 makes passwordCredentialsSame false. The
            // stored credentials are then cleared and the session destroyed before logging in. An
            // exact match with a non-empty stored username keeps both, and login runs on top of
            // them.
            if (!userNameCredentialsSame || !passwordCredentialsSame
                    || TextUtils.isEmpty(credentials.getUsername())) {
                SyvoVikApplication.getInstance().getConfiguration()
                        .persistCredentials(null);
                SyvoVikLogic.getInstance().getUserRequests()
                        .destroyUserSession();
            }
        }

        // Any failure here propagates as an exception and becomes an error result in
        // BackgroundTask.
        SyvoVikLogic.getInstance().getUserRequests()
                .login(username, password);

        return result;
    }
}
