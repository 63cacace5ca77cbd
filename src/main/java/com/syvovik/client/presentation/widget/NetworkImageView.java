package com.syvovik.client.presentation.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syvovik.client.business.images.ImageBank;
import com.syvovik.client.business.images.ImageRequestRunnable;

/**
 * ImageView showing an icon of the image bank, named like "docx", "folder" or a storage provider
 * id. A plain grey placeholder is shown until the icon arrives, and stays when it cannot be
 * loaded.
 */
public class NetworkImageView extends ImageView {

    /** Requested icon size in dp; ImageBank scales it to the screen density. */
    private static final int ICON_SIZE_DP = 48;

    /** Alpha of an icon shown as inactive. */
    private static final float INACTIVE_ALPHA = 0.5f;

    private static final int PLACEHOLDER_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context) {
        super(context);
    }

    /**
     * Loads the named icon from the image bank.
     */
    public void setNetworkBitmap(String iconName) {
        setNetworkBitmap(iconName, false);
    }

    /**
     * Loads the named icon from the image bank. An inactive icon is shown faded.
     */
    public void setNetworkBitmap(String iconName, boolean inactive) {
        setAlpha(inactive ? INACTIVE_ALPHA : 1f);
        // ImageService clears the image while it loads and never calls back on a failed download,
        // so the placeholder is the background, which the loaded icon replaces.
        setImageDrawable(null);
        setBackgroundDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
        if (TextUtils.isEmpty(iconName)) {
            return;
        }
        // ImageService delivers only the latest request of this view.
        ImageBank.getInstance().getFileIcon(iconName, ICON_SIZE_DP, this, new ImageRequestRunnable() {
            @Override
            public void onSuccess(String imageUrl, Bitmap image) {
                setBackgroundDrawable(null);
                setImageBitmap(image);
            }
        });
    }
}
