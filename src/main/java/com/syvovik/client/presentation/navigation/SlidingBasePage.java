package com.syvovik.client.presentation.navigation;

import android.view.View;

import com.syvovik.client.R;

/**
 * Base page of SyvoVikSlidingActivity. On each resume it writes the page title into the action
 * bar and shows the menu, back and add buttons that getActionBarType asks for.
 */
public abstract class SlidingBasePage extends BasePage<SyvoVikSlidingActivity> {

    /**
     * Default back: leaves the current page for the one below it on the back stack. On the last
     * entry (the home page) the activity finishes.
     */
    public void goBack() {
        LOGGER.d("goBack()");
        SyvoVikSlidingActivity slidingActivity = (SyvoVikSlidingActivity) getActivity();
        if (slidingActivity.getFragmentManager().getBackStackEntryCount() > 1) {
            slidingActivity.getFragmentManager().popBackStack();
        } else {
            slidingActivity.finish();
        }
    }

    /** Which action bar buttons the page shows. */
    protected SyvoVikSlidingActivity.ActionBarType getActionBarType() {
        return SyvoVikSlidingActivity.ActionBarType.ONLY_MENU;
    }

    /** Listener of the right action bar button, or null when the page has none. */
    protected View.OnClickListener getRightClickListener() {
        return null;
    }

    /**
     * Passes the touch mode to the sliding menu: SyvoVikSlidingMenu.TOUCHMODE_MARGIN (0), its one
     * mode.
     */
    public void setTouchMode(int touchMode) {
        ((SyvoVikSlidingActivity) getActivity()).slidingMenu.setTouchModeAbove(touchMode);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupActionBar();
    }

    private void setupActionBar() {
        final SyvoVikSlidingActivity slidingActivity = (SyvoVikSlidingActivity) getActivity();
        slidingActivity.setPageTitle(getTitleEdit());

        SyvoVikSlidingActivity.ActionBarType type = getActionBarType();
        boolean showMenu = type == SyvoVikSlidingActivity.ActionBarType.ONLY_MENU
                || type == SyvoVikSlidingActivity.ActionBarType.MENU_AND_ADD;
        // The right button serves both "add" and "share"; its action comes from the page.
        boolean showRight = type == SyvoVikSlidingActivity.ActionBarType.MENU_AND_ADD
                || type == SyvoVikSlidingActivity.ActionBarType.BACK_AND_SHARE;

        View menuButton = slidingActivity.findViewById(R.id.ab_menu_button);
        menuButton.setVisibility(showMenu ? View.VISIBLE : View.GONE);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingActivity.toggle();
            }
        });

        View backButton = slidingActivity.findViewById(R.id.ab_back_button);
        backButton.setVisibility(showMenu ? View.GONE : View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        View rightButton = slidingActivity.findViewById(R.id.ab_add_button);
        View.OnClickListener rightClickListener = showRight ? getRightClickListener() : null;
        rightButton.setVisibility(rightClickListener != null ? View.VISIBLE : View.GONE);
        rightButton.setOnClickListener(rightClickListener);
    }
}
