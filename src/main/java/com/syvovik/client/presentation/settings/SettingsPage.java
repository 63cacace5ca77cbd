/*
 * Builds the settings screen inside the sliding navigation: buttons switch to the password or
 * profile pages, open the terms-of-service web view or the tutorial, and toggle a stored
 * remember-me flag, while account deletion needs a slide gesture plus a confirmation dialog. Each
 * time the page resumes it resets the slider and starts a background task listing active products;
 * whether that succeeds or fails, setupSubscriptionInfo then fills the three subscription views
 * from the application's active tier and product. The views that later callbacks use are looked up
 * in onActivityCreated, so that method has to run before onResume or any click.
 */
package com.syvovik.client.presentation.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.billing.ProductsRequests;
import com.syvovik.client.business.service.user.OnSessionAvailableListener;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.DeleteAccountTask;
import com.syvovik.client.business.task.ListProductsTask;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.SimpleWebViewActivity;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.navigation.SlidingBasePage;
import com.syvovik.client.presentation.tutorial.TutorialActivity;
import com.syvovik.client.presentation.widget.ProgressHud;
import com.syvovik.client.widget.FlyinMenuItem;
import com.syvovik.client.widget.Slider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Shows a list of settings to the user.
 */
public class SettingsPage extends SlidingBasePage {

    /**
     * Shows the active tier name, or a default string when no qualifying product is active.
     */
    private TextView subscriptionsName;

    /**
     * Holds either the one-time product's end time or the subscription product's name, depending
     * on the branch taken in setupSubscriptionInfo.
     */
    private TextView subscriptionMetadata;

    /**
     * Visible only while a subscription product is active; hidden for one-time products and for
     * the default state.
     */
    private TextView subscriptionsStatus;

    private FlyinMenuItem changePasswordBtn;

    private FlyinMenuItem accountProfileBtn;

    private FlyinMenuItem rememberMeBtn;

    private CheckedTextView rememberMeCheck;

    /**
     * Slide gesture that opens the delete-account confirmation; it is reset when the dialog is
     * declined or dismissed and on every resume, so it can be slid again.
     */
    private Slider slider;

    /**
     * Formats the end instant as day, full month name, year and 12-hour time with an AM/PM marker,
     * in the default locale and time zone.
     */
    private SimpleDateFormat endTimeFormat = new SimpleDateFormat("dd MMMM yyyy hh:mm aaa");

    @Override
    public int getLayoutResId() {
        return R.layout.settings_lt;
    }

    @Override
    public String getTitleEdit() {
        return PhoneApplication.getInstance().getString(R.string.settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Marks settings as the current notification context for the event controller.
        EventController.getInstance().setNotificationContext(NotificationContext.SETTINGS);

        final TextView usernameTextView =  (TextView) activity.findViewById(R.id.settings_username);

        // The username arrives asynchronously once a session is available, so the view is held in
        // a final local that the callback can reach.
        UserSession.getCurrentSession(activity, new OnSessionAvailableListener() {
            public void onSessionAvailable(UserSession userSession) {
                usernameTextView.setText(userSession.getUserDisplayName());
            }
        });

        changePasswordBtn = (FlyinMenuItem) findViewById(R.id.settings_change_password_btn);
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                activity.switchContent(ChangePasswordPage.class);
            }
        });
        accountProfileBtn = (FlyinMenuItem) findViewById(R.id.settings_account_profile_btn);
        accountProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                Tracker.get().logEventWithParams("Account Profile - Open");
                activity.switchContent(AccountProfilePage.class);
            }
        });
        rememberMeBtn = (FlyinMenuItem) findViewById(R.id.settings_remember_me_btn);
        rememberMeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the box first and then passes the new state on, so the logged and stored
                // value match what the user sees; rememberMeCheck is read only on click, after it
                // is assigned below.
                rememberMeCheck.setChecked(!rememberMeCheck.isChecked());
                onRememberMeChanged(rememberMeCheck.isChecked());
            }
        });

        slider = (Slider) findViewById(R.id.settings_slider);
        slider.setOnSlideListener(new Slider.OnSlideListener() {
            @Override public void onSlide() {
                showAccountDeletePopup();
            }
        });


        rememberMeCheck = (CheckedTextView)findViewById(R.id.settings_remember_me_cb);
        // Restores the box from the stored configuration and runs the change handler once, which
        // also logs a Remember Me event and writes the same value back on each page creation.
        rememberMeCheck.setChecked(PhoneApplication.getInstance().getConfiguration().getCheckRemember());
        onRememberMeChanged(rememberMeCheck.isChecked());

        Button tosButton = (Button)activity.findViewById(R.id.settings_tos_button);
        tosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTermsOfService();
            }
        });

        Button tutorialButton = (Button)activity.findViewById(R.id.settings_tutorial_button);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTutorial();
            }
        });

        subscriptionsName = (TextView) activity.findViewById(R.id.subscriptions_name);
        subscriptionMetadata = (TextView) activity.findViewById(R.id.subscription_metadata);
        subscriptionsStatus = (TextView) activity.findViewById(R.id.subscriptions_status);
    }

    /**
     * Sets the text colour, logs a Remember Me event whose parameter is Yes or No, and stores the
     * flag in the application configuration; the two branches differ only in the logged value.
     */
    protected void onRememberMeChanged(final boolean ischecked) {
        if(ischecked) {
            rememberMeCheck.setTextColor(activity.getResources().getColor(R.color.list_item_name));
            Tracker.get().add("Remember Me", Tracker.RememberMe.Yes.toString())
                    .logEventWithParams("Remember Me");

        }else {
            rememberMeCheck.setTextColor(activity.getResources().getColor(R.color.list_item_name));
            Tracker.get().add("Remember Me", Tracker.RememberMe.No.toString())
                    .logEventWithParams("Remember Me");
        }
        PhoneApplication.getInstance().getConfiguration().setCheckRemember(ischecked);

    }

    /**
     * Runs the delete-account task in the background behind a progress HUD. On success it
     * invalidates all notifications, resets the configuration, hides the HUD, finishes this
     * activity and opens the intro screen; on error the base handler's onError runs first and the
     * HUD is then hidden so the page is usable again.
     */
    private void performAccountDelete() {

        DeleteAccountTask deleteAccountTask = new DeleteAccountTask();

        deleteAccountTask.setResponseHandler(new GenericResponseHandler<StatusDto>(activity) {
            @Override public void onSuccess(StatusDto result) {

                EventController.getInstance().invalidateAllNotifications();

                PhoneApplication.getInstance().getConfiguration().reset(true);

                ProgressHud.instance().hideProgressHud(activity);

                // Finishing before starting the intro screen keeps this activity out of the back
                // stack once the account is gone.
                activity.finish();

                Intent showLoginScreenIntent = new Intent(activity, IntroActivity.class);
                startActivity(showLoginScreenIntent);
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                super.onError(errorCause);
                ProgressHud.instance().hideProgressHud(activity);
            }
        });

        BackgroundTaskExecutor.getInstance().executeBackgroundTask(deleteAccountTask, activity);
        // The task is started before the HUD appears; both callbacks hide it.
        ProgressHud.instance().showProgressHud(R.string.delete_account_message, activity);
    }

    /**
     * Asks for confirmation with a title, a message and a third resource string; confirming starts
     * the deletion, while declining or dismissing resets the slider so the gesture can be used
     * again.
     */
    private void showAccountDeletePopup() {
        DialogProvider alert = new DialogProvider(activity);
        alert.showMessageDialog(
                activity.getResources().getString(R.string.delete_account),
                activity.getResources().getString(R.string.delete_acc_confirm),
                activity.getResources().getString(2131623951),
                false,
                new ButtonDialog.DialogListener() {
                    @Override
                    public void onPositiveClick(ButtonDialog dialog) {
                        // Deletion is started before the base listener handles the click.
                        performAccountDelete();
                        super.onPositiveClick(dialog);
                    }
                    @Override
                    public void onNegativeClick(ButtonDialog dialog) {
                        super.onNegativeClick(dialog);
                        slider.reset();
                    }
                    @Override
                    public void onDialogDismissed() {
                        super.onDialogDismissed();
                        slider.reset();
                    }
                });
    }

    private void goToTermsOfService() {
        // Opens the terms URL in the in-app web view with a slide-up transition; the two extras
        // are read by key in that activity, and the access is logged with Settings as its source.
        Intent showTosIntent = new Intent(activity, SimpleWebViewActivity.class);
        showTosIntent.putExtra("url_extra", getString(R.string.terms_of_service_url));
        showTosIntent.putExtra("do_not_override_back_extra", true);
        startActivity(showTosIntent);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

        Tracker.get().add("Access", Tracker.Access.Settings.toString())
                .logEventWithParams("Terms Of Service");
    }

    private void goToTutorial() {
        // Opens the tutorial with the same slide-up transition and logs it as reached from
        // settings.
        Intent showTutorialIntent = new Intent(activity, TutorialActivity.class);
        startActivity(showTutorialIntent);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        Tracker.get().add("Access", Tracker.Access.Settings.toString())
                .logEventWithParams("Acquisition : Tutorial");
    }

    @Override
    public void goBack() {
        // Back from settings always returns to the home content.
        activity.goHome();
    }

    @Override
    public void onResume() {
        super.onResume();
        slider.reset();

        // Requests ACTIVE products with the second flag set to true; the result object is not
        // read, since setupSubscriptionInfo reads the tier and product held by the application.
        ListProductsTask listProductsTask = new ListProductsTask(ProductsRequests.FilterType.ACTIVE, true);
        listProductsTask.setResponseHandler(new GenericResponseHandler<ListProductsDto>(activity) {
            @Override
            public void onSuccess(ListProductsDto result) {
                ProgressHud.instance().hideProgressHud(activity);
                setupSubscriptionInfo();
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                SettingsPage.this.LOGGER.e(errorCause.getMessage());
                ProgressHud.instance().hideProgressHud(activity);

                // Clearing the active tier makes setupSubscriptionInfo fall through to the default
                // texts after a failed lookup.
                SyvoVikApplication.getInstance().setActiveTier(null);
                setupSubscriptionInfo();
            }
        });

        // Unlike the delete flow, the HUD is shown before the task starts and no activity is
        // passed to the executor.
        ProgressHud.instance().showProgressHud(2131624000, activity);
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(listProductsTask);
    }

    /**
     * Picks one of three displays: a one-time product shows the tier name and its end time with
     * the status hidden; a subscription product shows the tier name, the product name and the
     * status; no tier, no product, or a product of neither kind shows the default strings with the
     * status hidden.
     */
    private void setupSubscriptionInfo() {
        ListProductsDto.TierDto tierDto = SyvoVikApplication.getInstance().getActiveTier();

        if (tierDto != null) {
            ListProductsDto.TierDto.ProductDto activeProduct = SyvoVikApplication.getInstance().getActiveProduct();

            if (activeProduct != null) {
                if (activeProduct.isOneTimeProduct()) {
                    subscriptionsStatus.setVisibility(View.GONE);
                    subscriptionsName.setText(tierDto.name);
                    // End time is purchasedAt in seconds times 1000 plus the duration in
                    // milliseconds, e.g. purchasedAt 1,000,000 and durationSeconds 86,400 give
                    // 1,000,000,000 + 86,400,000 = 1,086,400,000 ms, one day after purchase; the
                    // 1000L literal keeps the multiplication in long.
                    String endTime = String.format("(Ends on %s)", endTimeFormat.format(
                            new Date(activeProduct.purchasedAt * 1000L + TimeUnit.SECONDS.toMillis(activeProduct.durationSeconds))));
                    subscriptionMetadata.setText(endTime);

                    // Returns early so the default texts at the end do not overwrite what was just
                    // set.
                    return;
                } else if (activeProduct.isSubscriptionProduct()) {
                    subscriptionsStatus.setVisibility(View.VISIBLE);
                    subscriptionsName.setText(tierDto.name);
                    subscriptionMetadata.setText(activeProduct.name);

                    return;
                }
            }
        }

        subscriptionsName.setText(activity.getString(R.string.subscriptions_name));
        subscriptionMetadata.setText(activity.getString(R.string.subscriptions_time));
        subscriptionsStatus.setVisibility(View.GONE);
    }
}
