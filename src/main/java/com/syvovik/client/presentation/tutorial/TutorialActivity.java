/*
 * Hosts the tutorial: it wires the slide adapter and a page indicator to one ViewPager and records
 * how the user leaves. The close button logs an X exit and the back key a Pinch exit. Both go
 * under the same tutorial analytics event that the adapter uses for its per-slide logging.
 */
package com.syvovik.client.presentation.tutorial;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.PhoneBaseActivity;
import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity extends PhoneBaseActivity {
    
    private static final Logger LOGGER = Logger.getInstance(TutorialActivity.class);
    
    private ImageButton closeButton;
    private ViewPager pager;
    
    @Override
    protected boolean isNotificationAllowed() {
        return true;
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Set appropriate notification context
        EventController.getInstance().setNotificationContext(NotificationContext.FILE_BROWSER);

        setContentView(R.layout.tutorial_layout);
        
        pager = (ViewPager)findViewById(R.id.tutorial_viewpager);
        ArrayListPagerAdapter adapter = new ArrayListPagerAdapter(this);
        pager.setAdapter(adapter);
        
        // Bound after the pager has its adapter, so the dots reflect the adapter's page count.
        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.tutorial_page_indicator);
        circleIndicator.setViewPager(pager);
        
        closeButton = (ImageButton) findViewById(R.id.close_tutorial_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // finish only schedules closing, so the exit event below still gets logged.
                TutorialActivity.this.finish();
               
                Tracker.get()
                       .add("Exit", Tracker.Exit.X.toString())
                       .logEventWithParams("Acquisition : Tutorial");
            }
        });
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Applies the slide-down animation to the transition that accompanies leaving this screen.
        overridePendingTransition(R.anim.view_from_bottom, R.anim.view_to_bottom);
    }
    
    @Override
    public void onBackPressed() {
        // Back leaves through the default handling, then the exit is logged.
        super.onBackPressed();
        
        Tracker.get()
               .add("Exit", Tracker.Exit.Pinch.toString())
               .logEventWithParams("Acquisition : Tutorial");
        
    }
    
}
