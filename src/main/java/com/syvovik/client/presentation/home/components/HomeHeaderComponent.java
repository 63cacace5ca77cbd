/*
 * Fills the home screen header of a given activity: it finds the header container, sets the home
 * icon, then asks UserSession for the current session and writes the user's display name into the
 * label once the listener is called.
 */
package com.syvovik.client.presentation.home.components;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.service.user.OnSessionAvailableListener;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.presentation.BaseActivity;

public class HomeHeaderComponent {

    private ImageView icon;

    private TextView usernameLabel;

    public void buildLayout(final BaseActivity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.homeHeader);
        icon = (ImageView) container.findViewById(R.id.homeIcon);
        usernameLabel = (TextView) container.findViewById(R.id.username);
        icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.home_debossed));
        // The label keeps its layout text until this callback runs, which may be after buildLayout
        // returns.
        UserSession.getCurrentSession(activity, new OnSessionAvailableListener() {
            @Override public void onSessionAvailable(UserSession userSession) {
                usernameLabel.setText(userSession.getUserDisplayName());
            }
        });
    }
}
