package com.syvovik.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvovik.client.R;

/**
 * This is an extension to a {@link RelativeLayout} to represent the toolbar buttons. It contains a
 * bottom indicator image, initially hidden from view.
 */
public class CloudOnxButton extends RelativeLayout
{

    // Global widget indicator
    private ImageView indicator = new ImageView(getContext());

    /**
     * Constructor
     * @param context the current context
     * @param attrs the attributes
     */
    public CloudOnxButton(Context context, AttributeSet attrs)
    {
        // Field initializers run after super(), so the getContext() call that creates the
        // indicator already sees the context passed here.
        super(context, attrs);

        // layout parameters of the indicator
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        // defining relative alignment to parent
        params.addRule(ALIGN_PARENT_BOTTOM, -1);

        // the image of the indicator
        indicator.setLayoutParams(params);
        indicator.setImageResource(R.drawable.menu_bar_indicator);
        // GONE means the indicator takes no layout space until it is made visible.
        indicator.setVisibility(RelativeLayout.GONE);
        addView(indicator);
    }

}
