/*
 * Shows recent files in a list, keeping its own copy of the entries instead of the ArrayAdapter's
 * storage; updateList replaces that copy and triggers a rebind. getView builds a row and its click
 * handlers once, then rebinds the holder's views and tags on each call, so handlers read the
 * current position or file from tags when clicked. A long press reveals a delete button on one
 * row, which is tracked in lastSelectedCellView and hidden again by any later click, rebind or
 * explicit unselect.
 */
package com.syvovik.client.presentation.recentfiles;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.service.filesystem.FileFactory;
import com.syvovik.client.business.service.filesystem.model.RecentFile;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.FilespaceSelectListener;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Array adapter for displaying the recent files in a ListView.
 */
public class RecentFilesListAdapter extends ArrayAdapter<RecentFile> {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getInstance(RecentFilesListAdapter.class);

    /**
     * The activity hosting the adapter - needed for starting the file viewer in the appropriate context.
     */
    private Activity activity;
    /**
     * The layout for each list row.
     */
    private int layoutResource;

    /**
     * Backs getCount, getItem and getPosition; only updateList changes its contents.
     */
    private List<RecentFile> listOfRecentFiles = new ArrayList<>();

    /**
     * Row whose delete button is showing after a long press, or null when none is.
     */
    private View lastSelectedCellView;

    private RecentFilesCellListener listener;
    private FilespaceSelectListener filespaceListener;

    public RecentFilesListAdapter(Activity activity, int layoutResource,
            RecentFilesCellListener businessListener, FilespaceSelectListener filespaceListener) {
        super(activity, layoutResource);
        this.filespaceListener = filespaceListener;
        this.layoutResource = layoutResource;
        this.activity = activity;
        listener = businessListener;
    }

    @Override
    public int getPosition(RecentFile item) {
        // Matches with equals, returning -1 when the file is not in the current list.
        return listOfRecentFiles.indexOf(item);
    }

    @Override
    public int getCount() {
        return listOfRecentFiles.size();
    }

    @Override
    public RecentFile getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the current list.
        return listOfRecentFiles.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // Handlers are attached only when a row is first inflated; recycled rows keep them and get
        // fresh data through the tags set below.
        if (row == null) {
            row = View.inflate(getContext(), layoutResource, null);
            final RecentFilesItemHolder holder = new RecentFilesItemHolder();
            holder.deleteButton = (Button) row.findViewById(R.id.delete_recent_file_button);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    unselectLastSelectedItem();
                    // The tag holds the position from the latest bind, so the listener gets the
                    // index into the list as last shown.
                    listener.onRecentRemoveRecentFile((Integer) v.getTag());
                }
            });
            holder.iconImageView = (NetworkImageView) row.findViewById(R.id.file_icon);
            holder.nameTextView = (TextView) row.findViewById(R.id.file_name);
            holder.rightIcon = (ImageView) row.findViewById(R.id.rightIcon);

            holder.rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View rightIconImageView) {
                    unselectLastSelectedItem();
                    // The tag on this icon is the RecentFile bound last, passed on as a
                    // ViewableItem.
                    filespaceListener.onItemSelected((ViewableItem) rightIconImageView.getTag());
                    Tracker.get().add("Trigger", Tracker.Trigger.Recent_File.name())
                            .logEventWithParams("FileSpace.Display");
                }
            });

            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    unselectLastSelectedItem();
                    RecentFile recentFile;
                    final RecentFilesItemHolder h = (RecentFilesItemHolder) v.getTag();
                    // Reads the position stored at bind time, because this handler was created
                    // once and the row may since show another entry.
                    recentFile = listOfRecentFiles.get(h.position);

                    // Only files with a non-empty extension are opened; for example, a name with a
                    // null or empty extension is just logged.
                    if (recentFile.getExtension() != null
                            && !recentFile.getExtension().isEmpty()) {
                        LOGGER.d("[starting appview screen] trying to open file from recent files screen");
                        ViewableItem item = FileFactory.createFromRecentFile(recentFile);
                        FileViewActivity.startFileStreaming(activity, item, false);
                    } else {
                        LOGGER.w("The user tried to open a recent file with no extension. ");
                    }
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View rowView) {
                    unselectLastSelectedItem();
                    // Recorded after unselecting so at most one row shows its delete button at a
                    // time.
                    lastSelectedCellView = rowView;
                    final RecentFilesItemHolder h = (RecentFilesItemHolder) rowView.getTag();
                    h.deleteButton.setVisibility(View.VISIBLE);
                    // Set to transparent first so the 300 ms fade always runs from 0 to 1, even if
                    // the button had been shown before.
                    h.deleteButton.setAlpha(0f);
                    h.rightIcon.setVisibility(View.INVISIBLE);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(h.deleteButton, View.ALPHA, 0f, 1f);
                    objectAnimator.setDuration(300L);
                    objectAnimator.start();

                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });

            row.setTag(holder);
        }

        final RecentFilesItemHolder holder = (RecentFilesItemHolder) row.getTag();
        RecentFile recentFile = getItem(position);
        holder.iconImageView.setNetworkBitmap(recentFile.getIconName(), recentFile.isClosed());
        holder.nameTextView.setText(recentFile.getNameWithoutExtension());
        // A recycled row may still show the delete button from a long press, so each bind resets
        // it to hidden with the right icon visible.
        holder.deleteButton.setVisibility(View.INVISIBLE);
        holder.deleteButton.setTag(Integer.valueOf(position));
        holder.rightIcon.setVisibility(View.VISIBLE);
        holder.rightIcon.setTag(recentFile);
        // The row click handler reads this to find the entry to open.
        holder.position = position;

        // Any rebind, such as during scrolling, clears the current selection, so a delete button
        // shown on a long-pressed row is hidden again.
        unselectLastSelectedItem();

        return row;
    }

    /**
     * Method for updating the recent files list.
     * 
     * @param recentFilesList
     *            The new list.
     */
    public void updateList(List<RecentFile> recentFilesList) {
        // Clears, then copies, so later changes to the passed list do not reach this adapter until
        // the next call.
        listOfRecentFiles.clear();
        listOfRecentFiles.addAll(recentFilesList);
        // Causes visible rows to be rebound through getView with the new entries.
        notifyDataSetChanged();
    }

    /**
     * Method for unselecting(setting to invisible) the delete button for the last item selected.
     */
    public void unselectLastSelectedItem() {
        if (lastSelectedCellView != null) {
            RecentFilesItemHolder lasClickedHolder = (RecentFilesItemHolder) lastSelectedCellView
                    .getTag();
            lasClickedHolder.deleteButton.setVisibility(View.INVISIBLE);
            lasClickedHolder.rightIcon.setVisibility(View.VISIBLE);
            // Cleared so a repeated call does nothing until the next long press.
            lastSelectedCellView = null;
        }
    }

    /**
     * ViewHolder for Recent Files Item in the list.
     */
    private class RecentFilesItemHolder {

        private Button deleteButton;
        private ImageView rightIcon;
        private NetworkImageView iconImageView;
        private TextView nameTextView;
        private int position;

    }
}
