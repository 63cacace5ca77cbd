/*
 * Adapts a list of shared files to rows with icon, name and owner, greying out and flagging broken
 * files. It keeps its own list rather than the ArrayAdapter's storage, so count, item and position
 * lookups read that list, and updateList and clear replace or empty it. A row tap, a tap on the
 * right icon and a long press each clear the current highlight first; a long press then records
 * the row as the selection and highlights it unless the file is broken, with selectedPos and
 * lastSelectedCellView together holding that single selection.
 */
package com.syvovik.client.presentation.sharedfiles;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.presentation.FilespaceSelectListener;
import com.syvovik.client.presentation.filebrowser.components.list.ListClickListener;
import com.syvovik.client.presentation.filebrowser.components.list.ListLongClickListener;
import com.syvovik.client.presentation.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class SharedFilesListAdapter extends ArrayAdapter<File> {



    /**
     * Row view currently highlighted; it is only read while selectedPos is not -1.
     */
    private View lastSelectedCellView;

    /**
     * Backing list used by count, item and position lookups in place of the superclass storage.
     */
    private List<File> listOfSharedFiles = new ArrayList<File>();
    private int layoutResource;

    private ListClickListener clickListener;

    private ListLongClickListener longClickListener;

    private FilespaceSelectListener filespaceListener;

    /**
     * -1 means nothing is selected; otherwise it is the position given to the long-click listener
     * for the highlighted row.
     */
    private int selectedPos = -1;

    private Activity activity;

    public SharedFilesListAdapter(Activity activity, int layoutResource,
                                  FilespaceSelectListener filespaceListener, ListClickListener clickListener, ListLongClickListener longClickListener) {
        super(activity, layoutResource);
        this.filespaceListener = filespaceListener;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.layoutResource = layoutResource;
        this.activity = activity;
    }

    @Override
    public int getPosition(File item) {
        // Uses File equality and returns -1 when the item is absent.
        return listOfSharedFiles.indexOf(item);
    }

    @Override
    public int getCount() {
        return listOfSharedFiles.size();
    }

    @Override
    public File getItem(int position) {
        return listOfSharedFiles.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            convertView = View.inflate(getContext(), layoutResource, null);

            final SharedFilesItemHolder holder = new SharedFilesItemHolder();

            holder.iconImageView = (NetworkImageView) convertView.findViewById(R.id.file_icon);
            holder.nameTextView = (TextView) convertView.findViewById(R.id.file_name);
            holder.ownerTextView = (TextView) convertView.findViewById(R.id.ownerMeta);
            holder.brokenIcon = (ImageView) convertView.findViewById(R.id.brokenFileImg);
            holder.rightIcon = (ImageView)convertView.findViewById(R.id.rightIcon);
            holder.rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View rightIconImageView) {

                    setItemDeselected();
                    // Reports the file stored as this icon's tag at bind time; broken rows hide
                    // the icon, so only non-broken files arrive here.
                    filespaceListener.onItemSelected((ViewableItem) rightIconImageView.getTag());
                    Tracker.get().add("Trigger", Tracker.Trigger.Shared_Folder.name()).logEventWithParams("FileSpace.Display");
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemDeselected();

                    SharedFilesItemHolder holder = (SharedFilesItemHolder) v.getTag();
                    clickListener.onItemClick(holder.position, v);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View rowView) {

                    setItemDeselected();
                    lastSelectedCellView = rowView;
                    if (selectedPos != -1) {
                        longClickListener.onLongItemClick(selectedPos, lastSelectedCellView);
                        setItemDeselected();
                    }

                    selectedPos = holder.position;
                    lastSelectedCellView = rowView;

                    longClickListener.onLongItemClick(selectedPos, rowView);
                    final File file = getItem(selectedPos);
                    if(file.isBroken() == false){
                        setItemSelected();
                    }

                    return true;
                }
            });


            convertView.setTag(holder);
        }

        final SharedFilesItemHolder holder = (SharedFilesItemHolder) convertView.getTag();

        final File file = getItem(position);

        // The icon is requested by name first; broken files then replace it with a local alert
        // drawable.
        holder.iconImageView.setNetworkBitmap(file.getIconName());

        holder.nameTextView.setText(file.getNameWithoutExtension());
        // Broken files get a " | " prefix on the owner text, a subdued name colour, the broken
        // marker and no action icon.
        if(file.isBroken()) {
            holder.ownerTextView.setText(" | " + getContext().getString(R.string.owner, file.getShareInfo().owner.userDisplayName));
            holder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.list_item_subitem_color));
            holder.iconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.broken_file_alert));
            holder.brokenIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.GONE);
        } else {
            holder.ownerTextView.setText(getContext().getString(R.string.owner, file.getShareInfo().owner.userDisplayName));
            holder.rightIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setTag(file);
            holder.brokenIcon.setVisibility(View.GONE);

            // Files the user owns or has opened use the normal colour; all others are shown green.
            if(file.getShareInfo().owned || file.getShareInfo().opened) {
                holder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.text_color_selector));
            } else {
                holder.nameTextView.setTextColor(getContext().getResources().getColor(R.color.green));
            }

        }

        holder.position = position;
        // Any bind clears the current selection, so scrolling drops a long-press highlight.
        setItemDeselected();
        return convertView;
    }

    public void updateList(List<File> sharedFilesList) {

        // Replaces the contents with the entries of the given list; a null list makes addAll
        // throw.
        listOfSharedFiles.clear();
        listOfSharedFiles.addAll(sharedFilesList);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        listOfSharedFiles.clear();
        notifyDataSetChanged();
    }

    private void setItemSelected() {
        // Needs lastSelectedCellView to match the current selectedPos; marks the name as selected
        // and paints the row black.
        if (selectedPos != -1) {
            SharedFilesItemHolder holder = (SharedFilesItemHolder) lastSelectedCellView.getTag();
            holder.nameTextView.setSelected(true);
            lastSelectedCellView.setBackgroundColor(activity.getResources().getColor(android.R.color.black));
        }
    }

    /**
     * Method used to set item deselected
     */
    public void setItemDeselected() {

        // Restores the highlighted row's look and resets selectedPos to -1; with nothing selected
        // it does nothing, so repeated calls have no effect.
        if (selectedPos != -1) {
            SharedFilesItemHolder holder = (SharedFilesItemHolder) lastSelectedCellView.getTag();
            holder.nameTextView.setSelected(false);
            lastSelectedCellView.setBackgroundColor(Color.TRANSPARENT);
            selectedPos = -1;
        }
    }

    /**
     * Method used to get the selected item position
     *
     * @return current selected position
     */
    public int getSelectedPos() {

        return selectedPos;
    }

    /**
     * Caches a row's subviews and its last bound position; it is stored as the row view's tag.
     */
    private class SharedFilesItemHolder {

        /**
         * cached item icon
         */
        private NetworkImageView iconImageView;
        /**
         * cached item name
         */
        private TextView nameTextView;

        /**
         * cached owner name
         */
        private TextView ownerTextView;

        /**
         * in case the file is broken show an icon
         */
        private ImageView brokenIcon;

        /**
         * Right handed icon to show file actions
         */
        private ImageView rightIcon;

        /**
         * cached item position
         */
        private int position;
    }

}
