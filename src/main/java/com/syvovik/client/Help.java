/*
 * Builds and shows a full-screen feedback popup over an activity. showHelp inflates the help
 * layout and sizes a focusable PopupWindow to the display's width and height. It anchors the popup
 * at the top of the activity's decor view and attaches click handlers to a done button and four
 * feedback rows. One row opens an external page with an ACTION_VIEW intent. The other three load a
 * page into a web dialog supplied by the application. The popup and done button are kept in fields
 * so onClick can find and dismiss them.
 */
package com.syvovik.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Help implements Button.OnClickListener

{

	private View inflatedLayout;
	private Activity mActivity;
	/**
	 * Set only by showHelp; onClick checks it for null, so a click before showHelp does nothing.
	 */
	private PopupWindow popup;
	private Button doneButton;
	
	public Help(Activity activity)
	{
		super();
		mActivity = activity;
	}
	
	public void showHelp(WindowManager wm) {
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflatedLayout = inflater.inflate(R.layout.help, null, false);
		
		TextView titleText = (TextView)inflatedLayout.findViewById(R.id.titleText);
		if (titleText != null)
		{
			titleText.setText("Feedback & Support");
		}
		
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// The last argument makes the popup focusable, so it takes key and touch input while
		// shown.
		popup = new PopupWindow(inflatedLayout, width, height, true);
		View popupLayout = inflatedLayout.findViewById(R.id.helpPopupLayout);
		popup.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.TOP, 0, 0);
		doneButton = (Button) inflatedLayout.findViewById(R.id.buttonDone);
		doneButton.setOnClickListener(this);
		
		LinearLayout loveIt =  (LinearLayout)inflatedLayout.findViewById(R.id.layoutLoveIt);
		loveIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the viewer intent starts; FLAG_ACTIVITY_NEW_TASK
				// starts the viewer as a new task.
				popup.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://loveit.app.example/"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(intent);			
				}
		});
		
		LinearLayout hateIt = (LinearLayout)inflatedLayout.findViewById(R.id.layoutHateIt);
		hateIt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SyvoVikApplication app = (SyvoVikApplication)mActivity.getApplication();
				// The dialog and its WebView come from the application; if either is null nothing
				// happens and the help popup stays open.
				Dialog dialog = app.ShowWebDialog(mActivity);
				if (dialog != null) {
				WebView web = app.GetWebViewFromWebDialog(dialog);
				if (web != null)
				{
					// JavaScript is enabled before the page loads, and the help popup is dismissed
					// only after the dialog is shown.
					web.getSettings().setJavaScriptEnabled(true);
					web.loadUrl("http://feedback.app.example/forums/139636-problems");
					dialog.show();
					popup.dismiss();
				}
				}
			}
		});
		
		LinearLayout idea = (LinearLayout)inflatedLayout.findViewById(R.id.layoutIdea);
		// Same flow as the previous row, loading a different feedback page.
		idea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SyvoVikApplication app = (SyvoVikApplication)mActivity.getApplication();
				Dialog dialog = app.ShowWebDialog(mActivity);
				if (dialog != null) {
				WebView web = app.GetWebViewFromWebDialog(dialog);
				if (web != null)
				{
					web.getSettings().setJavaScriptEnabled(true);
					web.loadUrl("http://feedback.app.example/forums/139638-ideas");
					dialog.show();
					popup.dismiss();
				}
			}
			}
		});
		
		LinearLayout question = (LinearLayout)inflatedLayout.findViewById(R.id.layoutQuestion);
			
		// Same flow again, loading the knowledge base page.
		question.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SyvoVikApplication app = (SyvoVikApplication)mActivity.getApplication();
					Dialog dialog = app.ShowWebDialog(mActivity);
					if (dialog != null) {
					WebView web = app.GetWebViewFromWebDialog(dialog);
					if (web != null)
					{
						web.getSettings().setJavaScriptEnabled(true);
						web.loadUrl("http://feedback.app.example/knowledgebase");
						dialog.show();
						popup.dismiss();
					}
				}
				}
			});
	}
	
	@Override
	public void onClick(View v) {
		// Only the done button is handled here; showHelp registered this listener on it alone.
		if (v == doneButton && popup != null) 
		{
			popup.dismiss();
		}
		
	}
}
