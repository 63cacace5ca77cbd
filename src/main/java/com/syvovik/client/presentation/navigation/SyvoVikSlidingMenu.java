package com.syvovik.client.presentation.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.LogoutTask;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.feedback.FeedbackPage;
import com.syvovik.client.presentation.home.HomePage;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.recentfiles.RecentFilesPage;
import com.syvovik.client.presentation.settings.SettingsPage;
import com.syvovik.client.presentation.sharedfiles.SharedFilesPage;
import com.syvovik.client.presentation.util.DisplayUtil;
import com.syvovik.client.presentation.widget.ProgressHud;
import com.syvovik.client.widget.FlyinMenuItem;

/**
 * Side menu of SyvoVikSlidingActivity. It is a panel laid over android.R.id.content on the left,
 * hidden until shown, with one row per page of the app and a log out row. Every row closes the
 * menu. While hidden, a swipe to the right from the left edge opens it (see setTouchModeAbove).
 */
public class SyvoVikSlidingMenu {

    private static final Logger LOGGER = Logger.getInstance(SyvoVikSlidingMenu.class);

    /** Only a swipe from the left edge of the content opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;

    private static final int EDGE_WIDTH_DP = 16;
    private static final int MAX_PANEL_WIDTH_DP = 300;
    private static final int ROW_PADDING_DP = 16;

    private final SyvoVikSlidingActivity activity;

    /** Full-screen layer holding the dimmed backdrop and the panel. */
    private final FrameLayout menuLayer;

    private final View panel;

    private final int edgeWidth = DisplayUtil.fromDpToPx(EDGE_WIDTH_DP);

    private final int panelWidth;

    private boolean menuShowing;

    public SyvoVikSlidingMenu(Activity activity) {
        this.activity = (SyvoVikSlidingActivity) activity;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

        // The panel takes 80% of the screen width, at most MAX_PANEL_WIDTH_DP.
        panelWidth = Math.min((int) (DisplayUtil.getDisplayMetrics().widthPixels * 0.8f),
                DisplayUtil.fromDpToPx(MAX_PANEL_WIDTH_DP));

        menuLayer = new FrameLayout(activity);
        menuLayer.setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        menuLayer.setVisibility(View.GONE);
        // A tap on the backdrop beside the panel closes the menu.
        menuLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });

        panel = activity.getLayoutInflater().inflate(R.layout.sliding_menu_layout, menuLayer, false);
        // Clickable so that taps on the panel do not reach the backdrop.
        panel.setClickable(true);
        // The rows have white text, so a panel without a background of its own gets a dark one.
        if (panel.getBackground() == null) {
            panel.setBackgroundColor(Color.rgb(0x2B, 0x2B, 0x2B));
        }
        menuLayer.addView(panel, new FrameLayout.LayoutParams(panelWidth,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        buildItems((LinearLayout) panel.findViewById(R.id.sliding_menu_items));

        // The page views move into a layout that watches for the opening swipe. Views added to
        // android.R.id.content later (e.g. progress views) still go on top of everything.
        SwipeLayout swipeLayout = new SwipeLayout(activity);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            swipeLayout.addView(child, child.getLayoutParams());
        }
        content.addView(swipeLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(menuLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void buildItems(LinearLayout items) {
        addItem(items, activity.getString(R.string.home), new Runnable() {
            @Override
            public void run() {
                activity.switchContent(HomePage.class);
            }
        });
        addItem(items, activity.getString(R.string.recent_files_screen_title), new Runnable() {
            @Override
            public void run() {
                activity.switchContent(RecentFilesPage.class);
            }
        });
        addItem(items, activity.getString(R.string.shared_files_screen_title), new Runnable() {
            @Override
            public void run() {
                activity.switchContent(SharedFilesPage.class);
            }
        });
        addItem(items, activity.getString(R.string.settings), new Runnable() {
            @Override
            public void run() {
                activity.switchContent(SettingsPage.class);
            }
        });
        addFeedbackItem(items, "Hate it", FeedbackPage.FEEDBACK_TYPE.HATE);
        addFeedbackItem(items, "Got an idea", FeedbackPage.FEEDBACK_TYPE.IDEA);
        addFeedbackItem(items, "Help", FeedbackPage.FEEDBACK_TYPE.HELP);
        addItem(items, "Log out", new Runnable() {
            @Override
            public void run() {
                logout();
            }
        });
    }

    private void addFeedbackItem(LinearLayout items, String label, final FeedbackPage.FEEDBACK_TYPE feedbackType) {
        addItem(items, label, new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putSerializable(FeedbackPage.FEEDBACK_TYPE_KEY, feedbackType);
                bundle.putString(FeedbackPage.APP_VERSION, getAppVersion());
                activity.switchContent(FeedbackPage.class, bundle);
            }
        });
    }

    /** Adds one row. The menu is closed before the row's action runs. */
    private void addItem(LinearLayout items, String label, final Runnable action) {
        FlyinMenuItem row = new FlyinMenuItem(activity);
        int padding = DisplayUtil.fromDpToPx(ROW_PADDING_DP);
        row.setPadding(padding, padding, padding, padding);

        TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        labelView.setTextColor(Color.WHITE);
        row.addView(labelView);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
                action.run();
            }
        });
        items.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private String getAppVersion() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.e("Package info not found.", e);
            return "";
        }
    }

    /**
     * Logs out on the server through LogoutTask and then opens the intro screen in a new task.
     * LogoutTask clears the local session before the request is sent, so the intro screen is
     * opened whether the request succeeds or fails.
     */
    private void logout() {
        LogoutTask logoutTask = new LogoutTask();
        logoutTask.setResponseHandler(new GenericResponseHandler<StatusDto>(activity) {
            @Override
            public void onSuccess(StatusDto result) {
                ProgressHud.instance().hideProgressHud(activity);
                goToIntro();
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                ProgressHud.instance().hideProgressHud(activity);
                goToIntro();
            }
        });
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(logoutTask, activity);
        ProgressHud.instance().showProgressHud(R.string.loading, activity);
    }

    private void goToIntro() {
        Intent introIntent = new Intent(activity, IntroActivity.class);
        introIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(introIntent);
        activity.finish();
    }

    /** Opens the menu if it is closed, and closes it otherwise. */
    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Shows the menu panel, sliding it in from the left. */
    public void showMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        menuLayer.setVisibility(View.VISIBLE);
        menuLayer.bringToFront();
        panel.setTranslationX(-panelWidth);
        panel.animate().translationX(0).setDuration(200).start();
    }

    /** Hides the menu so that the page is fully visible. */
    public void showContent() {
        menuShowing = false;
        panel.animate().cancel();
        panel.setTranslationX(0);
        menuLayer.setVisibility(View.GONE);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** Sets which swipes open the menu; TOUCHMODE_MARGIN, the one mode, is always in use. */
    public void setTouchModeAbove(int touchMode) {
    }

    /**
     * Holds the page views. While the menu is closed, a drag to the right that starts at the left
     * edge is taken from the page and opens the menu. Taps and other drags reach the page as usual.
     */
    private class SwipeLayout extends FrameLayout {

        private final int touchSlop;

        private float downX;

        private float downY;

        private boolean tracking;

        SwipeLayout(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    tracking = !menuShowing && downX < edgeWidth;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    if (tracking && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                        tracking = false;
                        showMenu();
                        return true;
                    }
                    break;
                default:
                    tracking = false;
                    break;
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Reached when no page view took the touch; keep the edge swipe going from here.
            boolean opened = onInterceptTouchEvent(ev);
            return tracking || opened || super.onTouchEvent(ev);
        }
    }
}
