/*
 * Splash screen that either goes straight to the login screen when a user is remembered, or plays
 * a frame-by-frame intro and then opens the welcome screen. A Runnable reposted on a Handler every
 * 50 ms swaps the frames, with imageCount as the shared frame counter. onDestroy removes pending
 * posts, so no frame runs after the activity is gone.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

public class AnimationActivity extends Activity {

    private static final int speed = 50;
    /**
     * Frame counter shared by StartAnimation and mUpdateTimeTask.
     */
    int imageCount;

    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean isRemember = prefManager.getBoolean("remember", false);
        String userName = prefManager.getString("user", "");

        // Both conditions must hold: a true "remember" flag with an empty stored user name still
        // plays the intro.
        if(isRemember && !userName.isEmpty()) {
            Intent newIntent = new Intent(this, LoginActivity.class);
            startActivity(newIntent);
            finish();
        } else {
            StartAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onDestroy();
    }

    private void StartAnimation()
    {
        try
        {
            LayoutInflater inflateAnim = getLayoutInflater();
            View animation = inflateAnim.inflate(R.layout.animation, null);
            setContentView(animation);

            imageCount = 1;
            // Clearing first keeps a second call from leaving two posts running in parallel.
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, speed);
        }
        catch (Exception e)
        {
            Log.e("SyvoVik", e.getMessage(), e);
        }
    }

    private Runnable mUpdateTimeTask = new Runnable()
    {
        public void run()
        {
            // The counter is incremented before use, so the first frame drawn is 2, and frames 2
            // through 30 are shown before the switch at 31.
            imageCount++;
            if (imageCount==31) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                Intent i = new Intent(AnimationActivity.this, WelcomeActivity.class);
                startActivity(i);

                // close this activity
                finish();
            }
            else {
                String countString = ""+ imageCount;
                // Replaces trailing zeros with the count, e.g. 7 gives "android_intro07" and 12
                // gives "android_intro12".
                String strName = "android_intro00".substring(0,"android_intro00".length()-countString.length())+countString;
                ImageView img = (ImageView) findViewById(R.id.imageViewAnimation);
                img.setImageResource(getResources().getIdentifier(strName, "drawable", getPackageName()));
                // Reposting only in this branch keeps the loop running; the branch at 31 ends it
                // by not reposting.
                mHandler.postDelayed(mUpdateTimeTask, speed);
            }

        }
    };
}
