/*
 * Checks the app's first screens from the launcher: the splash shows a frame animation, then the
 * intro screen opens on the welcome page with its log-in and sign-up buttons both visible.
 */
package com.syvovik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;

import org.junit.Test;

import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.IntroAnimationActivity;
import com.syvovik.client.presentation.intro.WelcomePage;

public class LauncherTest extends AppTestCase {

    @Test
    public void launcherShowsIntroAnimationThenWelcomePageWithItsTwoButtons() {
        IntroAnimationActivity splash = launch();
        assertTrue(splash.findViewById(R.id.intro_animation_image_view).getBackground()
                instanceof android.graphics.drawable.AnimationDrawable);
        // Runs ten seconds of scheduled work so the splash has started IntroActivity before follow
        // looks for it.
        idleFor(10000);

        IntroActivity intro = follow(splash, IntroActivity.class);
        // The page shown is the fragment in the content frame.
        Fragment page = intro.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(page instanceof WelcomePage);
        assertEquals(View.VISIBLE, intro.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.sign_up_button).getVisibility());
    }
}
