package com.syvovik.client.presentation.contextualmenu;

import com.syvovik.client.R;

/**
 * A listener of clicks over the items of the contextual menu. It is itself
 * extending the data model listener interface.
 */
public interface ContextualMenuItemsListener<T> extends DataModelListener {

    /**
     * Each entry pairs a view id in the menu layout with a label string. initViews looks the view
     * up by id, so every id must exist there. LEAVE and REMOVE_EDITOR share one label.
     */
    enum ContextualMenuItem {
        CUT(R.id.cut_item, R.string.cut),
        COPY(R.id.copy_item, R.string.copy),
        PASTE(R.id.paste_item, R.string.paste),
        EDIT(R.id.edit_item, R.string.rename),
        DELETE(R.id.delete_item, R.string.delete),
        ADD_DIR(R.id.add_folder, R.string.new_folder),
        SHARE(R.id.share_item, R.string.share),
        LEAVE(R.id.leave_item, R.string.unshare),
        REMOVE_EDITOR(R.id.remove_item, R.string.unshare),
        DUPLICATE(R.id.duplicate_item, R.string.duplicate);

        public final int id;
        public final int nameId;

        private ContextualMenuItem(int id, int nameId) {
            this.id = id;
            this.nameId = nameId;
        }

        /**
         * Prints the raw resource ints, not the constant name.
         */
        @Override
        public String toString() {
            return "ContextualMenuItem{" +
                    "id=" + id +
                    ", nameId=" + nameId +
                    '}';
        }

    }

    /**
     * Implement this method in the component that has to execute the business
     * actions requested
     *
     * @param menuItem
     *            - the callback sent for the item of the contextual menu
     *            clicked
     * @param modelItem
     *            - the instance of the model item for which the click event was
     *            triggered
     */
    void onMenuItemSelected(ContextualMenuItem menuItem, T modelItem);

}
