/*
 * Lets the user pick sharees from a checkable list and confirm with the positive button; the
 * caller then reads the picks through getSelectedShareesIds. ShareeAdapter keeps a check state for
 * each sharee and reports row clicks through EditorsSelectedListener. The dialog uses those
 * reports to keep the select-all box and the positive button's enabled state and colour in step.
 * Between onStart and onStop a share-info listener is registered that rebuilds the list or
 * dismisses the dialog when the sharees change. onCreateDialog must run first, as it creates the
 * views and the adapter these callbacks use.
 */
package com.syvovik.client.presentation.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.webclient.model.dto.ShareInfoDto;
import com.syvovik.client.notification.EventActionEngine;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.OnShareInfoChangedListener;

import java.util.ArrayList;
import java.util.List;

public class KickShareesDialog extends ButtonDialog {

    /**
     * Argument key for a serializable ArrayList of ShareInfoDto.ShareeDto; it must be present,
     * since convertList iterates the list and a null one throws NullPointerException.
     */
    public static final String SHAREES_LIST = "shareesList";

    private Button posButton;
    private CheckedTextView selectAllCTV;

    private ShareeAdapter shareeAdapter;
    private AlertDialog dialog;

    /**
     * Greys the button out by using a colour resource as well as disabling it.
     */
    private void disablePositiveButton() {
        posButton.setEnabled(false);
        posButton.setTextColor(getResources().getColor(R.color.edit_bar_unselect_color));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Bundle args = getArguments();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.sharees_dialog_lt, null);

        builder.setView(view);
        dialog = builder.create();

        dialog.getWindow().getAttributes().windowAnimations = 2131558406;

        String text = args.getString("posButtonTitle");

        posButton = (Button) view.findViewById(R.id.msg_dialog_pos);


        if(!TextUtils.isEmpty(text)) {
            posButton.setText(text);
        }
        // Starts disabled because every row starts unchecked.
        posButton.setEnabled(false);
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A positive click with nothing checked is ignored even if the button was enabled.
                if (listener != null
                        && !shareeAdapter.getSelectedSharees().isEmpty()) {
                    listener.onPositiveClick(KickShareesDialog.this);
                }
            }
        });

        @SuppressWarnings("unchecked")
        ArrayList<ShareInfoDto.ShareeDto> shareeDtoArrayList =
                (ArrayList<ShareInfoDto.ShareeDto>) args.getSerializable(SHAREES_LIST);

        ListView shareesList = (ListView) view.findViewById(R.id.shareesList);
        // The adapter receives editorsSelectedListener, so row clicks flow back into this dialog's
        // controls.
        shareesList.setAdapter(shareeAdapter =
                new ShareeAdapter(context, shareeDtoArrayList, editorsSelectedListener));

        selectAllCTV = (CheckedTextView)view.findViewById(R.id.sharee_select_all);
        selectAllCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box toggles itself and pushes its state to every row; the positive button
                // follows, so unchecking select-all clears all rows and disables the button.
                selectAllCTV.toggle();
                shareeAdapter.setAllChecked(selectAllCTV.isChecked());
                if (selectAllCTV.isChecked()) {
                    enablePositiveButton();
                } else {
                    disablePositiveButton();
                }
            }
        });

        // Chooses the button background; the red variant sets white text, which
        // enablePositiveButton and disablePositiveButton later replace with their own colours.
        boolean isPosButtonGreen = args.getBoolean("posButtonColorGreen");
        if (isPosButtonGreen) {
            posButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.submit_button_drw));
        } else {
            posButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.delete_account_button_drawable));
            posButton.setTextColor(Color.WHITE);
        }

        Button negButton = (Button) view.findViewById(R.id.msg_dialog_neg);
        negButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onNegativeClick(KickShareesDialog.this);
                    // The cancel event is logged only when a listener is set.
                    Tracker.get()
                            .add("Owner Removed or Editor Left", "Owner removed an editor")
                            .logEventWithParams("FileSpace.UnshareDialog.CancelButton");
                }
            }
        });
        return dialog;
    }

    /**
     * Counterpart of disablePositiveButton; sets black text when the button is enabled.
     */
    private void enablePositiveButton() {
        posButton.setEnabled(true);
        posButton.setTextColor(Color.BLACK);
    }

    private OnShareInfoChangedListener onShareInfoChangedListener = new OnShareInfoChangedListener() {
        @Override
        public void onShareInfoChanged(ViewableItem fileResource) {
            // An empty new sharee list is read as the last editor having left, so the
            // dialog closes instead of redrawing. Otherwise the list is rebuilt from sharedWith,
            // which clears every check mark.
            ShareInfoDto shareInfo = fileResource.getShareInfo();
            List<ShareInfoDto.ShareeDto> sharedWith = shareInfo == null ? null : shareInfo.sharedWith;
            if (sharedWith == null || sharedWith.isEmpty()) {
                LOGGER.d("Dismissing KickShareesDialog because last editor has left.");
                dismiss();
            } else {
                LOGGER.d("Updating sharees list due to sharedFileChanged notification.");
                shareeAdapter.updateList(sharedWith);
            }
        }
    };

    /**
     * Row clicks drive the controls: any check enables the button, unchecking one row clears
     * select-all but keeps the button while others stay checked, and clearing the last check
     * disables it.
     */
    private EditorsSelectedListener editorsSelectedListener = new EditorsSelectedListener() {

        @Override
        public void onEditorSelected() {
            enablePositiveButton();
        }

        @Override
        public void onEditorDeselected() {
            selectAllCTV.setChecked(false);
        }

        @Override
        public void onAllEditorsDeselected() {
            disablePositiveButton();
            selectAllCTV.setChecked(false);
        }

        @Override
        public void onAllEditorsSelected() {
            enablePositiveButton();
            selectAllCTV.setChecked(true);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop before super, so list updates arrive
        // only while the dialog is started.
        EventActionEngine.getInstance()
                .registerSharedInfoChangedListener(onShareInfoChangedListener,
                        EventController.getInstance().getNotificationContext());
    }

    @Override
    public void onStop() {
        EventActionEngine.getInstance()
                .unregisterSharedInfoChangedListener(EventController.getInstance().getNotificationContext());
        super.onStop();
    }

    /**
     * Maps the checked sharees to their shareId values in list order; the result is empty when
     * nothing is checked.
     */
    public List<String> getSelectedShareesIds() {
        List<ShareInfoDto.ShareeDto> sharees = shareeAdapter.getSelectedSharees();
        List<String> shareesIds = new ArrayList<>(sharees.size());
        for (ShareInfoDto.ShareeDto sharee : sharees) {
            shareesIds.add(sharee.shareId);
        }
        return shareesIds;
    }

    private interface EditorsSelectedListener {
        void onEditorSelected();
        void onEditorDeselected();
        void onAllEditorsDeselected();
        void onAllEditorsSelected();
    }

    /**
     * Pairs a sharee with its check state, which starts false.
     */
    private static class ShareeViewModel {
        private ShareInfoDto.ShareeDto shareeDto;
        private boolean isChecked;
    }

    /**
     * currentPosition is rewritten on every getView call, because a recycled row view can show a
     * different sharee.
     */
    private static class ViewHolder {
        private CheckedTextView shareeEmail;
        private int currentPosition;
    }

    /**
     * Owns the check state for each sharee; getView renders from it and row clicks write back to
     * it.
     */
    private static class ShareeAdapter extends BaseAdapter {
        private Activity context;
        private List<ShareeViewModel> sharees;
        private EditorsSelectedListener editorSelectedListener;

        public ShareeAdapter(Activity context,
                             List<ShareInfoDto.ShareeDto> shareeList,
                             EditorsSelectedListener editorSelectedListener) {
            this.context = context;
            this.sharees = convertList(shareeList);
            this.editorSelectedListener = editorSelectedListener;
        }

        @Override
        public int getCount() {
            return sharees.size();
        }

        @Override
        public Object getItem(int index) {
            return sharees.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * Sets every row to one state and redraws, without calling editorSelectedListener.
         */
        private void setAllChecked(boolean isChecked) {
            for (ShareeViewModel shareeViewModel : sharees) {
                shareeViewModel.isChecked = isChecked;
            }
            notifyDataSetChanged();
       }

        @Override
        public View getView(int index, View convertView, ViewGroup view) {
            ShareeViewModel sharee = sharees.get(index);


            if (convertView == null) {
                ViewHolder newHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.sharee_dialog_row, null);
                newHolder.shareeEmail = (CheckedTextView)convertView.findViewById(R.id.shareeEmail);

                // The listener is attached only when a row is inflated. It reads the holder from
                // the view tag, so a recycled row updates the sharee it currently shows, not the
                // one it was created for.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewHolder viewHolder = (ViewHolder) view.getTag();
                        viewHolder.shareeEmail.toggle();

                        ShareeViewModel shareeViewModel = sharees.get(viewHolder.currentPosition);
                        shareeViewModel.isChecked = viewHolder.shareeEmail.isChecked();

                        if (shareeViewModel.isChecked) {
                            if (areAllItemsSelected()) {
                                editorSelectedListener.onAllEditorsSelected();
                            } else {
                                editorSelectedListener.onEditorSelected();
                            }
                        } else {
                            if (areAllItemsDeselected()) {
                                editorSelectedListener.onAllEditorsDeselected();
                            } else {
                                editorSelectedListener.onEditorDeselected();
                            }
                        }
                    }
                });
                convertView.setTag(newHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Pending shares show the email address; other shares show the display name.
            holder.shareeEmail.setText(sharee.shareeDto.sharee.isPendingShare() ?
                    sharee.shareeDto.sharee.userEmail :
                    sharee.shareeDto.sharee.userDisplayName);
            holder.currentPosition = index;

            // The check mark is set from the model, because a recycled view may still show the
            // previous sharee's state.
            holder.shareeEmail.setChecked(sharee.isChecked);
            return convertView;
        }

        /**
         * Returns true for an empty list, as areAllItemsDeselected also does.
         */
        private boolean areAllItemsSelected() {
            for (ShareeViewModel shareeViewModel : sharees) {
                if (!shareeViewModel.isChecked) {
                    return false;
                }
            }
            return true;
        }

        private boolean areAllItemsDeselected() {
            for (ShareeViewModel shareeViewModel : sharees) {
                if (shareeViewModel.isChecked) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Refills the same list instance; convertList creates every row unchecked.
         */
        public void updateList(List<ShareInfoDto.ShareeDto> shareeDtoList) {
            sharees.clear();
            sharees.addAll(convertList(shareeDtoList));
            notifyDataSetChanged();
        }

        /**
         * Wraps each DTO in a new unchecked model in the same order; a null list throws
         * NullPointerException.
         */
        private List<ShareeViewModel> convertList(List<ShareInfoDto.ShareeDto> shareeDtoList) {
            List<ShareeViewModel> shareeViewModelList = new ArrayList<>();

            for (ShareInfoDto.ShareeDto shareeDto : shareeDtoList) {
                ShareeViewModel shareeViewModel = new ShareeViewModel();
                shareeViewModel.shareeDto = shareeDto;
                shareeViewModelList.add(shareeViewModel);
            }
            return shareeViewModelList;
        }

        public List<ShareInfoDto.ShareeDto> getSelectedSharees() {
            List<ShareInfoDto.ShareeDto> shareeDtos = new ArrayList<>();

            for (ShareeViewModel shareeViewModel : sharees) {
                if (shareeViewModel.isChecked) {
                    shareeDtos.add(shareeViewModel.shareeDto);
                }
            }

            return shareeDtos;
        }
    }
}
