/*
 * Tests the sign-up page, reached from the welcome page. A new account leads to the
 * storage-provider page, with the address stored in the app's default preferences and an active
 * session. Bad input shows the server's message in the error bar, and the page stays SignupPage.
 */
package com.syvovik.client.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import com.syvovik.client.R;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.SignupPage;
import com.syvovik.client.presentation.storageprovider.InitialStorageProviderPage;

public class SignupPageTest extends IntroTestCase {

    private IntroActivity signupPage() {
        IntroActivity intro = welcome();
        tap(intro, R.id.sign_up_button);
        waitForPage(intro, SignupPage.class);
        return intro;
    }

    @Test
    public void newUserSignsUpAndIsAskedForAStorageProvider() throws Exception {
        IntroActivity intro = signupPage();
        submit(intro, R.id.sign_up_button, "new.user@example.org", "secret1");
        waitForPage(intro, InitialStorageProviderPage.class);
        // Reads the key user from the preferences file named after the package with _preferences
        // added.
        assertEquals("new.user@example.org", app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("user", null));
        // The new session is stamped when it is made, so it is not taken as expired.
        assertTrue(tasks().submit(() -> UserSession.getCurrentSession().isActive()).get());
    }

    @Test
    public void serverValidationMessagesShowInTheErrorBar() {
        IntroActivity intro = signupPage();
        // Empty fields are still sent, and the answer shown is the invalid-address message.
        submit(intro, R.id.sign_up_button, "", "");
        assertErrorBar(intro, "Please enter a valid e-mail address.");
        closeErrorBar(intro);
        // The address is taken only after this point, so the duplicate check applies to the next
        // submit.
        server.addAccount("taken@example.org", "secret1");
        submit(intro, R.id.sign_up_button, "taken@example.org", "other12");
        assertErrorBar(intro, "An account with this e-mail address already exists.");
        closeErrorBar(intro);
        submit(intro, R.id.sign_up_button, "not-an-address", "secret1");
        assertErrorBar(intro, "Please enter a valid e-mail address.");
        // The exact class is compared, so the sign-up page must still be shown after all three
        // failures.
        assertEquals(SignupPage.class, page(intro).getClass());
    }
}
