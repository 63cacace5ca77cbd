package com.syvovik.client.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovik.client.R;

/**
 * SyvoVik progress animation.
 */
public class SyvoVikLoadingAnimation {

	/**
	 * Builds a progress view with a running frame animation and the given message.
	 * @return the inflated progress view
	 */
	public static RelativeLayout view(Context context, int messageStringId) {
		
		// Inflated without a parent, so layout params on the XML root are ignored until the caller
		// adds the view.
		RelativeLayout newView = (RelativeLayout)View.inflate(context,R.layout.cloud_on_progress_view_layout, null);
		
		ImageView img = (ImageView) newView.findViewById(R.id.load_animation_image_view);
		
		//Get the background, which has been compiled to an AnimationDrawable object.
	    img.setBackgroundResource(R.drawable.load_animation);
	    // This cast holds only while R.drawable.load_animation is an animation-list drawable.
	    AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
	    
	    // Start the animation (looped playback by default).
	    frameAnimation.start();
	    
	    
		// The message id must be a string resource, because setText(int) resolves it.
		TextView messageTextView = (TextView) newView.findViewById(R.id.loading_message_text_view);
		messageTextView.setText(messageStringId);
		
		return newView;
	}
}
