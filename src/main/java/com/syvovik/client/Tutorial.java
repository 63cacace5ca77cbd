package com.syvovik.client;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Steps through eight tutorial pages. pageIndex is the current page and indexes the title,
 * description and image arrays together, so the three arrays must keep the same length.
 */
public class Tutorial implements View.OnClickListener {

	private Context mContext;
	private PopupWindow popup;
	private int pageIndex;
	private int[] descTextId;
	private int[] titleTextId;
	private int[] imageId;
	private TextView titleText;
	private TextView descText;
	private ImageView image;
	private ImageView closeButton;
	private View inflatedLayout;
	Button prevButton;
	Button nextButton;

	public Tutorial(Context mContext) {
		this.mContext=mContext;
		titleTextId = new int[8];
		descTextId= new int[8];
		imageId= new int[8];
		init();
	}

	/**
	 * Opens a popup the size of the whole display at the page in pageIndex. pageIndex is not
	 * reset here, so reopening on the same instance resumes at the last page shown.
	 */
	public void showTutorial(WindowManager windowMgr) {
		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflatedLayout = layoutInflater.inflate(R.layout.tutorial, null, false);
		Display dis = windowMgr.getDefaultDisplay();
		int width = dis.getWidth();
		int height = dis.getHeight();
		popup = new PopupWindow(inflatedLayout, width, height, true);
		prevButton = (Button) inflatedLayout
				.findViewById(R.id.prev);
		nextButton = (Button) inflatedLayout
				.findViewById(R.id.next);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		titleText = (TextView) inflatedLayout
				.findViewById(R.id.titleText);
		descText= (TextView) inflatedLayout
				.findViewById(R.id.descText);
		image=(ImageView) inflatedLayout
				.findViewById(R.id.syvoVikIMage);
		closeButton=(ImageView) inflatedLayout
				.findViewById(R.id.closeButton);
		if(closeButton!=null)
		{
			closeButton.setOnClickListener(this);
		}
		View popupLayout = inflatedLayout
				.findViewById(R.id.tutorialActivity);
		popup.showAtLocation(popupLayout, Gravity.BOTTOM, 0, 0);
		// These views must exist in the tutorial layout, because unlike the buttons they are used
		// without a null check.
		titleText.setText(titleTextId[pageIndex]);
		descText.setText(descTextId[pageIndex]);
		image.setImageResource(imageId[pageIndex]);
	}

	//used to init data 
	private void init() {
		titleTextId[0]=R.string.tutorial_title_0;
		titleTextId[1]=R.string.tutorial_title_1;
		titleTextId[2]=R.string.tutorial_title_2;
		titleTextId[3]=R.string.tutorial_title_3;
		titleTextId[4]=R.string.tutorial_title_4;
		titleTextId[5]=R.string.tutorial_title_5;
		titleTextId[6]=R.string.tutorial_title_6;
		titleTextId[7]=R.string.tutorial_title_7;

		descTextId[0]=R.string.tutorial_tour_0;
		descTextId[1]=R.string.tutorial_tour_1;
		descTextId[2]=R.string.tutorial_tour_2;
		descTextId[3]=R.string.tutorial_tour_3;
		descTextId[4]=R.string.tutorial_tour_4;
		descTextId[5]=R.string.tutorial_tour_5;
		descTextId[6]=R.string.tutorial_tour_6;
		descTextId[7]=R.string.tutorial_tour_7;

		imageId[0]=R.drawable.tutorial_cloudonlogo;
		imageId[1]=R.drawable.android_tutorial_1_lightbulb;
		imageId[2]=R.drawable.android_tutorial_icon_3;
		imageId[3]=R.drawable.android_tutorial_3_flowview;
		imageId[4]=R.drawable.tutorial_cloudonlogo;
		imageId[5]=R.drawable.android_tutorial_6_applications;
		imageId[6]=R.drawable.android_tutorial_7_refresh;
		imageId[7]=R.drawable.android_tutorial_icon_8;
	}

	/**
	 * Keeps pageIndex within 0..7. Prev never goes below 0, and next dismisses the popup instead
	 * of moving past the last page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prev:
			// Whether prev dismisses depends on the button's displayed text being the cancel
			// label, not on pageIndex.
			if (prevButton.getText().toString().equals(mContext.getString(R.string.cancel))) {
				popup.dismiss();
			} else
			{
				if(pageIndex>0)
				{
					pageIndex--;
				}
				if (pageIndex == 0) {
					prevButton.setText(R.string.cancel);
				} else {
					prevButton.setText(R.string.prev);
				}
			}
			break;
		case R.id.next:
			if (pageIndex < descTextId.length - 1) {
				pageIndex++;
			} else {
				if (popup != null) {
					popup.dismiss();
				}
			}
			break;
		case R.id.closeButton:
			if (popup != null) {
				popup.dismiss();
			}
		}
		// This runs after every click, even one that dismissed the popup, so the labels and
		// content always match pageIndex.
		if (pageIndex > 0) {
			prevButton.setText(R.string.back);
		} else {
			prevButton.setText(R.string.cancel);
		}
		// The length of descTextId sets the last-page bound for all three arrays.
		if (pageIndex == descTextId.length - 1) {
			nextButton.setText(R.string.finish);
		} else {
			nextButton.setText(R.string.tutorial_continue);
		}
		titleText.setText(titleTextId[pageIndex]);
		descText.setText(descTextId[pageIndex]);
		image.setImageResource(imageId[pageIndex]);

	}
}
