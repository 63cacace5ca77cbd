/*
 * Menu item whose first child acts as a header: on each draw, the item's pressed or selected state
 * is pushed to the header's children only.
 */
package com.syvovik.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ExpandableFlyinMenuItem extends FlyinMenuItem {

	private ViewGroup header;

	public ExpandableFlyinMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExpandableFlyinMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableFlyinMenuItem(Context context) {
        super(context);
    }
    
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if(getChildCount() == 0)
			return;
		// The first child must be a ViewGroup or the cast fails; with no children, header stays
		// null and drawing does nothing.
		header = (ViewGroup) getChildAt(0);		
	}
    
	@Override 
	protected void onDraw(Canvas canvas) { 
		if(header==null)
			return;
		if(isPressed() || isSelected())
			for(int i=0; i< header.getChildCount();i++)
				header.getChildAt(i).setPressed(true);
		else
			for(int i=0; i< header.getChildCount();i++)
				header.getChildAt(i).setPressed(false);
	}

	
}
