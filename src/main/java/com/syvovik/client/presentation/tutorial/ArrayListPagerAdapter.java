/*
 * Supplies the tutorial slides to a ViewPager and reports which slide the user reaches. Each page
 * is built from one entry of three parallel resource arrays. The page view itself serves as the
 * pager's key object. The analytics event fires from setPrimaryItem whenever the displayed page
 * changes.
 */
package com.syvovik.client.presentation.tutorial;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;

public class ArrayListPagerAdapter extends PagerAdapter {

    /**
     * title, desc and images are indexed together by page position, while the page count comes
     * from title alone, so all three must keep the same length (nine each now).
     */
    public static final int[] title = {R.string.tutorial_title_0, R.string.tutorial_title_1, R.string.tutorial_title_2, R.string.tutorial_title_3, R.string.tutorial_title_4,
        R.string.tutorial_title_5, R.string.tutorial_title_6, R.string.tutorial_title_7, R.string.tutorial_title_8};
    
    public static final int[] desc = {R.string.tutorial_tour_0, R.string.tutorial_tour_1, R.string.tutorial_tour_2, R.string.tutorial_tour_3, R.string.tutorial_tour_4,
        R.string.tutorial_tour_5, R.string.tutorial_tour_6, R.string.tutorial_tour_7, R.string.tutorial_tour_8};
    
    public static final int[] images = {R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3, R.drawable.tutorial_4, R.drawable.tutorial_5,
        R.drawable.tutorial_6, R.drawable.tutorial_7, R.drawable.tutorial_8, R.drawable.tutorial_9};

    private Activity activity;

    /**
     * The last page reported to analytics. Starting at -1 makes the first primary page always
     * count as a change.
     */
    private int trackedPosition = -1;

    public ArrayListPagerAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return title.length;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // The view is inflated without a parent and attached by addView below. The same View
        // object is returned as the key that isViewFromObject and destroyItem later receive.
        View view = inflater.inflate(R.layout.tutorial_page_layout, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.titleText);
        titleTextView.setText(title[position]);
        
        ImageView imageView = (ImageView) view.findViewById(R.id.slideImage);
        imageView.setImageResource(images[position]);
        
        TextView descriptionTextView = (TextView) view.findViewById(R.id.descText);
        descriptionTextView.setText(desc[position]);

        collection.addView(view);
        
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup collection, int position, Object object) {
        super.setPrimaryItem(collection, position, object);
        // The pager can call this repeatedly for the same page, so only a change of position logs
        // an event. Returning to an earlier slide logs it again.
        if (position != trackedPosition) {
            trackedPosition = position;
            //Analytics
            if (position == 0) {
                Tracker.get()
                       .add("Result", Tracker.Result.Start.toString());
            } else if (position == (title.length - 1)) {
               Tracker.get()
                      .add("Result", Tracker.Result.End.toString())
                      .add("Exit", Tracker.Exit.LastSlide.toString());
            } else {
                Tracker.get()
                       .add("Result", Tracker.Result.Slide.toString() + " " + position);
            }

            Tracker.get()
                   .logEventWithParams("Acquisition : Tutorial");
            //EOA
        }
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
}
