/*
 * Fills the file-space header with a file's name, size, modified date, icon and, for shared files,
 * owner and sharee details. It also runs the drawer that expands or collapses the extra-info
 * panel. `buildLayout` binds the views and listeners, then calls `refresh`. `onFileChanged` only
 * replaces the item, so `refresh` must follow to redraw. Each refresh builds a new
 * `ShareFileListener` with this header as its data-model listener. Updates from it pass through
 * `onModelUpdated` to the listener given in the constructor.
 */
package com.syvovik.client.presentation.filespace.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.webclient.model.dto.ShareInfoDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuItemsListener;
import com.syvovik.client.presentation.contextualmenu.DataModelListener;
import com.syvovik.client.presentation.contextualmenu.ShareFileListener;
import com.syvovik.client.presentation.filespace.FilespaceHeaderListener;
import com.syvovik.client.presentation.home.components.HomeHeaderComponent;
import com.syvovik.client.presentation.navigation.HeightEvaluator;
import com.syvovik.client.presentation.util.SyvoVikTime;
import com.syvovik.client.presentation.widget.NetworkImageView;

import java.util.Date;
import java.util.List;

public class FileSpaceHeader extends HomeHeaderComponent implements DataModelListener {

    private final static Logger LOGGER = Logger.getInstance(FileSpaceHeader.class);

    private static final int ANIM_DURATION = 300;

    private final SyvoVikTime timeFormat = new SyvoVikTime();

    private ViewableItem item;
    private NetworkImageView icon;
    private TextView fileName;
    private TextView fileSize;
    private TextView fileDateModified;
    private TextView ownerMeta;
    private TextView ownerMetaPerson;
    private View shareesMeta;
    private View extraInfo;
    private View unshareIcon;
    private ListView shareesListView;
    private ToggleButton toggleDrawerBtn;
    private FilespaceHeaderListener headerListener;
    private ShareFileListener shareFileListener;
    private View dudesIcon;

    private DataModelListener dataModelListener;

    public FileSpaceHeader(DataModelListener dataModelListener) {
        this.dataModelListener = dataModelListener;
    }

    public void buildLayout(final BaseActivity activity, final ViewableItem crtItem,
                            final ViewGroup container, FilespaceHeaderListener filespaceHeaderListener) {
        LOGGER.d("buildLayout()");
        headerListener = filespaceHeaderListener;
        icon = ((NetworkImageView) (container.findViewById(R.id.fileIcon)));
        fileName = ((TextView) (container.findViewById(R.id.fileName)));
        fileSize = ((TextView) (container.findViewById(R.id.meta1Size)));
        fileDateModified = ((TextView) (container.findViewById(R.id.meta2ModifyDt)));
        ownerMeta = ((TextView) (container.findViewById(R.id.metaOwner)));
        ownerMetaPerson = ((TextView) (container.findViewById(R.id.metaOwnerPerson)));
        shareesMeta = container.findViewById(R.id.shareesMeta);
        extraInfo = container.findViewById(R.id.extraInfo);
        unshareIcon = container.findViewById(R.id.unshareIcon);
        shareesListView = ((ListView) (shareesMeta.findViewById(R.id.shareesList)));
        toggleDrawerBtn = ((ToggleButton) (container.findViewById(R.id.toggleDrawerBtn)));
        dudesIcon = container.findViewById(R.id.dudesIcon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.get().add("Trigger", Tracker.ExitFilespace.TaponFileIcon.name());
                Tracker.get().logEventWithParams("FileSpace.CloseFilespace");
                // Tapping the file icon logs the exit trigger, then asks the header listener to
                // hide the file space.
                headerListener.onHideFilespace();
            }
        });

        toggleDrawerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The open panel fills what is left of the content area after the header and note
                // bar. For example, with 1800 px of content, a 300 px header and a 200 px note
                // bar, it expands to 1300. The height is measured on each click, so it follows
                // layout changes.
                int heightToExpand = activity.findViewById(android.R.id.content).getHeight()
                        - activity.findViewById(R.id.header).getHeight() - activity.findViewById(R.id.add_note).getHeight();


                AnimatorSet set = new AnimatorSet();

                // `ToggleButton` flips its checked state before calling this listener, so checked
                // means the drawer is opening.
                if (toggleDrawerBtn.isChecked()) {
                    headerListener.onDrawerShown();
                    extraInfo.setVisibility(View.VISIBLE);

                    // When opening, the panel is made visible, then grows in height, and only
                    // afterwards fades in.
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(extraInfo, View.ALPHA, 1f);
                    ValueAnimator heightAnimator = ValueAnimator.ofObject(new HeightEvaluator(extraInfo), 0, heightToExpand);
                    set.play(heightAnimator).before(alphaAnimator);
                } else {

                    // When closing, the order is reversed: the panel fades out, then shrinks, and
                    // is set to GONE once the whole set ends.
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(extraInfo, View.ALPHA, 0f);
                    ValueAnimator heightAnimator = ValueAnimator.ofObject(new HeightEvaluator(extraInfo), heightToExpand, 0);
                    set.play(alphaAnimator).before(heightAnimator);
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            extraInfo.setVisibility(View.GONE);
                        }
                    });
                }

                // `AnimatorSet.setDuration` applies to each child. Because the two animations run
                // in sequence, a full toggle takes 600 ms.
                set.setDuration(ANIM_DURATION);
                set.start();

                Tracker.get().logEventWithParams("FileSpace.Contextualmenu.Drawer");

            }
        });

        item = crtItem;
        refresh(activity);

    }

    public void onActivityPaused() {

    }

    public void onFileChanged(final ViewableItem newFile) {
        LOGGER.d("onFileChanged()");
        item = newFile;
    }

    public void refresh(final BaseActivity activity) {
        LOGGER.d("refresh()");

        // An open drawer is collapsed first, so a refreshed item never starts with the previous
        // sharee panel expanded.
        hideShareesMetadata();
        fileName.setText(item.getNameWithoutExtension());
        // A fresh listener is bound to the current item on every refresh. This keeps the unshare
        // action pointed at the file now shown.
        shareFileListener = new ShareFileListener(item, activity, this);
        unshareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFileListener.onClick(ShareFileListener.ShareClickAction.UNSHARE);
                Tracker.get().logEventWithParams("FileSpace.UnshareDialog");
            }
        });

        if (item.isShared()) {
            dudesIcon.setVisibility(View.VISIBLE);
            ownerMeta.setVisibility(View.VISIBLE);
            ownerMetaPerson.setVisibility(View.VISIBLE);
            shareesMeta.setVisibility(View.VISIBLE);
            ownerMeta.setText(activity.getString(R.string.owner, " "));
            ownerMetaPerson.setText(item.getShareInfo().owner.userDisplayName);
            shareesListView.setAdapter(new ShareeAdapter(item.getShareInfo().sharedWith, activity));
            toggleDrawerBtn.setVisibility(View.VISIBLE);

        } else {
            toggleDrawerBtn.setVisibility(View.GONE);
            shareesMeta.setVisibility(View.GONE);
            dudesIcon.setVisibility(View.GONE);
            ownerMeta.setVisibility(View.GONE);
            ownerMetaPerson.setVisibility(View.GONE);
        }
        // Whenever a size is shown, `sizeDivider` becomes " | ". It is then prefixed to the date,
        // and also to the size for shared files, which follow the owner text. A zero size leaves
        // the size empty and the date without a divider.
        String sizeDivider = "";
        if (item.getSizeInBytes().longValue() > 0) {
            sizeDivider = " | ";
            if (item.isShared()) {
                fileSize.setText(sizeDivider + activity.getString(R.string.meta_size) + " " + item.getFormattedSize());
            } else {
                fileSize.setText(activity.getString(R.string.meta_size) + " " + item.getFormattedSize());
            }
        } else {
            fileSize.setText("");
        }

        if (item.getDate() > 0) {
            fileDateModified.setVisibility(View.VISIBLE);
            fileDateModified.setText(sizeDivider + activity.getString(R.string.meta_modified) + " " + formatDate());
        } else {
            fileDateModified.setVisibility(View.GONE);
        }
        icon.setNetworkBitmap(item.getIconName());
    }

    public void hideShareesMetadata() {
        LOGGER.d("hideShareesMetadata()");
        // The drawer is closed by simulating a click, which runs the same collapse animation and
        // logging as a user tap.
        if (toggleDrawerBtn.getVisibility() == View.VISIBLE && toggleDrawerBtn.isChecked()) {
            toggleDrawerBtn.performClick();
        }
    }

    /**
     * Any exception from formatting yields an empty string instead of failing the refresh.
     */
    private String formatDate() {
        String dateString = "";
        try {
            dateString = timeFormat.format(new Date(item.getDate()));
        } catch (Exception ignored) {
        }

        return dateString;
    }

    /**
     * Caches a row's name view so reused rows skip `findViewById`.
     */
    private static class ViewHolder {
        private TextView shareeName;
    }

    /**
     * Lists the sharees of the current item. A new adapter is set on every refresh of a shared
     * item.
     */
    private class ShareeAdapter extends BaseAdapter {
        private List<ShareInfoDto.ShareeDto> sharees;
        private Activity activity;

        public ShareeAdapter(List<ShareInfoDto.ShareeDto> sharees, Activity activity) {
            this.sharees = sharees;
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return sharees.size();
        }

        @Override
        public Object getItem(int position) {
            return sharees.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ShareInfoDto.ShareeDto sharee = (ShareInfoDto.ShareeDto) getItem(position);
            ViewHolder holder;

            // A new row is inflated and tagged only when no recycled view is offered. After that,
            // every row is read through its tag.
            if (convertView == null) {
                ViewHolder newHolder = new ViewHolder();

                convertView = View.inflate(activity, R.layout.sharee_filespace_row, null);
                newHolder.shareeName = (TextView) convertView.findViewById(R.id.shareeName);

                convertView.setTag(newHolder);
            }
            holder = (ViewHolder) convertView.getTag();
            // A pending share shows the sharee's email instead of a display name.
            holder.shareeName.setText(sharee.sharee.isPendingShare() ? sharee.sharee.userEmail : sharee.sharee.userDisplayName);

            return convertView;

        }

    }

    /**
     * Forwards model changes from the share listener to the owner of this header unchanged.
     */
    @Override
    public void onModelUpdated(ContextualMenuItemsListener.ContextualMenuItem performedAction, GenericItem updatedModel) {
        LOGGER.d("onModelUpdated()");
        dataModelListener.onModelUpdated(performedAction, updatedModel);
    }

}
