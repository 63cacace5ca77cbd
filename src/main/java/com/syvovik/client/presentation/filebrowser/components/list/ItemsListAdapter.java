/*
 * Renders a list of generic items (files, unsupported files, directories and storage providers)
 * into recycled rows. The rows come from the adapter's own sorted list, baseCache, rather than
 * ArrayAdapter's internal storage. getCount, getItem and getPosition all read baseCache, which
 * starts as a sorted copy of the directory's cached content and is replaced whole by updateList.
 * Row clicks are throttled and forwarded by position. Long presses on rows that are not providers
 * move a single selection, tracked by selectedPos and lastSelectedRow, and getView reapplies that
 * styling on every bind. The right icon either opens the item through the filespace listener or,
 * for a provider, is forwarded as a row click.
 */
package com.syvovik.client.presentation.filebrowser.components.list;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.presentation.FilespaceSelectListener;
import com.syvovik.client.presentation.util.SyvoVikTime;
import com.syvovik.client.presentation.widget.NetworkImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Class that renders the list items with their icons.
 */
public class ItemsListAdapter extends ArrayAdapter<GenericItem> {

  /**
   * Minimum gap between two accepted row clicks: a click within 550 ms of the last accepted one is
   * dropped.
   */
  private static final long LIMIT_BETWEEN_CLICKS_MILLIS = 550;

  /**
   * Time of the last accepted click, shared by every row because the listeners read this adapter
   * field. It starts at 0, so the first click always passes.
   */
  private long lastTimestampClick;
  /**
   * Backs every count, item and position lookup; the superclass storage stays empty because the
   * super constructor is given no objects.
   */
  private List<GenericItem> baseCache;

  /**
   * Position of the long-pressed, selected row, or -1 when nothing is selected.
   */
  private int selectedPos = -1;

  /**
   * Row view showing the selected item, meaningful only while selectedPos is not -1. styleRow
   * reads it, so it must still carry a ViewHolder tag.
   */
  private View lastSelectedRow;

  private final int layoutResource;
  private final Activity activity;
  private final FilespaceSelectListener filespaceListener;
  private final ListClickListener listItemClickListener;
  private final ListLongClickListener listLongClickListener;
  private final SyvoVikTime timeFormat;

  public ItemsListAdapter(
      Activity activity, 
      int layoutResource, 
      Directory crtDir, 
      FilespaceSelectListener filespaceListener, 
      ListClickListener listItemClickListener,
      ListLongClickListener listLongClickListener) {
    super(activity, layoutResource);

    this.layoutResource = layoutResource;
    this.activity = activity;
    this.filespaceListener = filespaceListener;
    this.listItemClickListener = listItemClickListener;
    this.listLongClickListener = listLongClickListener;

    timeFormat = new SyvoVikTime();

    //add the folder cache
    baseCache = new ArrayList<GenericItem>(crtDir.getCachedContent());
    // The sort works on the new ArrayList, so the directory's cached list keeps its own order.
    Collections.sort(baseCache, crtDir.getSortOption().createComparator());
  }

  /**
   * Replaces the current list with the new one.
   * @param newList the new list
   */
  public void updateList(List<GenericItem> newList) {
    // The given list is used as is, without a copy or a sort, so callers must pass it already
    // ordered. selectedPos is left unchanged.
    baseCache = newList;
    notifyDataSetChanged();
  }

  @Override
  public int getPosition(GenericItem item) {
    // Matches by equals through indexOf and returns -1 when the item is not in baseCache.
    return baseCache.indexOf(item);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCount() {
    return baseCache.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GenericItem getItem(int position) {
    return baseCache.get(position);
  }

  public int getSelectedPos() {
    return selectedPos;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Only a freshly inflated row builds a holder and listeners. Recycled rows keep theirs, so the
    // listeners read the position from the holder or tag at click time rather than capturing it.
    if (convertView == null) {
      convertView = View.inflate(getContext(), layoutResource, null);
      final ViewHolder newHolder = new ViewHolder();
      newHolder.iconView = (NetworkImageView) convertView.findViewById(R.id.fileIcon);
      newHolder.nameView = (TextView) convertView.findViewById(R.id.meta0);
      newHolder.nameOrSize = (TextView) convertView.findViewById(R.id.meta1);
      newHolder.dateView = (TextView) convertView.findViewById(R.id.meta2);
      newHolder.rightIcon = (ImageView) convertView.findViewById(R.id.rightIcon);
      newHolder.sharedImg = (ImageView) convertView.findViewById(R.id.sharedImg);
      newHolder.separator = (View) convertView.findViewById(R.id.separator);

      newHolder.rightIcon.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The tag is reset on every bind, so it is the item this row shows now, not the one it
          // was inflated for.
          GenericItem item = (GenericItem) v.getTag();
          if (item.getItemType() != GenericItem.ItemType.STORAGE_PROVIDER) {
            filespaceListener.onItemSelected((ViewableItem) v.getTag());
            Tracker.get().add("Trigger", Tracker.Trigger.File_Browser.name()).logEventWithParams("FileSpace.Display");
          } else {
            // newHolder is this row's own holder, so its position is the one from the latest bind.
            listItemClickListener.onItemClick(newHolder.position, v);
          }
        }
      });
      convertView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          ViewHolder holder = (ViewHolder) v.getTag();
          // The selection is cleared before the throttle check, so even a click that is dropped
          // still deselects.
          setItemDeselected();
          // ignore clicks that follow each other too quickly
          if (System.currentTimeMillis() - lastTimestampClick > LIMIT_BETWEEN_CLICKS_MILLIS) {
            lastTimestampClick = System.currentTimeMillis();
            listItemClickListener.onItemClick(holder.position, v);
          }
        }
      });
      convertView.setOnLongClickListener(new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
          ViewHolder holder = (ViewHolder) v.getTag();
          // A long press on the row that is already selected returns false and leaves the event
          // unconsumed.
          if (selectedPos == holder.position) {
            //the row is already selected
            return false;
          }
          GenericItem longPressedItem = getItem(holder.position);
          if (longPressedItem.getItemType() != GenericItem.ItemType.STORAGE_PROVIDER) {
            // The listener first hears about the old position and row, then the selection is
            // cleared, then the listener hears about the new position.
            if (selectedPos != -1) {
              //deselect the old item
              listLongClickListener.onLongItemClick(selectedPos, lastSelectedRow);
              setItemDeselected();
            }
            selectedPos = holder.position;
            lastSelectedRow = v;
            listLongClickListener.onLongItemClick(selectedPos, v);
            setItemSelected();
          } 
          // Returns true for provider rows as well, consuming the long press without selecting
          // anything.
          return true;
        }
      });
      convertView.setTag(newHolder);
    }
    GenericItem file = getItem(position);
    ViewHolder holder = (ViewHolder) convertView.getTag();
    // Stored so that listeners created at inflation resolve the item currently bound to this row.
    holder.position = position;
    holder.rightIcon.setTag(file);
    holder.iconView.setNetworkBitmap(file.getIconName());
    // A recycled row keeps the selection styling of the item it showed before.
    boolean rowSelected = position == selectedPos;
    styleRow(convertView, rowSelected);
    if (rowSelected) {
      // Keeps lastSelectedRow pointing at whichever view now shows the selected item after
      // scrolling recycles rows.
      lastSelectedRow = convertView;
    }
    // Hidden by default and shown again only for shared files, because a recycled row may still
    // have it visible.
    holder.sharedImg.setVisibility(View.GONE);
    if (file.getItemType() == GenericItem.ItemType.FILE 
        || file.getItemType() == GenericItem.ItemType.UNSUPPORTED) {
      holder.dateView.setVisibility(View.VISIBLE);
      String sharedRightSeparator = "";
      if (file.getItemType() == GenericItem.ItemType.FILE && ((File)file).isShared()) {
        holder.sharedImg.setVisibility(View.VISIBLE);
        // For a shared file, the first text after the icon gets a leading separator. With a size
        // above 0, nameOrSize starts with " | " and dateView does too; with a size of 0, dateView
        // carries the leading separator instead.
        sharedRightSeparator = " | ";
      }
      // A size of zero or below hides the size text, and the date text becomes the first text in
      // the row.
      if (file.getSizeInBytes().longValue() > 0) {
        holder.nameOrSize.setVisibility(View.VISIBLE);
        holder.nameOrSize.setText(sharedRightSeparator + activity.getString(R.string.meta_size)+ " " + file.getFormattedSize());
        holder.dateView.setText(" | " + activity.getString(R.string.meta_modified)+ " " + formatDate(file.getDate()));
      } else {
        holder.nameOrSize.setVisibility(View.GONE);
        holder.dateView.setText(sharedRightSeparator + activity.getString(R.string.meta_modified)+ " " + formatDate(file.getDate()));
      }
      if (file.getItemType() == GenericItem.ItemType.FILE) {
        holder.rightIcon.setVisibility(View.VISIBLE);
        holder.rightIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.note_icon_drw));
      } else {
        holder.rightIcon.setVisibility(View.GONE); 
      }
      // Both FILE and UNSUPPORTED items are cast to ViewableItem here.
      holder.nameView.setText(((ViewableItem) file).getNameWithoutExtension());
    } else if (file.getItemType() == GenericItem.ItemType.DIRECTORY) {
      
      holder.nameOrSize.setVisibility(View.VISIBLE);
      holder.nameOrSize.setText(file.getTypeName());
      holder.dateView.setVisibility(View.GONE);
      holder.rightIcon.setVisibility(View.GONE);
      holder.nameView.setText(file.getName());
    } else if (file.getItemType() == GenericItem.ItemType.STORAGE_PROVIDER) {
      StorageProvider provider = (StorageProvider) file;
      holder.nameOrSize.setVisibility(View.VISIBLE);
      holder.dateView.setVisibility(View.GONE);
      holder.rightIcon.setVisibility(View.VISIBLE);
      holder.nameView.setText(provider.getName());
      // A registered provider shows its account name and the delete icon. Otherwise the row shows
      // the not-configured text and the settings icon.
      if (provider.isRegistered()) {
        holder.nameOrSize.setText(provider.getAccountName());
        holder.rightIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.deleteaccount_icon_drw));
      } else {
        holder.nameOrSize.setText(activity.getString(R.string.provider_not_configured));
        holder.rightIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.settings_btn_drw));
      }
    }
    return convertView;
  }

  /**
   * Any exception from the formatter leaves the empty string as the result.
   */
  private String formatDate(long timeInMs) {
    String dateString = "";
    try {
      dateString = timeFormat.format(new Date(timeInMs));
    } catch (Exception e) {
      // an unformattable date is shown as empty
    }

    return dateString;
  }

  /**
   * Highlights lastSelectedRow, so selectedPos and lastSelectedRow must be set before it is
   * called.
   */
  private void setItemSelected() {
    if (selectedPos != -1) {
      styleRow(lastSelectedRow, true);
    }
  }

  /**
   * Also called on every row click. It does nothing when selectedPos is already -1.
   */
  public void setItemDeselected() {
    if (selectedPos != -1) {
      styleRow(lastSelectedRow, false);
      selectedPos = -1;
    }
  }

  /**
   * A selected row gets a black background and hides its separator; a deselected one is
   * transparent with its separator shown.
   */
  private void styleRow(View row, boolean selected) {
    // The row must have been inflated by getView so that its tag is a ViewHolder.
    ViewHolder holder = (ViewHolder) row.getTag();
    holder.nameView.setSelected(selected);
    holder.separator.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
    row.setBackgroundColor(selected
        ? activity.getResources().getColor(android.R.color.black) : Color.TRANSPARENT);
  }
  

  /**
   * Per-row cache of child views, stored as the row's tag. position is rewritten on every bind.
   */
  class ViewHolder {
    NetworkImageView iconView;
    TextView nameView;
    TextView nameOrSize;
    TextView dateView;
    ImageView rightIcon;
    ImageView sharedImg;
    View separator;
    int position;
  }
}
