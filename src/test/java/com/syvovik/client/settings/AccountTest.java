/*
 * Drives the account screens reached from Settings against the test server, each test on a fresh
 * account opened through loginAndOpen. Each test types and clicks like a user and then checks two
 * things: what the screen shows, and what the server stored through passwordIs, profileOf and
 * hasAccount. The private helpers hold the repeated steps: reaching the change-password page,
 * filling and submitting its three fields, finding a dialog by its class name, and dragging the
 * delete slider with synthesized touch events.
 */
package com.syvovik.client.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.Calendar;

import org.junit.Test;

import com.syvovik.client.R;
import com.syvovik.client.presentation.dialog.DatePickerFrgDialog;
import com.syvovik.client.presentation.dialog.ErrorDialog;
import com.syvovik.client.presentation.dialog.MessageDialog;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.settings.AccountProfilePage;
import com.syvovik.client.presentation.settings.ChangePasswordPage;
import com.syvovik.client.presentation.settings.SettingsPage;
import com.syvovik.client.widget.Slider;

/** Change password, account profile, delete account (from Settings). */
public class AccountTest extends LoggedInTestCase {

    @Test
    public void changePasswordOnTheServer() {
        SyvoVikSlidingActivity home = openChangePassword();
        submitPasswords(home, PASSWORD, "newpass1", "newpass1");
        // The success message comes in an ErrorDialog, and the server replies asynchronously, so
        // the test waits for the dialog to be added.
        waitUntil("confirmation", () -> dialog(home, ErrorDialog.class) != null);
        // The bracketed form matches the message as one whole text, the same way the row and menu
        // lookups match labels.
        assertTrue(texts(dialog(home, ErrorDialog.class).getDialog().getWindow().getDecorView())
                .contains("[" + home.getString(R.string.password_changed) + "]"));
        // Checks the stored password directly, so a confirmation shown without a server update
        // would fail here.
        assertTrue(server.passwordIs(email, "newpass1"));
        // The dialog's positive button dismisses it, and the page then returns to SettingsPage.
        dialog(home, ErrorDialog.class).getDialog().findViewById(R.id.input_dialog_pos).performClick();
        waitUntil("back on settings", () -> page(home) instanceof SettingsPage);
    }

    @Test
    public void changePasswordReportsEmptyFieldsMismatchAndWrongCurrentPassword() {
        SyvoVikSlidingActivity home = openChangePassword();
        // An empty current password is asserted right after the click's short idle, with no
        // waitUntil, so this message is expected without a server round-trip.
        submitPasswords(home, "", "newpass1", "newpass1");
        assertEquals(home.getString(R.string.no_current_password_message), text(home, R.id.error_message_text_view));
        // Typing again overwrites all three fields, so only the new and confirm values differ
        // here.
        submitPasswords(home, PASSWORD, "newpass1", "newpass2");
        assertEquals(home.getString(R.string.new_password_error), text(home, R.id.error_message_text_view));
        submitPasswords(home, "wrongpass", "newpass1", "newpass1");
        // The mismatch text from the step before is still on screen, so the wait ends only when
        // the server's error replaces it.
        waitUntil("server error", () -> !text(home, R.id.error_message_text_view)
                .equals(home.getString(R.string.new_password_error)));
        waitUntil("progress hidden", () -> home.findViewById(R.id.progress_hud_message) == null);
        // A rejected change must leave the old password in place, and it is reported inline, not
        // in the ErrorDialog.
        assertTrue(server.passwordIs(email, PASSWORD));
        assertNull(dialog(home, ErrorDialog.class));
    }

    @Test
    public void accountProfileLoadsEditsAndSavesToTheServer() {
        SyvoVikSlidingActivity home = loginAndOpen("Settings", SettingsPage.class);
        home.findViewById(R.id.settings_account_profile_btn).performClick();
        // Fields are typed only after the progress display is gone, since it covers the page until
        // loading ends.
        waitUntil("profile loaded", () -> page(home) instanceof AccountProfilePage
                && home.findViewById(R.id.progress_hud_message) == null);
        GridView services = (GridView) home.findViewById(R.id.ap_auth_services_grid);
        waitUntil("auth services", () -> services.getAdapter() != null && services.getAdapter().getCount() > 0);
        // Update stays disabled until something is edited.
        assertFalse(home.findViewById(R.id.ap_update).isEnabled());

        type(home, R.id.ap_first_name, "Ada");
        type(home, R.id.ap_last_name, "Lovelace");
        type(home, R.id.ap_title, "Analyst");
        type(home, R.id.ap_company, "Engines Ltd");
        Spinner countries = (Spinner) home.findViewById(R.id.ap_country_spinner);
        // Selecting index 1 needs at least two entries.
        assertTrue(countries.getAdapter().getCount() > 1);
        countries.setSelection(1);
        idleFor(100);
        String country = String.valueOf(countries.getSelectedItem());
        // The label mirrors the spinner's selection once the posted selection callback has run
        // during the idle.
        assertEquals(country, text(home, R.id.ap_country_label));

        home.findViewById(R.id.ap_birthdate).performClick();
        waitUntil("date picker", () -> home.getFragmentManager().findFragmentByTag(DatePickerFrgDialog.TAG) != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) home.getFragmentManager()
                .findFragmentByTag(DatePickerFrgDialog.TAG)).getDialog();
        // Calendar months are zero-based: DECEMBER is 11, but the server stores the date as
        // 1990-12-10.
        picker.updateDate(1990, Calendar.DECEMBER, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertFalse(text(home, R.id.ap_birthdate).isEmpty());

        assertTrue(home.findViewById(R.id.ap_update).isEnabled());
        home.findViewById(R.id.ap_update).performClick();
        waitUntil("saved and back", () -> page(home) instanceof SettingsPage);
        String saved = server.profileOf(email);
        // profileOf joins fields with '|': first and last name separated by a space, then title,
        // company, the unchecked middle fields, and the birthdate last.
        assertTrue(saved, saved.startsWith("Ada Lovelace|Analyst|Engines Ltd|"));
        assertTrue(saved, saved.endsWith("|1990-12-10"));

        home.findViewById(R.id.settings_account_profile_btn).performClick();
        // Reopening reloads from the server, so the wait is on the first-name field, not just the
        // page type.
        waitUntil("profile reloaded", () -> page(home) instanceof AccountProfilePage
                && "Ada".equals(text(home, R.id.ap_first_name)));
        assertEquals("Lovelace", text(home, R.id.ap_last_name));
        assertEquals(country, text(home, R.id.ap_country_label));
    }

    @Test
    public void deleteAccountAfterSlideAndConfirmation() {
        SyvoVikSlidingActivity home = loginAndOpen("Settings", SettingsPage.class);
        waitUntil("settings ready", () -> home.findViewById(R.id.progress_hud_message) == null);
        Slider slider = (Slider) home.findViewById(R.id.settings_slider);

        slide(slider, 0.5f);
        idleFor(500);
        assertNull(dialog(home, MessageDialog.class));
        // A drag over half the width must not confirm, and the slider springs back to 0.
        assertEquals(0, slider.getProgress());

        slide(slider, 1f);
        waitUntil("confirmation", () -> dialog(home, MessageDialog.class) != null);
        dialog(home, MessageDialog.class).getDialog().findViewById(R.id.msg_dialog_neg).performClick();
        idleFor(500);
        // Cancelling also resets the slider and leaves the account on the server.
        assertEquals(0, slider.getProgress());
        assertTrue(server.hasAccount(email));

        slide(slider, 1f);
        waitUntil("confirmation", () -> dialog(home, MessageDialog.class) != null);
        dialog(home, MessageDialog.class).getDialog().findViewById(R.id.msg_dialog_pos).performClick();
        // Confirming signs the user out to IntroActivity, finishes the home activity and removes
        // the account.
        follow(home, IntroActivity.class);
        assertTrue(home.isFinishing());
        assertFalse(server.hasAccount(email));
    }

    private SyvoVikSlidingActivity openChangePassword() {
        SyvoVikSlidingActivity home = loginAndOpen("Settings", SettingsPage.class);
        home.findViewById(R.id.settings_change_password_btn).performClick();
        waitUntil("change password page", () -> page(home) instanceof ChangePasswordPage);
        return home;
    }

    private static void submitPasswords(SyvoVikSlidingActivity home, String current, String next, String confirm) {
        type(home, R.id.currentPsswdEditText, current);
        type(home, R.id.newPsswdEditText, next);
        type(home, R.id.confirmNewPsswdEditText, confirm);
        // The button state is checked before the click, so a disabled button fails the test
        // instead of being clicked silently.
        assertTrue(home.findViewById(R.id.updatePsswd).isEnabled());
        home.findViewById(R.id.updatePsswd).performClick();
        idleFor(300);
    }

    private static DialogFragment dialog(SyvoVikSlidingActivity home, Class<?> type) {
        // Flushes fragment transactions so a dialog committed a moment ago can be found; the tag
        // looked up is the dialog class's simple name.
        home.getFragmentManager().executePendingTransactions();
        return (DialogFragment) home.getFragmentManager().findFragmentByTag(type.getSimpleName());
    }

    /** Drags the slider's thumb from its start over the given part of its width and lets go. */
    private static void slide(Slider slider, float part) {
        assertNotNull(slider);
        float y = slider.getHeight() / 2f;
        // The press starts 2 px inside the left padding, where the thumb sits at progress 0.
        float start = slider.getPaddingLeft() + 2;
        // Example: width 300, left padding 20, part 0.5 gives start 22 and end 162; part 1 gives
        // end 302, just past the right edge, so the drag reaches the end.
        float end = start + (slider.getWidth() - slider.getPaddingLeft()) * part;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start, y, 0));
        // Ten moves, 10 ms apart, then the release at 120 ms.
        for (int i = 1; i <= 10; i++) {
            float x = start + (end - start) * i / 10;
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, end, y, 0));
        // Runs the main looper's queued work so the slider's reset or confirmation has happened
        // before the caller's checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
