/*
 * Callbacks for a swipe back gesture and a swipe forward gesture.
 */
package com.syvovik.client.presentation.filebrowser.components;

public interface NavigationGestureDetectorListener {
        void onSwipeBack();
        void onSwipeNext();
}
