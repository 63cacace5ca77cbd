/*
 * Connects storage providers during onboarding after sign-up, from Home's provider list later, and
 * again for a provider already linked; it also fills the profile form from an auth service. Each
 * sign-in runs as the system would: the caller starts an authentication activity for a result,
 * signInOnPage plays the browser's part against the test server, and returnResult brings the
 * caller back with the result. The request field carries the started intent from followForResult
 * to returnResult, so each sign-in must be returned before the next one starts.
 */
package com.syvovik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.settings.AccountProfilePage;
import com.syvovik.client.presentation.settings.AuthServiceAuthenticationActivity;
import com.syvovik.client.presentation.settings.SettingsPage;
import com.syvovik.client.presentation.storageprovider.InitialStorageProviderPage;
import com.syvovik.client.presentation.storageprovider.StorageProviderAuthenticationActivity;

/** Connecting storage providers, at onboarding and later, and importing a profile. */
public class ProviderConnectTest extends FlowTestCase {

    /**
     * A single slot, filled by followForResult and read by returnResult, so it holds one sign-in
     * at a time.
     */
    private final Intent[] request = new Intent[1];

    private IntroActivity onProviderGrid(String email) {
        // Sign-up leaves intro on the provider grid, which the wait below confirms.
        IntroActivity intro = signUp(email, "secret1");
        waitUntil("provider grid", () -> page(intro) instanceof InitialStorageProviderPage);
        return intro;
    }

    private StorageProviderAuthenticationActivity providerSignIn(Activity caller) {
        // Stops the caller while the sign-in runs and keeps its request in the slot.
        return followForResult(caller, StorageProviderAuthenticationActivity.class, request);
    }

    /** Signs in on the provider's page; onboarding then ends on Home showing the provider row. */
    private String signedInOnHome(IntroActivity intro, StorageProviderAuthenticationActivity auth, String row) {
        // The redirect is returned so tests can check where the provider sent the browser.
        String redirect = signInOnPage(auth);
        returnResult(intro, request[0], auth);
        // Intro starts Home only after the result arrives.
        SyvoVikSlidingActivity home = next(intro, SyvoVikSlidingActivity.class);
        waitUntil(row + " on Home", () -> texts(home.getWindow().getDecorView()).contains(row));
        return redirect;
    }

    @Test
    public void onboardingConnectsTheFirstProviderAndOpensHomeWithIt() {
        IntroActivity intro = onProviderGrid("onboard@example.com");
        // Both providers show in the grid, Dropbox first.
        assertTrue(texts(intro.getWindow().getDecorView()).contains("[Dropbox] [Box]"));

        clickOn(intro.findViewById(R.id.providers_grid_view), "Box");
        // The redirect goes to the provider callback on localhost and carries a code.
        assertTrue(signedInOnHome(intro, providerSignIn(intro), "[Box] [onboard@example.com]")
                .startsWith("http://localhost/provider-callback?code="));
    }

    @Test
    public void getAnAccountOpensTheProvidersCreateAccountPage() {
        IntroActivity intro = onProviderGrid("newdropbox@example.com");
        // This button opens the provider's create-account page instead of its sign-in; the account
        // then connects the same way.
        intro.findViewById(R.id.get_dropbox_account_button).performClick();
        StorageProviderAuthenticationActivity auth = providerSignIn(intro);
        WebView webView = auth.findViewById(R.id.web_view);
        waitUntil("the sign-up page", () -> shadowOf(webView).getLastLoadedUrl() != null);
        // get fetches the loaded url over HTTP so that its heading can be read.
        assertTrue(get(shadowOf(webView).getLastLoadedUrl()).contains("<h1>Create a Dropbox account</h1>"));
        signedInOnHome(intro, auth, "[Dropbox] [newdropbox@example.com]");
    }

    @Test
    public void anUnconnectedProviderOnHomeConnectsAndItsRootLists() {
        // The account links only Dropbox, so Box is listed without an account email until it
        // connects.
        SyvoVikSlidingActivity home = home("later@example.com");
        View list = home.findViewById(R.id.providersList);
        waitUntil("Box row", () -> texts(list).contains("[Box]"));
        clickOn(list, "Box");
        StorageProviderAuthenticationActivity auth = providerSignIn(home);
        signInOnPage(auth);
        returnResult(home, request[0], auth);

        waitUntil("Box connected", () -> texts(list).contains("[Box] [later@example.com]"));
        // Clicking the connected row opens Box's root, which should list a Presentations folder.
        clickOn(list, "Box");
        waitUntil("Box root", () -> texts(home.findViewById(R.id.content_frame)).contains("[Presentations]"));
    }

    @Test
    public void reconnectingWarnsFirstAndARefusedRegistrationShowsTheServersMessage() {
        SyvoVikSlidingActivity home = home("again@example.com");
        View list = home.findViewById(R.id.providersList);
        waitUntil("Dropbox row", () -> texts(list).contains("[Dropbox] [again@example.com]"));
        // Climbs from the Dropbox text to the row that holds the right icon.
        View row = withText(list, "Dropbox");
        while (row.findViewById(R.id.rightIcon) == null) {
            row = (View) row.getParent();
        }
        View rightIcon = row.findViewById(R.id.rightIcon);

        // The right icon starts a new sign-in even though Dropbox is linked, and a warning shows
        // first.
        rightIcon.performClick();
        StorageProviderAuthenticationActivity auth = providerSignIn(home);
        View warning = dialogShowing("Your Dropbox account is already connected.");
        assertTrue(texts(warning).startsWith("[Warning]"));
        // Declining the warning ends the sign-in with RESULT_CANCELED.
        warning.findViewById(R.id.msg_dialog_neg).performClick();
        returnResult(home, request[0], auth);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());

        rightIcon.performClick();
        StorageProviderAuthenticationActivity again = providerSignIn(home);
        // This time the warning is confirmed and the sign-in goes on to the provider's page.
        dialogShowing("Your Dropbox account is already connected.").findViewById(R.id.msg_dialog_pos).performClick();
        // Meanwhile the password is changed on another device, so the server refuses.
        api("/setUserDetails", asUser("again@example.com", "secret1", "pass", "secret1", "newPassword", "secret2"));
        signInOnPage(again);
        // The refusal shows the server's message, and confirming it ends the sign-in cancelled.
        dialogShowing("Your account details could not be confirmed.").findViewById(R.id.input_dialog_pos).performClick();
        returnResult(home, request[0], again);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void aProfileIsImportedThroughAnAuthService() {
        SyvoVikSlidingActivity home = home("ada.lovelace@analytical.example");
        home.showMenu();
        clickOn(home.getWindow().getDecorView(), "Settings");
        waitUntil("Settings", () -> page(home) instanceof SettingsPage);
        home.findViewById(R.id.settings_account_profile_btn).performClick();
        waitUntil("Profile", () -> page(home) instanceof AccountProfilePage);
        View grid = home.findViewById(R.id.ap_auth_services_grid);
        waitUntil("services", () -> texts(grid).contains("[LinkedIn]"));
        Spinner countries = home.findViewById(R.id.ap_country_spinner);
        // Waits until the form is set up, so that the import fills a ready form.
        waitUntil("the form's countries", () -> countries.getAdapter() != null);

        clickOn(grid, "LinkedIn");
        AuthServiceAuthenticationActivity auth = followForResult(home, AuthServiceAuthenticationActivity.class, request);
        signInOnPage(auth);
        returnResult(home, request[0], auth);
        TextView company = home.findViewById(R.id.ap_company);
        // Company and last name come from the imported profile, and the update button is enabled
        // afterwards.
        waitUntil("LinkedIn's profile", () -> "Analytical".equals(company.getText().toString()));
        assertEquals("Lovelace", ((TextView) home.findViewById(R.id.ap_last_name)).getText().toString());
        assertTrue(home.findViewById(R.id.ap_update).isEnabled());
    }
}
