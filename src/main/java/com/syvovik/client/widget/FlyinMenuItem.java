/*
 * Menu row layout that mirrors its own pressed or selected state onto every direct child each time
 * it draws, so the children can style themselves from their pressed state.
 */
package com.syvovik.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FlyinMenuItem extends RelativeLayout {

	public FlyinMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public FlyinMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FlyinMenuItem(Context context) {
        super(context);
    }

    /**
     * Empty hook, called only by the two attribute constructors, for subclasses to override.
     */
    protected void init(Context context, AttributeSet attrs) {
        
    }
    
	@Override 
	protected void onDraw(Canvas canvas) { 

		if(isPressed() || isSelected())
			for(int i=0; i< getChildCount();i++)
				getChildAt(i).setPressed(true);
		else
			for(int i=0; i< getChildCount();i++)
				getChildAt(i).setPressed(false);
	}

}
