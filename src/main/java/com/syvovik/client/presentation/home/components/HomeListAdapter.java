/*
 * Backs the home list with a private snapshot of a directory's cached items rather than
 * ArrayAdapter's own storage: getCount, getItem and getPosition all read that snapshot, which
 * notifyCacheChanged replaces. getView binds each row through a DataHolder kept in the row's tag
 * and routes clicks to the HomeItemsListListener: whole rows go to onItemSelected, and the right
 * icon of storage providers goes to onAuthProviderRequested. Callers must call notifyCacheChanged
 * before notifyDataSetChanged so the list reads the new snapshot.
 */
package com.syvovik.client.presentation.home.components;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.presentation.filebrowser.components.list.HomeItemsListListener;
import com.syvovik.client.presentation.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HomeListAdapter extends ArrayAdapter<GenericItem> {

    private int                layoutResource;
    private Activity                  activity;
    private HomeItemsListListener     listListener;
    /**
     * Copy of the items shown; it is only ever replaced whole, so later changes to the source
     * collection don't reach the list until notifyCacheChanged is called again.
     */
    private List<GenericItem>         cache;

    public HomeListAdapter(Activity activity, int layoutResource, Directory crtDir, HomeItemsListListener listListener) {
        super(activity, layoutResource);
        this.layoutResource = layoutResource;
        this.activity = activity;
        this.listListener = listListener;
        this.cache = new ArrayList<>(crtDir.getCachedContent());
    }

    @Override public int getPosition(GenericItem item) {
        // Matches with the item's equals, so this returns -1 when the item isn't in the snapshot
        // and the first match when it appears twice.
        return cache.indexOf(item);
    }

    @Override public int getCount() {
        return cache.size();
    }

    @Override public GenericItem getItem(int position) {
        // Throws for a position outside 0..getCount()-1; ArrayAdapter's own list is not consulted.
        return cache.get(position);
    }

    public void notifyCacheChanged(Collection<GenericItem> cache) {
        this.cache = new ArrayList<>(cache);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {

        // create a new view of my layout and inflate it in the row
        GenericItem containerItem = getItem(position);

        // Listeners are attached only when a row is first inflated; they read the item from tags
        // at click time, so a recycled row reports the item it currently shows.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(layoutResource,
                    parent, false);

            // store the items in the View

            DataHolder newHolder = new DataHolder();
            newHolder.iconView = (NetworkImageView) convertView.findViewById(R.id.providerIcon);
            newHolder.nameView = (TextView) convertView.findViewById(R.id.providerName);
            newHolder.metadata = (TextView) convertView.findViewById(R.id.username);
            newHolder.rightIcon = (ImageView) convertView.findViewById(R.id.rightIcon);
            newHolder.rightIcon.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    // The item comes from the icon's tag, set in the binding step below; for items
                    // other than storage providers the click does nothing.
                    GenericItem provider = (GenericItem) v.getTag();
                    if (provider.getItemType() == GenericItem.ItemType.STORAGE_PROVIDER) {
                        listListener.onAuthProviderRequested((StorageProvider)provider);
                    }

                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override public void onClick(View v) {
                    // The row's tag is its DataHolder, whose item field is rebound on every
                    // getView call.
                    DataHolder holder = (DataHolder) v.getTag();
                    listListener.onItemSelected(holder.item);
                }
            });
            convertView.setTag(newHolder);

        }

        DataHolder holder = (DataHolder) convertView.getTag();
        // recycled rows must point to the item currently shown
        holder.rightIcon.setTag(containerItem);
        holder.item = containerItem;

        holder.iconView.setNetworkBitmap(containerItem.getIconName());

        holder.nameView.setText(containerItem.getName());
        if (containerItem.getItemType() == GenericItem.ItemType.STORAGE_PROVIDER) {
            holder.rightIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.settings_btn_drw));
            if (((StorageProvider)containerItem).isRegistered()) {
                holder.metadata.setText(((StorageProvider)containerItem).getAccountName());
            } else {
                holder.metadata.setText(activity.getString(R.string.provider_not_configured));
            }
        } else {
            // Clears the settings icon a recycled provider row may still carry.
            holder.rightIcon.setImageDrawable(null);
            holder.metadata.setText(containerItem.getTypeName());
        }


        return convertView;
    }

    class DataHolder {

        NetworkImageView iconView;

        TextView nameView;

        TextView metadata;

        ImageView rightIcon;

        GenericItem item;
    }
}
