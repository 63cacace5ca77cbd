/*
 * Builds the starting lists of context menu actions for files, folders, filespaces, notes and
 * empty space. Fixed base lists are built once in static initializers. Each public method returns
 * a new mutable ArrayList copy, trimmed by item type, share ownership, copy permission, clipboard
 * contents or the current directory. The copies matter because
 * ContextMenuFactory.filterRequestedActions removes entries from the collection it is given, which
 * would otherwise alter the shared static lists.
 */
package com.syvovik.client.presentation.contextualmenu;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.webclient.model.dto.PermissionsDto;
import com.syvovik.client.presentation.cache.GlobalContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContextMenuItemsFactory {

    /**
     * Nine actions in this order; every base list below is copied from it, and ArrayList copies
     * keep this order.
     */
    private static final ContextualMenuItemsListener.ContextualMenuItem[] ALL_ITEMS =
            {ContextualMenuItemsListener.ContextualMenuItem.CUT,
             ContextualMenuItemsListener.ContextualMenuItem.COPY,
             ContextualMenuItemsListener.ContextualMenuItem.SHARE,
             ContextualMenuItemsListener.ContextualMenuItem.REMOVE_EDITOR,
             ContextualMenuItemsListener.ContextualMenuItem.LEAVE,
             ContextualMenuItemsListener.ContextualMenuItem.PASTE,
             ContextualMenuItemsListener.ContextualMenuItem.ADD_DIR,
             ContextualMenuItemsListener.ContextualMenuItem.EDIT,
             ContextualMenuItemsListener.ContextualMenuItem.DELETE
            };


    /**
     * As a basis all possible options are defined; restricted ones are removed afterwards.
     */
    private static final List<ContextualMenuItemsListener.ContextualMenuItem> UNSUPPORTED_FILE_CTX_ACTIONS =
            new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>(Arrays.asList(ALL_ITEMS));

    private static final List<ContextualMenuItemsListener.ContextualMenuItem> NO_ITEM_ACTION = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>();
    private static final List<ContextualMenuItemsListener.ContextualMenuItem> FILE_CTX_ACTIONS;
    private static final List<ContextualMenuItemsListener.ContextualMenuItem> FOLDER_CTX_ACTIONS;
    private static final List<ContextualMenuItemsListener.ContextualMenuItem> FILESPACE_CTX_ACTIONS;

    static {
        NO_ITEM_ACTION.add(ContextualMenuItemsListener.ContextualMenuItem.ADD_DIR);

        // Both copies are taken from the full nine-item list before anything is removed.
        FILE_CTX_ACTIONS = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>(UNSUPPORTED_FILE_CTX_ACTIONS);
        FOLDER_CTX_ACTIONS = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>(UNSUPPORTED_FILE_CTX_ACTIONS);
        FILESPACE_CTX_ACTIONS = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>();

        // After these removals folders keep only CUT, COPY, EDIT and DELETE.
        FOLDER_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.SHARE);
        FOLDER_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.LEAVE);
        FOLDER_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.REMOVE_EDITOR);
        FOLDER_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.DUPLICATE);
        FOLDER_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.ADD_DIR);
        FOLDER_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.PASTE);

        // Unsupported items, and files just below, end with seven actions: CUT, COPY, SHARE,
        // REMOVE_EDITOR, LEAVE, EDIT and DELETE.
        UNSUPPORTED_FILE_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.ADD_DIR);
        UNSUPPORTED_FILE_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.PASTE);

        FILE_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.ADD_DIR);
        FILE_CTX_ACTIONS.remove(ContextualMenuItemsListener.ContextualMenuItem.PASTE);


        // Filespaces start from EDIT, SHARE, REMOVE_EDITOR and LEAVE, in that order.
        FILESPACE_CTX_ACTIONS.add(ContextualMenuItemsListener.ContextualMenuItem.EDIT);
        FILESPACE_CTX_ACTIONS.add(ContextualMenuItemsListener.ContextualMenuItem.SHARE);
        FILESPACE_CTX_ACTIONS.add(ContextualMenuItemsListener.ContextualMenuItem.REMOVE_EDITOR);
        FILESPACE_CTX_ACTIONS.add(ContextualMenuItemsListener.ContextualMenuItem.LEAVE);
    }

    /**
     * Notes offer EDIT and DELETE; ContextMenuFactory later drops EDIT for notes whose creator is
     * neither "you" nor the signed-in username.
     */
    private static final List<ContextualMenuItemsListener.ContextualMenuItem> NOTE_ACTIONS = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>();
    static {
        NOTE_ACTIONS.add(ContextualMenuItemsListener.ContextualMenuItem.EDIT);
        NOTE_ACTIONS.add(ContextualMenuItemsListener.ContextualMenuItem.DELETE);
    }

    /**
     * Actions for empty space start from ADD_DIR, append PASTE when the clipboard holds an item,
     * and drop ADD_DIR inside a virtual directory. Example: a clipboard item inside a virtual
     * directory gives [PASTE]; an empty clipboard there gives an empty list.
     */
    public static ArrayList<ContextualMenuItemsListener.ContextualMenuItem> getNoItemCtxActions() {
        ArrayList<ContextualMenuItemsListener.ContextualMenuItem> options = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>(NO_ITEM_ACTION);
        if (GlobalContext.getInstance().getClipboardItem() != null) {
            options.add(ContextualMenuItemsListener.ContextualMenuItem.PASTE);
        }
        // A null current directory keeps ADD_DIR.
        final GenericItem item = SyvoVikLogic.getInstance().getNavigationHistory().getCurrentDirectory();
        if (item != null && item.getItemType() == GenericItem.ItemType.VIRTUAL) {
            options.remove(ContextualMenuItemsListener.ContextualMenuItem.ADD_DIR);
        }
        return options;
    }

    /**
     * The file must be non-null, and a shared file must have non-null share info.
     */
    public static ArrayList<ContextualMenuItemsListener.ContextualMenuItem> getFilespaceCtxActions(final ViewableItem file) {
        final ArrayList<ContextualMenuItemsListener.ContextualMenuItem> options = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>(FILESPACE_CTX_ACTIONS);
        // Unshared items keep all four actions. Shared ones lose EDIT, then keep LEAVE if not
        // owned or REMOVE_EDITOR if owned; for example, shared and not owned gives [SHARE, LEAVE].
        if (file.isShared()) {
            options.remove(ContextualMenuItemsListener.ContextualMenuItem.EDIT);
            if (!file.getShareInfo().owned) {
                options.remove(ContextualMenuItemsListener.ContextualMenuItem.REMOVE_EDITOR);
            } else {
                options.remove(ContextualMenuItemsListener.ContextualMenuItem.LEAVE);
            }
        }
        return options;
    }

    /**
     * Returns a fresh copy on each call, so in-place filtering never reaches NOTE_ACTIONS.
     */
    public static ArrayList<ContextualMenuItemsListener.ContextualMenuItem> getNoteCtxActions() {
        return new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>(NOTE_ACTIONS);
    }


    /**
     * selectedItem must be non-null, because its type is read first. STORAGE_PROVIDER items return
     * null instead of a list, and any type without a case throws IllegalArgumentException.
     */
    public static ArrayList<ContextualMenuItemsListener.ContextualMenuItem> createFileActions(GenericItem selectedItem) {
        ArrayList<ContextualMenuItemsListener.ContextualMenuItem> options = null;

        switch (selectedItem.getItemType()) {
            case FILE:
                options = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>(FILE_CTX_ACTIONS);
                // Every FILE-typed item is expected to be a File instance; any other object makes
                // this cast throw ClassCastException.
                final File file = (File) selectedItem;
                if (file.isShared()) {
                    // Same ownership rule as for filespaces, but EDIT stays: an owned shared file
                    // keeps REMOVE_EDITOR and loses LEAVE.
                    if (!file.getShareInfo().owned) {
                        options.remove(ContextualMenuItemsListener.ContextualMenuItem.REMOVE_EDITOR);
                    } else {
                        options.remove(ContextualMenuItemsListener.ContextualMenuItem.LEAVE);
                    }
                }
                break;
            case DIRECTORY:
                // Starts from CUT, COPY, EDIT and DELETE.
                options = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>(FOLDER_CTX_ACTIONS);
                // Remove copy action when copying is not permitted.
                final PermissionsDto perms = selectedItem.getPermissions();
                if (!perms.canCopy()) {
                    options.remove(ContextualMenuItemsListener.ContextualMenuItem.COPY);
                }

                // Offer paste only when the clipboard holds an item.
                if (GlobalContext.getInstance().getClipboardItem() != null) {
                    if (!options.contains(ContextualMenuItemsListener.ContextualMenuItem.PASTE)) {
                        // PASTE is appended last, so with a clipboard item and copying allowed the
                        // result is [CUT, COPY, EDIT, DELETE, PASTE].
                        options.add(ContextualMenuItemsListener.ContextualMenuItem.PASTE);
                    }
                } else {
                    options.remove(ContextualMenuItemsListener.ContextualMenuItem.PASTE);
                }

                if (selectedItem.getItemType() == GenericItem.ItemType.VIRTUAL) {
                    options.remove(ContextualMenuItemsListener.ContextualMenuItem.ADD_DIR);
                }

                break;
            case UNSUPPORTED:
                // Same seven actions as a file, with no share or ownership trimming.
                options = new ArrayList<ContextualMenuItemsListener.ContextualMenuItem>(UNSUPPORTED_FILE_CTX_ACTIONS);
                break;
            case STORAGE_PROVIDER:
                break;
            default:
                throw new IllegalArgumentException("Item type is not available here.");
        }
        return options;
    }
}
