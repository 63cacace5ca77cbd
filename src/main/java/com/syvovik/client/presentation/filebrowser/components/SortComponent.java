/*
 * Drives a sort bar made of a field label and an order button over a SortOption passed in by
 * refresh. A tap advances that option's field or order in place and hands the same object to the
 * listener. buildLayout must run before refresh, which writes to the views it looks up. refresh
 * must run before any tap, because the click handlers use the option it stores.
 */
package com.syvovik.client.presentation.filebrowser.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.service.filesystem.model.SortOption;
import com.syvovik.client.logging.Logger;

public class SortComponent {

    private static final Logger LOGGER = Logger.getInstance(SortComponent.class);

    private SortComponentListener listener;
    private Activity activity;
    private TextView sortFieldOption;
    private ImageButton sortOrderImageButton;
    private SortOption currentSortOption;

    public SortComponent(Activity activity, SortComponentListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void buildLayout(ViewGroup sortBarContainer) {
        sortFieldOption = (TextView) sortBarContainer.findViewById(R.id.sort_field_text_view);
        sortFieldOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the stored object itself, not a copy, and the listener then receives
                // that same object.
                currentSortOption.setSortField(currentSortOption.nextSortField());
                listener.onSortChanged(currentSortOption);
            }
        });
        sortOrderImageButton = (ImageButton) sortBarContainer.findViewById(R.id.sort_order_image_view);
        sortOrderImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSortOption.setSortOrder(currentSortOption.nextSortOrder());
                listener.onSortChanged(currentSortOption);
            }
        });
    }

    public void refresh(SortOption sortOption) {
        this.currentSortOption = sortOption;
        // Any field other than date, size or type shows the name label.
        switch (sortOption.getSortField()) {
            case DATE:
                LOGGER.d("Sorting by date");
                sortFieldOption.setText(activity.getString(R.string.sort_by_date));
                break;
            case SIZE:
                LOGGER.d("Sorting by size");
                sortFieldOption.setText(activity.getString(R.string.sort_by_size));
                break;
            case TYPE:
                LOGGER.d("Sorting by type");
                sortFieldOption.setText(activity.getString(R.string.sort_by_type));
                break;
            default:
                LOGGER.d("[default] Sorting by name");
                sortFieldOption.setText(activity.getString(R.string.sort_by_name));
                break;
        }

        // Only DESCENDING shows the Z arrow; every other order shows the A arrow.
        switch (sortOption.getSortOrder()) {
            case DESCENDING:
                LOGGER.d("Sorting descending");
                sortOrderImageButton.setImageResource(R.drawable.sort_arrow_z);
                break;
            default:
                LOGGER.d("Sorting ascending");
                sortOrderImageButton.setImageResource(R.drawable.sort_arrow_a);
                break;
        }
    }
}
