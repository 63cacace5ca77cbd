/*
 * Builds a strip of file-action icons for one model item and shows it in one of two ways: a height
 * animation under an anchor view, or a slide-in from the bottom. It hides with the matching
 * reverse animation and forwards icon taps to a listener as ContextualMenuItem values. Each
 * constructor loads both slide animations and calls initViews, which wires one shared click
 * listener and shows only the requested icons. show records the chosen MenuPosition in the
 * container's tag, and hide reads that tag back, so a hide depends on an earlier show. After the
 * hide animation ends, the container is detached from its parent and the view-animation listeners
 * are cleared, so showAnchorMenu can add it again.
 */
package com.syvovik.client.presentation.contextualmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuItemsListener.ContextualMenuItem;
import com.syvovik.client.presentation.contextualmenu.ShareFileListener.ShareClickAction;
import com.syvovik.client.presentation.navigation.HeightEvaluator;
import com.syvovik.client.presentation.util.DisplayUtil;

import java.util.Collection;

/**
 * T is the model type handed back in every onMenuItemSelected call; share, leave and remove taps
 * cast it to ViewableItem.
 */
public class ContextualMenuComponent<T> implements AnchorContextualMenu {
	private static final Logger LOGGER = Logger.getInstance(ContextualMenuComponent.class);

	/**
	 * Stored as the container's tag by show so that hide can pick the reverse animation.
	 */
	private enum MenuPosition {
		ANCHORED,
		BOTTOM
	}

	/**
	 * Full open height in dp; both animator sets convert it with DisplayUtil.fromDpToPx and
	 * animate between 0 and that value.
	 */
	public static final int HEIGHT = 60;

	// Milliseconds to animate the menu up and down.
	private static final int ANIM_DURATION = 300;
	/**
	 * Declared with the narrower type so both constructors can store their listener; it is cast to
	 * ContextualMenuListener only where supportsMenuVisibilityCallbacks is true.
	 */
	private final ContextualMenuItemsListener<T> menuListener;
	private Animation fromBottomAnim;
	private Animation toBottomAnim;
	/**
	 * Replaced on each show call, and used for drawables here and by ShareFileListener on taps.
	 */
	private BaseActivity currentActivity;
	private View contextMenuContainer;
	/**
	 * Handle kept only for implicit enabling/disabling of PASTE item after
	 * CUT/COPY actions
	 */
	private ImageView pasteItemImg;
    /**
     * Model for which the contextual menu was created
     */
    private T modelItem;

	// whether the menu listener gets onMenuShown/onMenuHidden callbacks
	private boolean supportsMenuVisibilityCallbacks = true;

	/**
	 * Built lazily on first use and reused for every later show or hide, so its listener and
	 * height range are fixed at creation.
	 */
	private AnimatorSet showAnimatorSet;
	private AnimatorSet hideAnimatorSet;

	/**
	 * Uses a view already placed elsewhere instead of inflating one; the holder must contain
	 * R.id.contextualItems and R.id.contextArrow, or initViews fails on a null view.
	 */
	ContextualMenuComponent (T selectedItem, Collection<ContextualMenuItemsListener.ContextualMenuItem> requestedActions, View contextualMenuHolder, BaseActivity act, final ContextualMenuItemsListener<T> menuListener) {
		this.menuListener = menuListener;
		fromBottomAnim = AnimationUtils.loadAnimation(act, R.anim.view_from_bottom);
		toBottomAnim = AnimationUtils.loadAnimation(act, R.anim.view_to_bottom);
		currentActivity = act;
		if (contextualMenuHolder == null)
			throw new IllegalArgumentException("The view holder must not be null.");
		contextMenuContainer = contextualMenuHolder;
		// The false flag set next also stops taps from hiding this menu and keeps the listener
		// from being cast to ContextualMenuListener, a type this constructor does not require.
		modelItem = selectedItem;

        // a menu in an existing holder sends no menu visibility callbacks
        supportsMenuVisibilityCallbacks = false;
		View contextualMenuItems = contextMenuContainer.findViewById(R.id.contextualItems);
		initViews(contextualMenuItems, requestedActions);
	}

	/**
	 * Creates a contextual menu in its own inflated layout which displays
	 * only the requested contextual items.
	 */
	ContextualMenuComponent (T selectedItem, Collection<ContextualMenuItemsListener.ContextualMenuItem> requestedActions, BaseActivity act, final ContextualMenuListener<T> menuListener) {
		this.menuListener = menuListener;
		fromBottomAnim = AnimationUtils.loadAnimation(act, R.anim.view_from_bottom);
		toBottomAnim = AnimationUtils.loadAnimation(act, R.anim.view_to_bottom);
		currentActivity = act;
		// Inflated with no parent, so it stays detached until showAnchorMenu adds it; starting it
		// GONE lets the visibility check in show pass on the first call. The callbacks flag keeps
		// its default true here, so taps hide this menu and onMenuShown and onMenuHidden are sent.
		contextMenuContainer = View.inflate(currentActivity, R.layout.contextual_menu, null);
		View contextualMenuItems = contextMenuContainer.findViewById(R.id.contextualItems);
		contextMenuContainer.setVisibility(View.GONE);
        modelItem = selectedItem;

		initViews(contextualMenuItems, requestedActions);

	}

	/**
	 * onItemOptionSelectListener is a field initializer, so it is already set when either
	 * constructor calls this method.
	 */
	private void initViews (View contextualMenu, Collection<ContextualMenuItemsListener.ContextualMenuItem> requestedActions) {
		contextMenuContainer.findViewById(R.id.contextArrow).setVisibility(View.GONE);

		// holders for all possible menu items
		ImageView addFolderItemImg = (ImageView) contextualMenu.findViewById(R.id.add_folder);
		pasteItemImg = (ImageView) contextualMenu.findViewById(R.id.paste_item);
		ImageView cutItemImg = (ImageView) contextualMenu.findViewById(R.id.cut_item);
		ImageView copyItemImg = (ImageView) contextualMenu.findViewById(R.id.copy_item);
		ImageView renameItemImg = (ImageView) contextualMenu.findViewById(R.id.edit_item);
		ImageView deleteItemImg = (ImageView) contextualMenu.findViewById(R.id.delete_item);
		ImageView shareItemImg =(ImageView) contextualMenu.findViewById(R.id.share_item);
		ImageView leaveItemImg =(ImageView) contextualMenu.findViewById(R.id.leave_item);
		ImageView removeItemImg =(ImageView) contextualMenu.findViewById(R.id.remove_item);
		ImageView duplicateItemImg = (ImageView) contextualMenu.findViewById(R.id.duplicate_item);

		addFolderItemImg.setOnClickListener(onItemOptionSelectListener);
		pasteItemImg.setOnClickListener(onItemOptionSelectListener);
		cutItemImg.setOnClickListener(onItemOptionSelectListener);
		copyItemImg.setOnClickListener(onItemOptionSelectListener);
		renameItemImg.setOnClickListener(onItemOptionSelectListener);
		deleteItemImg.setOnClickListener(onItemOptionSelectListener);
		shareItemImg.setOnClickListener(onItemOptionSelectListener);
		removeItemImg.setOnClickListener(onItemOptionSelectListener);
		leaveItemImg.setOnClickListener(onItemOptionSelectListener);
		duplicateItemImg.setOnClickListener(onItemOptionSelectListener);

		// default all items to GONE and make only the ones requested visible
		addFolderItemImg.setVisibility(View.GONE);
		pasteItemImg.setVisibility(View.GONE);
		cutItemImg.setVisibility(View.GONE);
		copyItemImg.setVisibility(View.GONE);
		renameItemImg.setVisibility(View.GONE);
		deleteItemImg.setVisibility(View.GONE);
		shareItemImg.setVisibility(View.GONE);
		removeItemImg.setVisibility(View.GONE);
		leaveItemImg.setVisibility(View.GONE);
		duplicateItemImg.setVisibility(View.GONE);

		// The single remove_item view gets a remove icon when REMOVE_EDITOR is requested and a
		// leave icon otherwise; it only becomes visible if REMOVE_EDITOR is in the collection.
		if (requestedActions.contains(ContextualMenuItem.REMOVE_EDITOR)) {
			removeItemImg.setImageDrawable(currentActivity.getResources().getDrawable(R.drawable.ctx_remove_selector));
		}
		else {
			removeItemImg.setImageDrawable(currentActivity.getResources().getDrawable(R.drawable.ctx_leave_selector));
		}

		// now make visible all options that are requested
		for (ContextualMenuItem action : requestedActions) {
			// Each action's id is looked up inside the items container, so every requested value
			// needs a matching view there. A repeated value just sets VISIBLE again, an empty
			// collection leaves every icon hidden, and a requested DUPLICATE is hidden again right
			// after this loop.
			contextualMenu.findViewById(action.id).setVisibility(View.VISIBLE);
		}

		// the duplicate item is always kept hidden
		duplicateItemImg.setVisibility(View.GONE);
	}

	/**
	 * Full width and content height; showAnchorMenu adds a BELOW rule to these.
	 */
	private RelativeLayout.LayoutParams createLayoutParams () {
		return new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void showAnchorMenu (ViewGroup parent, View anchor, BaseActivity currentActivity) {
		RelativeLayout.LayoutParams relativeParams = createLayoutParams();
		// The rule only takes effect if parent is a RelativeLayout that also holds the anchor, and
		// the anchor needs an id set.
		relativeParams.addRule(RelativeLayout.BELOW, anchor.getId());
		// Android throws if the container still has a parent, so the menu must have finished
		// hiding and been detached before it is shown again.
		parent.addView(this.contextMenuContainer, parent.getChildCount());
		contextMenuContainer.setLayoutParams(relativeParams);
		show(currentActivity, MenuPosition.ANCHORED);

	}

	/**
	 * Does nothing when already visible, so a repeated call does not restart the animation.
	 * VISIBLE is set right after the animation starts; for ANCHORED the animator grows the height
	 * from 0 to the HEIGHT value in pixels.
	 */
	private void show (BaseActivity currentActivity, MenuPosition menuPosition) {
		this.currentActivity = currentActivity;
		if (contextMenuContainer.getVisibility() != View.VISIBLE) {

			if (menuPosition == MenuPosition.ANCHORED) {
				// animate the menu height open
				getShowAnimatorSet().start();
			}
			else {
				// start animation from bottom
				fromBottomAnim.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart (Animation animation) {
					}

					@Override
					public void onAnimationRepeat (Animation animation) {
					}

					@Override
					public void onAnimationEnd (Animation animation) {
						if (supportsMenuVisibilityCallbacks) {
							((ContextualMenuListener<T>) menuListener).onMenuShown();
						}
					}
				});
				// The slide listener is set anew on each show and cleared by doCleanup once hiding
				// ends.
				contextMenuContainer.startAnimation(fromBottomAnim);
			}
			contextMenuContainer.setVisibility(View.VISIBLE);
			contextMenuContainer.setTag(menuPosition);
		}
	}

	/**
	 * Counterpart of getShowAnimatorSet: it shrinks the height from the HEIGHT value in pixels to
	 * 0 over ANIM_DURATION, then detaches the container through onHideAnimationEnded.
	 */
	private AnimatorSet getHideAnimator () {
		if (null == hideAnimatorSet) {
			hideAnimatorSet = new AnimatorSet();
			ValueAnimator sizeAnimator = ValueAnimator.ofObject(new HeightEvaluator(contextMenuContainer), DisplayUtil.fromDpToPx(HEIGHT), 0);
			hideAnimatorSet.play(sizeAnimator);
			hideAnimatorSet.setDuration(ANIM_DURATION);
			hideAnimatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd (Animator animation) {
					onHideAnimationEnded();
				}
			});
		}
		return hideAnimatorSet;
	}

	private AnimatorSet getShowAnimatorSet () {
		if (null == showAnimatorSet) {
			showAnimatorSet = new AnimatorSet();
			ValueAnimator sizeAnimator = ValueAnimator.ofObject(new HeightEvaluator(contextMenuContainer), 0, DisplayUtil.fromDpToPx(HEIGHT));
			showAnimatorSet.play(sizeAnimator);
			showAnimatorSet.setDuration(ANIM_DURATION);
			showAnimatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd (Animator animation) {
					// Sends onMenuShown only when the component was built with a
					// ContextualMenuListener.
					if (supportsMenuVisibilityCallbacks) {
						((ContextualMenuListener<T>) menuListener).onMenuShown();
					}
				}
			});
		}
		return showAnimatorSet;
	}

	/**
	 * Anchored menus shrink with the animator set and the others slide down. The container stays
	 * VISIBLE until the animation ends.
	 */
	@Override
	public void hide () {
		// hide only if visible
		if (contextMenuContainer.getVisibility() == View.VISIBLE) {

			if (contextMenuContainer.getTag() == MenuPosition.ANCHORED) {
				// animate the menu height closed
				getHideAnimator().start();
			}
			else {
				toBottomAnim.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart (Animation animation) {
					}

					@Override
					public void onAnimationRepeat (Animation animation) {
					}

					@Override
					public void onAnimationEnd (Animation animation) {
						onHideAnimationEnded();
					}
				});
				contextMenuContainer.startAnimation(toBottomAnim);

			}
		}
	}

	/**
	 * Shared end step for both hide paths; removing the view from its parent lets the same
	 * instance be added again by showAnchorMenu.
	 */
	private void onHideAnimationEnded () {
		contextMenuContainer.setVisibility(View.GONE);
		if (null != contextMenuContainer.getParent()) {
			((ViewGroup) contextMenuContainer.getParent()).removeView(contextMenuContainer);
		}
		// *only* if the menu was shown with callbacks support, we hook back
		if (supportsMenuVisibilityCallbacks) {
			((ContextualMenuListener<T>) menuListener).onMenuHidden();
		}
		doCleanup();
	}

	@Override
	public void doCleanup () {
		// Dropping the anonymous listeners keeps a finished animation from holding or calling back
		// into this instance.
		fromBottomAnim.setAnimationListener(null);
		toBottomAnim.setAnimationListener(null);
	}

	@Override
	public boolean isVisible () {
		return (contextMenuContainer.getVisibility() == View.VISIBLE);
	}

    /**
     * One listener serves every icon and chooses the action by the tapped view's id.
     */
    private OnClickListener onItemOptionSelectListener = new OnClickListener() {

        @Override
        public void onClick (View v) {
            // Only the inflated menu hides itself on a tap; a menu inside an existing holder stays
            // shown.
            if(supportsMenuVisibilityCallbacks) {
                hide();
            }
            switch (v.getId()) {
                case R.id.cut_item:
                    // Cut and copy enable paste and paste disables it again, so paste can be
                    // tapped only after a cut or copy since the last paste.
                    pasteItemImg.setEnabled(true);
                    menuListener.onMenuItemSelected(ContextualMenuItem.CUT, modelItem);
                    break;
                case R.id.copy_item:
                    pasteItemImg.setEnabled(true);
                    menuListener.onMenuItemSelected(ContextualMenuItem.COPY, modelItem);
                    break;
                case R.id.paste_item:
                    pasteItemImg.setEnabled(false);
                    menuListener.onMenuItemSelected(ContextualMenuItem.PASTE, modelItem);
                    break;
                case R.id.edit_item:
                    menuListener.onMenuItemSelected(ContextualMenuItem.EDIT, modelItem);
                    break;
                case R.id.delete_item:
                    menuListener.onMenuItemSelected(ContextualMenuItem.DELETE, modelItem);
                    break;
                case R.id.add_folder:
                    menuListener.onMenuItemSelected(ContextualMenuItem.ADD_DIR, modelItem);
                    break;
                case R.id.duplicate_item:
                    menuListener.onMenuItemSelected(ContextualMenuItem.DUPLICATE, modelItem);
                    break;
                // SHARE reports the selection before ShareFileListener runs. LEAVE and
                // REMOVE_EDITOR run the unshare first, report afterwards and log the
                // "File.Unshare" event. All three cast modelItem to ViewableItem, so they throw
                // ClassCastException for any other model type.
                case R.id.share_item:
                    menuListener.onMenuItemSelected(ContextualMenuItem.SHARE, modelItem);
                    new ShareFileListener((ViewableItem) modelItem, currentActivity, menuListener).onClick(ShareClickAction.SHARE);
                    break;
                case R.id.leave_item:
                    new ShareFileListener((ViewableItem) modelItem, currentActivity, menuListener).onClick(ShareClickAction.UNSHARE);
                    menuListener.onMenuItemSelected(ContextualMenuItem.LEAVE, modelItem);
                    Tracker.get().logEventWithParams("File.Unshare");
                    break;
                case R.id.remove_item:
                    new ShareFileListener((ViewableItem) modelItem, currentActivity, menuListener).onClick(ShareClickAction.UNSHARE);
                    menuListener.onMenuItemSelected(ContextualMenuItem.REMOVE_EDITOR, modelItem);
                    Tracker.get().logEventWithParams("File.Unshare");
                    break;
                default:
                    break;
            }
        }
	};

}
