package com.syvovik.client.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovik.client.SyvoVikFile;
import com.syvovik.client.R;
import com.syvovik.client.TypefaceUtil;

/*
 * PopUpAction class 
 *		-This class is used to show the PopUp action menus for files, folders and the SyvoVik menu.
 */
public class PopUpAction extends PopupWindows {

	private LayoutInflater inflater;
	private ViewGroup mTrack;
	private OnActionItemClickListener mListener;
	public static final int ANIM_AUTO = 4;
	private int mChildPos;
	private int mClipboardOperation;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	private int mViewType;
	private SyvoVikFile mSyvovikFile;

	/**
	 * Paste must stay last in the directory and file lists, because showPopupDialog drops the last
	 * item when the clipboard is empty.
	 */
	private static final int[] POP_DIRECTORY_ACTION_ITEM = {R.string.cut, R.string.copy, R.string.rename, R.string.delete, R.string.paste};
	private static final int[] POP_FILE_ACTION_ITEM = {R.string.cut, R.string.copy, R.string.rename, R.string.delete,R.string.send_file, R.string.paste};
	/**
	 * Paste must stay at index 1, because showPopUpLongClick treats that index as the paste entry.
	 */
	private static final int[] POP_EMPTY_SPACE_ACTION_ITEM = {R.string.new_folder,R.string.paste};
	private static final int[] POP_ROOT_ACTION_ITEM = {R.string.setting};
	/**
	 * Must differ from LIST_VIEW, GRID_VIEW and FLOW_VIEW (0 to 2), since the positioning code
	 * compares against each of them.
	 */
	private static final int FLOE_VIEW_FILE = 3;

	public interface OnActionItemClickListener {
		void onActionItemClick(int actionId, SyvoVikFile file);
	}
	
	private static final int LIST_VIEW = 0; //Value is used to identify that the current ViewType in ListView.
	private static final int GRID_VIEW = 1; //Value is used to identify that the current ViewType in GridView.
	private static final int FLOW_VIEW = 2; //Value is used to identify that the current ViewType in FlowView.
	private View mParentView = null;
	private Context mContext; 

	/**
	 * Wraps a ready-made layout. mTrack and mListener are not set here.
	 */
	public PopUpAction(Context context, View layout){
		super(context);
		mContext = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(layout);
	}

	/**
	 * A nonzero operation means the clipboard holds something, and this turns on the paste entries
	 * and the extra popup height.
	 */
	public PopUpAction(Context context, OnActionItemClickListener listener, int operation, SyvoVikFile syvovikFile) {
		super(context);
		mListener = listener;
		mContext = context;
		mClipboardOperation = operation;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setRootViewId(R.layout.quickaction);
		mChildPos = 0;
		this.mSyvovikFile = syvovikFile;
	}

	/*
	 * setRootViewId() :
	 * 				- This function is used to set the RootViewId to the current view.
	 */
	public void setRootViewId(int id) {
		// Inflating with a null parent drops the root's layout params, so each show method sets
		// WRAP_CONTENT params before measuring.
		mRootView = (ViewGroup) inflater.inflate(id, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		setContentView(mRootView);
	}

	/*
	 * getTypeface() :
	 * 				- This function is used to get typeface for action items.
	 * @return : Typeface object.
	 */
	public Typeface getTypeface(){
		return TypefaceUtil.getPopUpFont(mContext);
	}

	/*
	 * addActionItem() :
	 * 				- This function used to add the action item to poUp window.
	 */
	public void addActionItem(int item) {
		View container = inflater.inflate(R.layout.action_item, null);
		TextView content = (TextView)container.findViewById(R.id.iv_icon);
		Typeface tf = getTypeface();
		content.setTypeface(tf);
		content.setText(item);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int pos = mChildPos;
		content.setTag(item);
		content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the string resource id of the item, so the listener receives that id
				// rather than a list position.
				int selectedItem = (Integer) v.getTag();
				if (mListener != null) mListener.onActionItemClick(selectedItem, mSyvovikFile);
				dismiss();
			}
		});
		// pos grows by one per call, so items appear in the order they were added.
		mTrack.addView(container, pos, params);
		mChildPos++;
	}

	/*
	 * showListViewPopup() :
	 * 				- This function is used to show popup which is in ListView.
	 * @param anchor, View Control
	 * @param xpos, X position
	 * @param file, SyvoVikFile object which is holds information
	 */
	public void showListViewPopup(View anchor, int xpos, SyvoVikFile file) {
		mViewType = LIST_VIEW;
		showPopupDialog(anchor, xpos, file);
	}

	/*
	 * showGridViewPopup() :
	 * 				- This function is used to show popup which is in GridView.
	 * @param anchor, View Control
	 * @param file, SyvoVikFile object which is holds information
	 */
	public void showGridViewPopup(View anchor, SyvoVikFile file) {
		mViewType = GRID_VIEW;
		// The popup x is taken 100 px left of the anchor's right edge.
		showPopupDialog(anchor, anchor.getRight() - 100, file);
	}

	/*
	 * showFlowViewPopup() :
	 * 				- This function is used to show popup which is in FlowView.
	 * @param anchor, View Control
	 * @param file, SyvoVikFile object which is holds information
	 */
	public void showFlowViewPopup(View anchor, SyvoVikFile file) {
		mViewType = FLOW_VIEW;
		showPopupDialog(anchor, -1, file);
	}

	public void showFlowViewFilePopup(View v, SyvoVikFile file)
	{
		mViewType = FLOE_VIEW_FILE;
		showPopupDialog(v, -1, file);
	}
	
	public void showOpenFilesPopup(View anchor)
	{
		preShow(210, -2);
		mParentView = anchor;
		final int[][] pos = new int[1][2];
		mParentView.getLocationOnScreen(pos[0]);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Lines the popup up against the anchor's right side, just below it.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, pos[0][0] - 208 + anchor.getMeasuredWidth(), pos[0][1] + mParentView.getMeasuredHeight()); 
	}
	
	/*
	 * showSyvoVikMenu() :
	 * 				 - This function is used to display the syvovik menu.
	 * 				 - shows horizontally centered, below the anchor.
	 * @param anchor, View
	 */
	public void showSyvoVikMenu(View anchor)
	{
		preShow();
		mParentView = anchor;
		int[] location = new int[2];
		mParentView.getLocationOnScreen(location);
		final int[][] pos = new int[1][2];
		mParentView.getLocationOnScreen(pos[0]);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Roughly centres the menu. On a 1280 px wide display, x = 640 - 150 = 490.
		int xpos = ((mWindowManager.getDefaultDisplay().getWidth()) /2)-150;
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xpos, pos[0][1] + mParentView.getMeasuredHeight()); 
	}	

	/*
	 * showPopupDialog() :
	 * 				 - This function is used to display the PopUp for selected File/Directory.
	 * 				 - This function called according to ViewType of file/folder.
	 * @param anchor : View
	 * @param xpos : X position
	 * @param fs : FileSystem Object, which holds the information of the file.
	 */
	private void showPopupDialog(View anchor, int xpos, SyvoVikFile fs) {

		// Any exception, including a null fs or anchor, is only printed and never rethrown.
		try{
			preShow();
			mParentView = anchor;
			int[] location = new int[2];
			mParentView.getLocationOnScreen(location);
			final int[][] pos = new int[1][2];
			mParentView.getLocationOnScreen(pos[0]);
			mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int actionItem[];
			if(fs.isFile()){
				actionItem = POP_FILE_ACTION_ITEM;
			}
			else if (fs.isDirectory()) {
				actionItem = POP_DIRECTORY_ACTION_ITEM;
			} 
			else if (fs.isStorageProvider() || fs.isDisabledStorageProvider())
				actionItem = POP_ROOT_ACTION_ITEM;
			else {
				actionItem = POP_DIRECTORY_ACTION_ITEM;
			}
			for(int i = 0; i < actionItem.length; ++i){
				if((actionItem == POP_DIRECTORY_ACTION_ITEM)||(actionItem == POP_FILE_ACTION_ITEM)){
					// the last item (paste) is only shown when the clipboard holds something
					if(i == (actionItem.length-1))
					{
						if(mClipboardOperation == 0)
							break;
					}
				}
				addActionItem(actionItem[i]);
			}
			// Height is estimated at 36 px per item. A file with paste gives 6 * 36 = 216, plus 15
			// = 231.
			int rootHeight = (mTrack.getChildCount()) * 36;

			if (mClipboardOperation != 0) {
				rootHeight = rootHeight + 15;
			}

			int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
			int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
			int parentHeight = mParentView.getTop();

			boolean onTop = false;
			boolean onRight = false;

			// Flow view always opens above the anchor. Other views open above only when the popup
			// would run past the bottom of the screen.
			if((mViewType == FLOW_VIEW) || (pos[0][1] + rootHeight) > screenHeight)
			{
				onTop = true;
			}
			else
			{
				// Checked only when not on top, with 200 px taken as the popup width.
				onRight = ((xpos + 200) > screenWidth);
			}

			// Exactly one arrow is made visible, matching the side the popup opens on.
			if (onTop)
				mRootView.findViewById(R.id.bottom_arrow).setVisibility(View.VISIBLE);
			else if (onRight)
				mRootView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
			else
				mRootView.findViewById(R.id.left_arrow).setVisibility(View.VISIBLE);

			if (onTop)
			{
				if(mViewType == GRID_VIEW)
				{
					parentHeight = parentHeight-anchor.getHeight();
					xpos = xpos - 70;
				}

				if(mViewType == FLOW_VIEW){
					rootHeight = rootHeight + 70;
					// Moves the popup above the anchor by its estimated height plus a 70 px
					// margin.
					parentHeight =  pos[0][1] - rootHeight;
					xpos = pos[0][0];
				}
				else{
					xpos = xpos + 40;
					// Files get 15 px more clearance than folders.
					if(fs.isFile())
						parentHeight =  pos[0][1] - (rootHeight + 50);
					else
						parentHeight =  pos[0][1] - (rootHeight + 35);
				}
			} else if (onRight) {
				// Centres the popup vertically on the anchor's screen y.
				parentHeight = pos[0][1] - rootHeight/2;
				xpos = xpos - 170;
			} else {
				if(mViewType == FLOE_VIEW_FILE){
					parentHeight = pos[0][1];
					mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// Places the popup to the right of the anchor, offset by the track width plus
					// 45 px.
					xpos = pos[0][0] + mTrack.getMeasuredWidth() + 45;
				}
				else{
				xpos = xpos + 70;
				parentHeight = pos[0][1]  - rootHeight/2;
				}
			}

			mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xpos, parentHeight);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * showPopUpLongClick() :
	 * 				- This function is used to show the PopUp on long click on empty screen.
	 * 				- If RootItem is clicked, Show PopUp with setting option.
	 * @param anchor : View
	 * @param yPos : Y Position
	 * @param xPos : X Position
	 * @param isRootItem : Boolean
	 */
	public void showPopUpLongClick(View anchor, int yPos, int xPos, boolean isRootItem){
		try{
			preShow();
			mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			int actionItem[];
			if(isRootItem)
				actionItem = POP_ROOT_ACTION_ITEM;
			else
				actionItem = POP_EMPTY_SPACE_ACTION_ITEM;

			for(int i = 0; i < actionItem.length; ++i) {
				if((actionItem == POP_EMPTY_SPACE_ACTION_ITEM) || (actionItem == POP_FILE_ACTION_ITEM)){
					// Index 1 is paste in the empty-space list, and it is added only when the
					// clipboard is nonzero. The root list has one item, which is always added.
					if(i==1)
					{
						if(mClipboardOperation != 0)
							addActionItem(actionItem[i]);
						else
							break;
					}
					else
					{
						addActionItem(actionItem[i]);
					}
				}
				else
				{
					addActionItem(actionItem[i]);
				}
			}

			int rootHeight = (mTrack.getChildCount()) * 36;
			mRootView.findViewById(R.id.bottom_arrow).setVisibility(View.VISIBLE);
			// With 2 items, y = yPos + 72, and x is shifted 40 px left of the touch point.
			mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos-40, yPos + rootHeight);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
