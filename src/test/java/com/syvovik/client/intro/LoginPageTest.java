/*
 * Tests the login page and what a login leaves behind for later starts. Each test adds an account
 * on the test server, logs in through loginPage and submit, and follows the intro to the home
 * screen. forgetSessionInMemory then drops the in-memory session the way a killed process would,
 * and the next start is checked against the session id kept in the persisted configuration. The id
 * stays the same after a remembered login or a restored home screen, changes after the server
 * expired it, and no login happens on its own when remember-me was off.
 */
package com.syvovik.client.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.RecentFilesCountTask;
import com.syvovik.client.business.webclient.model.dto.CountDto;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.home.HomePage;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.LoginPage;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.storageprovider.InitialStorageProviderPage;

public class LoginPageTest extends IntroTestCase {

    private static IntroActivity loginPage() {
        IntroActivity intro = welcome();
        tap(intro, R.id.login_button);
        waitForPage(intro, LoginPage.class);
        return intro;
    }

    /**
     * Follows the intro activity to the sliding home activity and waits until HomePage is its
     * page.
     */
    private static SyvoVikSlidingActivity home(IntroActivity intro) {
        SyvoVikSlidingActivity home = follow(intro, SyvoVikSlidingActivity.class);
        waitUntil("home page", () -> page(home) instanceof HomePage);
        // The first run also shows the tutorial over it.
        shadowOf(home).getNextStartedActivity();
        return home;
    }

    /** A user with a linked Dropbox logs in through the login page, remember-me as given. */
    private static IntroActivity logInHome(String email, boolean rememberMe) {
        // The third argument links a Dropbox provider, so this login ends on home rather than on
        // the storage-provider page that the unlinked account in another test reaches.
        server.addAccount(email, "secret1", "dropbox");
        IntroActivity intro = loginPage();
        // Remember-me starts ticked (the remembered test finds it checked without a tap), so one
        // tap clears it.
        if (!rememberMe) {
            tap(intro, R.id.remember_me_check);
        }
        submit(intro, R.id.login_button, email, "secret1");
        home(intro);
        return intro;
    }

    private static String persistedSessionId() {
        // Reads the session id from the persisted configuration rather than from the in-memory
        // session.
        return PhoneApplication.getInstance().getConfiguration().retrieveLoginDTO().getSessionId();
    }

    @Test
    public void userWithAStorageProviderLogsInAndGoesHome() {
        // The intro activity finishes once home has started.
        assertTrue(logInHome("home@example.org", true).isFinishing());
    }

    @Test
    public void loginNeedsBothFieldsAndTheRightPasswordThenAsksForAStorageProvider() {
        server.addAccount("wrong@example.org", "secret1");
        IntroActivity intro = loginPage();
        // The button stays disabled while a field is empty, and also with a password made only of
        // spaces.
        assertFalse(intro.findViewById(R.id.login_button).isEnabled());
        type(intro, R.id.username_edit_text, "wrong@example.org");
        type(intro, R.id.password_edit_text, "   ");
        assertFalse(intro.findViewById(R.id.login_button).isEnabled());

        submit(intro, R.id.login_button, "wrong@example.org", "secret2");
        // A wrong password shows the message and leaves the login page in place.
        assertErrorBar(intro, "The e-mail address or the password is wrong.");
        assertTrue(page(intro) instanceof LoginPage);

        // The bar is closed before the retry, as a user would close it.
        closeErrorBar(intro);
        submit(intro, R.id.login_button, "wrong@example.org", "secret1");
        // This account has no linked provider, so the correct login leads to
        // InitialStorageProviderPage instead of home.
        waitForPage(intro, InitialStorageProviderPage.class);
    }

    @Test
    public void rememberedUserIsLoggedInOnNextStartWithTheStoredSession() throws Exception {
        assertTrue(((CheckedTextView) logInHome("remember@example.org", true)
                .findViewById(R.id.remember_me_check)).isChecked());
        String sessionId = persistedSessionId();
        // The configuration file is decoded as ISO-8859-1 (one char per byte), so any byte
        // sequence maps to text. The session id must not appear in it as plain text, and the
        // default preferences must not hold the password.
        byte[] stored = Files.readAllBytes(new File(app().getFilesDir(), "applicationConfiguration.data").toPath());
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(sessionId));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getAll().containsValue("secret1"));

        // Only persisted data is left, so the new launch must reach home by itself and keep the
        // stored session id.
        forgetSessionInMemory();
        home(follow(launch(), IntroActivity.class));
        assertEquals(sessionId, persistedSessionId());
    }

    @Test
    public void homeScreenRestartedAfterTheProcessDiedRestoresTheSession() {
        logInHome("restart@example.org", true);
        String sessionId = persistedSessionId();
        forgetSessionInMemory();

        // Starts the home activity directly, without the intro, as the system does when it
        // restores that screen in a new process.
        SyvoVikSlidingActivity home = start(SyvoVikSlidingActivity.class, new Intent(app(), SyvoVikSlidingActivity.class));
        // The count starts at -1 so that the wait can tell no answer from a count of 0. A
        // one-element array lets the anonymous handler write it.
        int[] count = { -1 };
        RecentFilesCountTask task = new RecentFilesCountTask();
        task.setResponseHandler(new GenericResponseHandler<CountDto>(home) {
            @Override
            public void onSuccess(CountDto result) {
                count[0] = result.getCount();
            }
        });
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(task, home);
        // The account has no recent files, so a successful count of 0 shows that the request was
        // answered under the restored session.
        waitUntil("recent files count", () -> count[0] == 0);
        assertEquals(sessionId, persistedSessionId());
    }

    @Test
    public void withoutRememberMeTheNextStartAsksForThePassword() {
        logInHome("forget@example.org", false);

        forgetSessionInMemory();
        IntroActivity next = startApp();
        waitForPage(next, LoginPage.class);
        // The extra wait shows that the app does not move on from the login page by itself.
        idleFor(1000);
        assertTrue(page(next) instanceof LoginPage);
        // The address is kept for the user while the password field is empty.
        assertEquals("forget@example.org", ((EditText) next.findViewById(R.id.username_edit_text)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.password_edit_text)).getText().toString());
    }

    @Test
    public void expiredSessionIsRenewedBySilentLogin() {
        logInHome("expired@example.org", true);
        String sessionId = persistedSessionId();

        // After the server has expired every session, the next start must still reach home, and
        // the persisted session id must be a new one.
        server.expireSessions();
        forgetSessionInMemory();
        home(follow(launch(), IntroActivity.class));
        assertNotEquals(sessionId, persistedSessionId());
    }
}
