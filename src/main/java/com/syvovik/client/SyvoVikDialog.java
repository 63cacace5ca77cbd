/*
 * Builds a modal dialog out of plain views and adds it to a caller-supplied parent ViewGroup,
 * which must accept two full-size children. A dimming layer and a transparent holder frame are
 * stacked on top of the parent's content, and close() removes both again. An input dialog adds a
 * filtered text field whose content gates the second button against a baseline set through
 * setInputText. Button actions run on touch release inside the button, with the caller's
 * ButtonResponder receiving this dialog so it can read input, show an error or close.
 */
package com.syvovik.client;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SyvoVikDialog {

    /**
     * Dialog kinds passed as the last showDialog argument; only TYPE_INPUT creates the text field,
     * and TYPE_FILE_QUESTION only changes message alignment and the second button's start state.
     */
    public static final int TYPE_INFORMATION = 0;
    public static final int TYPE_INPUT = 1;
    public static final int TYPE_FILE_QUESTION = 2;

    private LinearLayout dialog;
    private FrameLayout frame;
    private FrameLayout frameScreen;
    private EditText editText = null;
    private ViewGroup parent;
    private Button button1, button2;
    private TextView errorText;
    /**
     * Baseline text the input must differ from before the second button enables; it stays null
     * until setInputText is called.
     */
    private String initialText;

    /**
     * Characters the input filter rejects; any typed or pasted chunk containing one is dropped as
     * a whole.
     */
    private static final String prohibitedCharacters = "!#$&'()*+,/:;=?@[]\"";

    /**
     * One dialog button: the label shown on it plus the action run when it is released.
     */
    abstract static class ButtonResponder {
	String name;

	public ButtonResponder(String name) {
	    this.name = name;
	}

	public String getName() {
	    return name;
	}

	abstract boolean getEnabled(SyvoVikDialog dialog);

	/**
	 * Runs after the soft keyboard has been hidden; the dialog stays open unless the action calls
	 * close().
	 */
	public abstract void perform(SyvoVikDialog dialog);
    }

    private SyvoVikDialog(ViewGroup parent, String title, String description, final ButtonResponder buttons[],
	    int type) {

	this.parent = parent;

	// An empty title switches to a message-only layout: no title row, a centered message and an
	// 80-pixel top margin in its place.
	final boolean isErrorFormat = title.length() == 0;

	// create main layout
	frameScreen = new FrameLayout(parent.getContext());
	frameScreen.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	// Clickable so taps land on the dim layer instead of passing through to the views beneath it.
	frameScreen.setClickable(true);
	frameScreen.setAlpha(0.8f);
	frameScreen.setBackgroundColor(Color.argb(255, 0, 0, 0));

	frame = new FrameLayout(parent.getContext());
	frame.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	frame.setClickable(true);
	frame.setBackgroundColor(Color.TRANSPARENT);

	// create dialog
	dialog = new LinearLayout(parent.getContext());
	dialog.setBackgroundColor(Color.rgb(235, 235, 235));
	dialog.setOrientation(LinearLayout.VERTICAL);

	// Fixed pixel size, not scaled for screen density, placed 53 pixels below the top and centered
	// horizontally.
	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(640, 286);
	params.gravity = Gravity.TOP | Gravity.CENTER;
	params.setMargins(0, 53, 0, 0);
	dialog.setLayoutParams(params);
	dialog.setBackgroundColor(Color.WHITE);
	dialog.setAlpha(1f);

	// create title
	LinearLayout titleLayout = new LinearLayout(parent.getContext());
	LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT);
	linLayoutParam.setMargins(0, 20, 0, 10);
	titleLayout.setLayoutParams(linLayoutParam);

	TextView titleView = new TextView(parent.getContext());
	titleView.setTypeface(getTypefaceBold());
	LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		LayoutParams.MATCH_PARENT);
	llParams.gravity = Gravity.TOP;
	titleView.setLayoutParams(llParams);
	titleView.setText(title);
	titleView.setTextSize(20f);
	titleView.setGravity(Gravity.CENTER);
	titleView.setTextColor(Color.rgb(70, 70, 70));
	titleLayout.addView(titleView);
	if (!isErrorFormat) {
	    dialog.addView(titleLayout);
	}

	// add line
	ImageView line = new ImageView(parent.getContext());
	line.setBackgroundResource(R.drawable.android_dialog_box_2px_hr);
	LinearLayout.LayoutParams linLayoutParamsLine = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT);
	linLayoutParamsLine.setMargins(0, 0, 0, 10);
	line.setLayoutParams(linLayoutParamsLine);
	dialog.addView(line);

	// add input box
	if (type == TYPE_INPUT) {
	    LinearLayout inputLayout = new LinearLayout(parent.getContext());
	    inputLayout.setOrientation(LinearLayout.HORIZONTAL);

	    LinearLayout.LayoutParams llParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		    LayoutParams.WRAP_CONTENT);
	    llParams2.setMargins(20, 10, 20, 10);
	    inputLayout.setLayoutParams(llParams2);

	    editText = new EditText(parent.getContext());
	    editText.setTypeface(getTypeface());

	    // Returning an empty string discards the whole inserted chunk, so pasting "a/b" inserts
	    // nothing; returning null accepts it unchanged.
	    InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		    for (int i = start; i < end; i++) {
			if (prohibitedCharacters.contains(source.charAt(i) + "")) {
			    return "";
			}
		    }
		    return null;
		}
	    };
	    // Filters run in array order; setInputText assumes the length filter sits at index 0 and
	    // replaces it there.
	    InputFilter[] filters = new InputFilter[2];
	    filters[0] = new InputFilter.LengthFilter(35);
	    filters[1] = filter;
	    editText.setFilters(filters);

	    LinearLayout.LayoutParams llParams3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		    LayoutParams.WRAP_CONTENT);
	    editText.setLayoutParams(llParams3);

	    inputLayout.addView(editText);
	    dialog.addView(inputLayout);
	    editText.requestFocus();

	    // Delayed because the field is only attached to the window when the constructor adds the
	    // frames to the parent at its end; asking for the keyboard before that may have no effect.
	    editText.postDelayed(new Runnable() {
		public void run() {
		    InputMethodManager inputManager = (InputMethodManager) parent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    inputManager.showSoftInput(editText, 0);
		}
	    }, 50);
	}

	// add text label
	LinearLayout messageLayout = new LinearLayout(parent.getContext());
	messageLayout.setOrientation(LinearLayout.VERTICAL);
	LinearLayout.LayoutParams linLayoutParamsMessage = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT);
	linLayoutParamsMessage.setMargins(20, isErrorFormat ? 80 : 0, 20, 10);
	messageLayout.setLayoutParams(linLayoutParamsMessage);

	TextView textView = new TextView(parent.getContext());
	LinearLayout.LayoutParams llParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		LayoutParams.MATCH_PARENT);
	textView.setLayoutParams(llParams1);
	textView.setText(description);
	textView.setTextSize(18f);
	textView.setTypeface(getTypeface());
	if (isErrorFormat) {
	    textView.setGravity(Gravity.CENTER);
	}
	if (type==TYPE_FILE_QUESTION){
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	textView.setTextColor(Color.rgb(70, 70, 70));
	messageLayout.addView(textView);
	// add error label
	errorText = new TextView(parent.getContext());
	LinearLayout.LayoutParams linLayoutParamsError = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		LayoutParams.WRAP_CONTENT);
	errorText.setLayoutParams(linLayoutParamsError);
	// Single line so an error message does not push the buttons down inside the fixed-height
	// dialog.
	errorText.setLines(1);
	errorText.setTextSize(18f);
	errorText.setTypeface(getTypeface());
	errorText.setText("");
	errorText.setTextColor(Color.RED);

	messageLayout.addView(errorText);

	dialog.addView(messageLayout);

	LinearLayout buttonLayout = new LinearLayout(parent.getContext());
	buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
	LinearLayout.LayoutParams llParams0 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		LayoutParams.MATCH_PARENT);
	llParams0.setMargins(20, 0, 20, 10);
	buttonLayout.setGravity(Gravity.BOTTOM);
	buttonLayout.setLayoutParams(llParams0);
	dialog.addView(buttonLayout);

	// add button 1
	button1 = new Button(parent.getContext());
	// The buttons array needs at least one element; a second button is built only when the length
	// is exactly two.
	button1.setText(buttons[0].getName());
	button1.setTextColor(Color.WHITE);
	button1.setTypeface(getTypeface());
	LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	if (buttons.length == 1) {
	    // With a lone button, 200-pixel side margins move it toward the middle of the
	    // 640-pixel-wide dialog.
	    params0.setMargins(200, 0, 200, 0);
	}
	button1.setLayoutParams(params0);
	// Returning false keeps the Button's own press handling; the listener only swaps the
	// background and triggers the action.
	button1.setOnTouchListener(new OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    button1.setBackgroundResource(R.drawable.dialog_box_button_pressed);
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
		    button1.setBackgroundResource(R.drawable.dialog_box_button);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
		    button1.setBackgroundResource(R.drawable.dialog_box_button);
		    // A release outside the button's bounds counts as a cancel, so sliding a finger off
		    // the button skips the action.
		    if (!isTouchInside(v, event)) {
			return false;
		    }
		    if (editText != null) {
			InputMethodManager inputManager = (InputMethodManager) parent.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		    }
		    buttons[0].perform(SyvoVikDialog.this);
		}
		return false;
	    }

	});
	button1.setBackgroundResource(R.drawable.dialog_box_button);
	buttonLayout.addView(button1);

	// add button 2
	if (buttons.length == 2) {
	    button2 = new Button(parent.getContext());
	    button2.setText(buttons[1].getName());
	    button2.setTextColor(Color.WHITE);
	    button2.setTypeface(getTypeface());
	    // For an input dialog the confirm button starts disabled and faded until the text watcher
	    // sees a usable value.
	    switch (type) {
	    case TYPE_INPUT:
		button2.setAlpha(0.5f);
		button2.setEnabled(false);
		break;
	    case TYPE_FILE_QUESTION:
	    		button2.setEnabled(true);
	    		break;
	    }
	    button2.setOnTouchListener(new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
			button2.setBackgroundResource(R.drawable.dialog_box_button_pressed);
		    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			button2.setBackgroundResource(R.drawable.dialog_box_button);
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
			button2.setBackgroundResource(R.drawable.dialog_box_button);
			if (!isTouchInside(v, event)) {
			    return false;
			}
			if (editText != null) {
			    // The trimmed value is written back, which fires the text watcher, so a name of
			    // only spaces becomes empty and disables the button.
			    String fileName = editText.getText().toString().trim();
			    editText.setText(fileName);
			    // If trimming made the text equal to the baseline, nothing happens.
			    if (fileName.equals(initialText)) {
				return false;
			    }
			    if (fileName.length() > 0) {
				InputMethodManager inputManager = (InputMethodManager) parent.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				buttons[1].perform(SyvoVikDialog.this);
			    } else {
				// Shows the empty-name message, and setError also disables this button until the
				// text changes.
				setError(parent.getContext().getString(R.string.filename_empty));
			    }
			} else {
			    buttons[1].perform(SyvoVikDialog.this);
			}
		    }
		    return false;
		}
	    });
	    button2.setBackgroundResource(R.drawable.dialog_box_button);
	    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT);
	    params1.setMargins(20, 0, 0, 0);
	    button2.setLayoutParams(params1);
	    buttonLayout.addView(button2);

	    if (editText != null) {
		editText.addTextChangedListener(new TextWatcher() {
		    @Override
		    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		    }

		    @Override
		    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
		    }

		    @Override
		    public void afterTextChanged(Editable editable) {
			// Enabled only when the text is non-empty and differs from initialText; for example,
			// with baseline "report", typing "report" again keeps the button disabled.
			if (editText.getText().length() > 0 && !editText.getText().toString().equals(initialText)) {
			    button2.setAlpha(1f);
			    button2.setEnabled(true);
			    // Clears any earlier error as soon as the input becomes valid again.
			    errorText.setText("");
			} else {
			    button2.setAlpha(0.5f);
			    button2.setEnabled(false);
			}
		    }
		});
	    }
	    // enter confirms with the second button, back closes the dialog
	    if (editText != null) {
		editText.setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter is always consumed, even when the button is disabled, so it never inserts a
			// line break; when enabled, it runs the second action directly, without the trimming
			// done on touch release.
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			    if (button2.isEnabled()) {
				InputMethodManager inputManager = (InputMethodManager) parent.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				buttons[1].perform(SyvoVikDialog.this);
			    }
			    return true;
			} else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
			    close();
			    return true;
			}
			return false;
		    }
		});
	    }
	}
	frame.addView(dialog);
	// Added in this order so the dialog frame draws above the dim layer; close() removes both.
	parent.addView(frameScreen);
	parent.addView(frame);

	// close the dialog on back key
	frame.setFocusableInTouchMode(true);
	frame.setOnKeyListener(new OnKeyListener() {
	    @Override
	    public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
		    close();
		    return true;
		}
		return false;
	    }
	});

	// With a text field, that field keeps focus and its own key listener handles back instead.
	if (editText == null) {
	    frame.requestFocus();
	}
    }

    /**
     * Loads a new Typeface from assets on every call; the font file must be present in the app's
     * assets.
     */
    private Typeface getTypeface() {
	return Typeface.createFromAsset(parent.getContext().getAssets(), "opensans_light.ttf");
    }

    private Typeface getTypefaceBold() {
	return Typeface.createFromAsset(parent.getContext().getAssets(), "opensans_semibold.ttf");
    }

    /**
     * Event coordinates are relative to the view, so with a width of 200, x = 199 is inside and x
     * = 200 or x = -5 is outside.
     */
    private static boolean isTouchInside(View v, MotionEvent event) {
	return event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0 && event.getY() < v.getHeight();
    }

    /**
     * Valid only for TYPE_INPUT dialogs; other types never create editText.
     */
    public String getInputText() {
	return editText.getText().toString();
    }

    /**
     * Becomes the baseline that must be edited before the second button enables. Afterwards the
     * length filter is replaced. Its limit is 35 or the text length, whichever is larger: 40 chars
     * gives 40.
     */
    public void setInputText(String text) {
	initialText = text;
	InputFilter[] allFilters = editText.getFilters();
	InputFilter[] filters = new InputFilter[1];
	filters[0] = new InputFilter.LengthFilter(
		35 > text.length() ? 35
			: text.length());

	editText.setFilters(filters);
	editText.setText(text);
	editText.setSelection(text.length());
	// Puts the original filter set back with the new length limit at index 0, so later typing is
	// filtered for characters again. Setting the text also fires the watcher, which leaves the
	// second button disabled because the text equals the baseline.
	allFilters[0] = filters[0];
	editText.setFilters(allFilters);
    }

    /**
     * Detaches both layers; the dialog object is not reused afterwards.
     */
    public void close() {
	parent.removeView(frame);
	parent.removeView(frameScreen);
    }

    public static SyvoVikDialog showDialog(ViewGroup parent, String title, String description,
	    ButtonResponder[] buttons, int type) {
	return new SyvoVikDialog(parent, title, description, buttons, type);
    }

    /**
     * Passing an empty string only clears the message and does not re-enable the button. A
     * non-empty message needs a two-button dialog, because it disables button2.
     */
    public void setError(String errorText) {
	this.errorText.setText(errorText);
	if (errorText.length() != 0) {
	    button2.setAlpha(0.5f);
	    button2.setEnabled(false);
	}
    }

    /**
     * The null checks cover one-button dialogs, where button2 is never created.
     */
    public void disableButtons(boolean disable) {
	if (button1 != null) {
	    button1.setEnabled(!disable);
	    if (disable) {
		button1.setAlpha(0.5f);
	    } else {
		button1.setAlpha(1f);
	    }
	}
	if (button2 != null) {
	    button2.setEnabled(!disable);
	    if (disable) {
		button2.setAlpha(0.5f);
	    } else {
		button2.setAlpha(1f);
	    }
	}
    }
}
