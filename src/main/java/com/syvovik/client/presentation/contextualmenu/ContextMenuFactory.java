package com.syvovik.client.presentation.contextualmenu;

import android.app.Activity;
import android.view.ViewGroup;

import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.webclient.model.dto.NotesListDto;
import com.syvovik.client.business.webclient.model.dto.PermissionsDto;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.util.Collection;
import java.util.Collections;

/**
 * Base contextual menu factory which aggregates logic on the view side realized by {@link ContextualMenuComponent}.
 *
 * @param <A> Activity generic type of which requires contextual menu creation.
 */
@SuppressWarnings("unchecked")
public abstract class ContextMenuFactory<A extends Activity> {

    /**
     * Removes requested actions which are not allowed for the given item. The passed collection is
     * modified in place, so it must support removal.
     *
     * @param requestedActions Requested actions which can be do with given object.
     * @param item             Item which specifies allowed actions.
     * @param <T>              Type of specified item.
     * @return Collection of filtered requested actions.
     */
    protected static <T> Collection<ContextualMenuItemsListener.ContextualMenuItem> filterRequestedActions(Collection<ContextualMenuItemsListener.ContextualMenuItem> requestedActions, T item) {

        // A null request stays null. Callers pass it through rather than getting an empty list.
        if (requestedActions == null) {
            return null;
        }

        // A null item, or one that is neither a ViewableItem nor a note, skips all permission
        // filtering. Every requested action is kept.
        if (item != null) {
            if (item instanceof ViewableItem) {
                return filterFileItem(requestedActions, (ViewableItem) item);
            } else if (item instanceof NotesListDto.NoteDto) {
                return filterFilespaceNote(requestedActions, (NotesListDto.NoteDto) item);
            }
        }
        // The result is a read-only view over the caller's collection, not a copy. Later changes
        // to that collection still show through it.
        return Collections.unmodifiableCollection(requestedActions);
    }

    /**
     * @param requestedActions Requested actions which can be done with given note.
     * @param item             Concrete note; editing is kept only for notes created by the current user.
     * @return Collection of filtered requested actions.
     */
    private static Collection<ContextualMenuItemsListener.ContextualMenuItem> filterFilespaceNote(Collection<ContextualMenuItemsListener.ContextualMenuItem> requestedActions,
                                                                                                  NotesListDto.NoteDto item) {

        // Editing is kept only when the creator is "you" or equals the configured username,
        // ignoring case in both checks. Every other creator loses EDIT.
        if (!item.getEventCreator().equalsIgnoreCase("you")
                                       && !item.getEventCreator().
                                                                         equalsIgnoreCase(
                                                                                 SyvoVikApplication.getInstance().getConfiguration().getCredentials().getUsername
                                                                                 ())) {
            // Collection.remove drops a single occurrence. A request that lists EDIT twice still
            // keeps one EDIT.
            requestedActions.remove(ContextualMenuItemsListener.ContextualMenuItem.EDIT);
        }

        return Collections.unmodifiableCollection(requestedActions);
    }

    /**
     * @param requestedActions Requested actions which can be done with given file item.
     * @param item             Concrete file item which specifies allowed actions.
     * @return Collection of filtered requested actions.
     */
    private static Collection<ContextualMenuItemsListener.ContextualMenuItem> filterFileItem(Collection<ContextualMenuItemsListener.ContextualMenuItem> requestedActions,
                                                                                             ViewableItem item) {
        // The item must carry permissions; every check below reads them without a null test.
        final PermissionsDto perms = item.getPermissions();


        // One permission governs both leaving a share and removing an editor, so both actions go
        // together.
        if (!perms.canUnshareFile()) {
            requestedActions.remove(ContextualMenuItemsListener.ContextualMenuItem.LEAVE);
            requestedActions.remove(ContextualMenuItemsListener.ContextualMenuItem.REMOVE_EDITOR);

        }

        // Sharing survives if either direct sharing or emailing a link is allowed. It is removed
        // only when both are denied.
        if (!perms.canShareFile() && !perms.canEmailLink()) {
            requestedActions.remove(ContextualMenuItemsListener.ContextualMenuItem.SHARE);
        }

        if (!perms.canDelete()) {
            requestedActions.remove(ContextualMenuItemsListener.ContextualMenuItem.DELETE);
        }

        // EDIT is tied to the rename permission here, not to content editing.
        if (!perms.canRename()) {
            requestedActions.remove(ContextualMenuItemsListener.ContextualMenuItem.EDIT);
        }

        // Unlike the other checks, this one reads a field instead of calling a method.
        if (!perms.duplicate) {
            requestedActions.remove(ContextualMenuItemsListener.ContextualMenuItem.DUPLICATE);
        }

        // CUT is governed by the move permission, since cutting and pasting moves the item.
        if (!perms.canMove()) {
            requestedActions.remove(ContextualMenuItemsListener.ContextualMenuItem.CUT);
        }

        if (!perms.canCopy()) {
            requestedActions.remove(ContextualMenuItemsListener.ContextualMenuItem.COPY);
        }

        return Collections.unmodifiableCollection(requestedActions);
    }

    /**
     * Creates concrete instance of this menu component in case that contextual anchors itself.
     *
     * @param availableOperations Regards to a list of possible available operations/items that this contextual
     *                            menu should contain.
     * @param anchorItem          Anchor item which is used to inflate the contextual menu and used to return.
     * @param activity            Activity from which is requested using of this menu.
     * @param menuListener        Listener of the menu itself.
     * @param <T>                 Regards of anchor item type.
     * @return The instance of {@link ContextualMenu}. It can be of several types according specific
     * implementations.
     */
    abstract protected <T> ContextualMenu createContextMenu(Collection<ContextualMenuItemsListener.ContextualMenuItem> availableOperations, T anchorItem,
                                                            A activity, ContextualMenuListener<T> menuListener);

    /**
     * Creates concrete instance of this menu component in case that contextual menu is inflated explicitly
     * inside the UI and not relative as anchor.
     *
     * @param availableOperations Regards to a list of possible available operations/items that this contextual
     *                            menu should contain.
     * @param anchorItem          Anchor item which is used to inflate the contextual menu and used to return.
     * @param contextMenuHolder   Holder in which is contextual menu included.
     * @param activity            Activity from which is requested using of this menu.
     * @param menuListener        Listener of the menu itself.
     * @param <T>                 Regards of anchor item type.
     * @return The instance of {@link ContextualMenu}. It can be of several types according specific
     * implementations.
     */
    abstract protected <T> ContextualMenu createContextMenuWithGivenView(Collection<ContextualMenuItemsListener.ContextualMenuItem> availableOperations, T anchorItem,
                                                                         ViewGroup contextMenuHolder, A activity,
                                                                         ContextualMenuItemsListener<T> menuListener);
}
