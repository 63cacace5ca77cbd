/*
 * A RelativeLayout that adds one hidden indicator image pinned to its bottom edge during
 * construction; callers reveal or hide it later through showIndicator.
 */
package com.syvovik.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvovik.client.R;

public class SyvoVikButton extends RelativeLayout {
    private ImageView mIndicatorView;

    public SyvoVikButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {
        // add image view
        mIndicatorView = new ImageView(getContext());
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // -1 equals RelativeLayout.TRUE, the value verb rules such as ALIGN_PARENT_BOTTOM need to
        // take effect.
        params.addRule(ALIGN_PARENT_BOTTOM, -1);
        mIndicatorView.setLayoutParams(params);
        mIndicatorView.setImageResource(R.drawable.menubar_indicator);
        // GONE, so the indicator takes no space until shown.
        mIndicatorView.setVisibility(View.GONE);

        this.addView(mIndicatorView);
    }

    /**
     * Expects View.VISIBLE, View.INVISIBLE or View.GONE, passed straight to the image.
     */
    public void showIndicator(int visible){
    	mIndicatorView.setVisibility(visible);
    }
}
