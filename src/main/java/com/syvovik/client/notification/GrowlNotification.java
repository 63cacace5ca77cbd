/*
 * Concrete notification row with an icon, one text block and a right-hand button whose role
 * changes with state. The constructor joins the event's two lines and onCreateView fills the
 * layout. Once the renderer reports dimensions, the button becomes an expand arrow if the text
 * needs more than MAX_LINES lines, else an action arrow or close icon. Taps and the button drive
 * expand, action, the sticky switch and hide, each reported to the listener set at creation.
 */
package com.syvovik.client.notification;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.model.Action;
import com.syvovik.client.notification.model.Event;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.util.DisplayUtil;
import com.syvovik.client.presentation.widget.NetworkImageView;

public class GrowlNotification extends EventView {

    /**
     * Read from resources when the class loads, so the application instance must exist by then.
     */
    public static final int MAX_LINES = SyvoVikApplication.getInstance().getResources().getInteger(R.integer.growl_text_max_lines);

    private static final Logger LOGGER = Logger.getInstance(GrowlNotification.class);

    protected String text;

    protected String imageBankIconName;

    protected Drawable icon;
 
    protected NetworkImageView iconImageView;
    
    protected TextView textView;

    protected View growlLayout;

    protected ImageView rightButton;

    public GrowlNotification(Event notification) {
        this.imageBankIconName = notification.getIconName();

        if (notification.getLine2() == null) {
            text = notification.getLine1();
        } else {
            // The two lines are concatenated directly, with no space or newline between them.
            text = notification.getLine1() + notification.getLine2();
        }
        this.event = notification;
    }

    @Override
    protected View onCreateView(final Activity activity) {
        growlLayout = View.inflate(activity, R.layout.growl_notification, null);

        iconImageView = (NetworkImageView) growlLayout.findViewById(R.id.growl_image);
        iconImageView.setImageDrawable(icon);

        textView = (TextView) growlLayout.findViewById(R.id.growl_text);
        textView.setText(text);

        rightButton = (ImageView) growlLayout.findViewById(R.id.right_button);
        
        // A network image is requested only when an icon name is present.
        if (!TextUtils.isEmpty(imageBankIconName)) {
        	iconImageView.setNetworkBitmap(imageBankIconName);
        }

        // Sticky events get the growl background at creation; others get it later in
        // onNotificationSticky.
        if (this.event.isSticky()) {
            RelativeLayout root = (RelativeLayout) growlLayout.findViewById(R.id.toast_layout_root);
            root.setBackgroundResource(R.drawable.growl_background);
        }

        return growlLayout;
    }

    /**
     * Turns a timed notification sticky: flags the event, changes the background, cancels and
     * invalidates its timeout so it stays until closed, then tells the listener.
     */
    private void onNotificationSticky(Activity activity) {
        LOGGER.d("Growl notification tap " + event.getMessageId());

        event.setSticky(true);
        RelativeLayout root = (RelativeLayout) growlLayout.findViewById(R.id.toast_layout_root);
        root.setBackgroundResource(R.drawable.growl_background);

        View parentView = activity.getWindow().getDecorView().getRootView();
        parentView.removeCallbacks(getTimeoutRunnable());
        invalidateTimeoutRunnable();
        eventViewListener.onNotificationSticky(this);
    }

    /**
     * Runs when another notification expands: overflowing text is clipped back to MAX_LINES and
     * the button turns back into the expand arrow; short text keeps its button.
     */
    protected void unexpand(Activity activity) {
        super.unexpand(activity);
        boolean shouldExpand = checkShouldExpand();
        if (shouldExpand) {
            textView.setMaxLines(MAX_LINES);
            showExpandButton(activity);
        }
    }

    @Override
    public void updateUIAfterDimensionsAreAvailable(final Activity activity) {
        super.updateUIAfterDimensionsAreAvailable(activity);
        LOGGER.v("updateUIAfterDimensionsAreAvailable(activity= " + activity.getClass().getSimpleName() + ")");
        // Needs the text view's width, which is why this runs from the layout listener and not
        // from onCreateView.
        boolean shouldExpand = checkShouldExpand();

        if (!shouldExpand) {
            showActionOrClose(activity);

        } else {
            showExpandButton(activity);
        }

        // A single tap expands long text not yet expanded, else runs the first non-automatic
        // action, else makes a non-sticky notification sticky; a sticky one without an action
        // ignores the tap.
        this.onClickListener = new Runnable() {
            @Override
            public void run() {

                boolean shouldExpand = !expanded && checkShouldExpand();

                // Only the first action is checked; it counts only if it is not automatic.
                boolean hasAction = event.getActions() != null && event.getActions().size() > 0
                        && !event.getActions().get(0).isAutomatic();

                if (shouldExpand) {
                    expand(activity);
                } else if (hasAction) {
                    performAction(event.getActions().get(0));
                } else if (!event.isSticky()) {
                    onNotificationSticky(activity);
                }
            }
        };
    }

    private void showActionOrClose(Activity activity) {
        boolean hasAction = event.getActions() != null && event.getActions().size() > 0 && !event.getActions().get(0).isAutomatic();

        if (hasAction) {
            showActionButton(activity);
        } else {
            showCloseButton(activity);
        }
    }

    private void showCloseButton(Activity activity) {

        rightButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.icon_growl_close));
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LOGGER.d("close button tap " + event.getMessageId());
                GrowlNotification.this.hide();
            }

        });

    }

    private void showActionButton(Activity activity) {

        final Action action = event.getActions().get(0);

        rightButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.right_arrow_drw));
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                performAction(action);
            }

        });

    }

    /**
     * Logs the first action's type and passes the given action with this view to the listener.
     */
    private void performAction(final Action action) {
        LOGGER.d("Performing notification action: id=%s, action=%s ", event.getMessageId(), event.getActions().get(0).getType());
        this.eventViewListener.onNotificationActioned(action, this);
    }

    private void showExpandButton(final Activity activity) {

        rightButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.down_arrow_drw));

        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                expand(activity);
            }

        });
    }

    /**
     * Shows all lines and makes the notification sticky so the timeout cannot hide it. Then the
     * listener collapses the others and the button becomes action or close.
     */
    private void expand(Activity activity) {
        LOGGER.d("Expanding notification: id=%s", event.getMessageId());
        textView.setMaxLines(Integer.MAX_VALUE);

        if (!event.isSticky()) {
            onNotificationSticky(activity);
        }

        eventViewListener.onNotificationExpanded(this);
        showActionOrClose(activity);

    }

    /**
     * Compares the text's single-line pixel width with the room in MAX_LINES lines, ignoring word
     * wrapping. E.g. with MAX_LINES 2, a 300 px view and 10 px padding per side give 280 px per
     * line, so text over 560 px expands.
     */
    private boolean checkShouldExpand() {
        float totalRequiredWidth = DisplayUtil.getTextWidthInPixels(text, textView.getTextSize());
        float paddingLeft = textView.getPaddingLeft();
        float paddingRight = textView.getPaddingRight();

        int textViewWidth = textView.getWidth();

        float textLineWidth = textViewWidth - paddingRight - paddingLeft;

        return MAX_LINES * textLineWidth < totalRequiredWidth;
    }

}
