/*
 * Shows a full-screen popup for e-mailing a file through the server, with a To field that turns
 * typed addresses into bold, tappable recipient entries. The mTextWatcher parses each edit into
 * the mEmailrecipient list plus the pending text in currnetEnterValue. It then rebuilds the field
 * as HTML, and each ClickableSpanHandler span removes its recipient when tapped. The Send button
 * copies the list and calls sendMail, which posts name-value pairs to "/sendFile". The response
 * callback either dismisses the popup or shows the server message through setError. showSendFile
 * must run first, because it assigns the views and the popup that the other methods use.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Popup for sending a SyvoVikFile by e-mail through the server. Recipients typed into the To field
 * become tappable bold entries, up to 5.
 */
public class SendFilePopup {
	private WindowManager windowMgr;
	private Context mContext;
	private PopupWindow sendFilePopup;
	private SyvoVikApplication app;
	private SyvoVikFile cloudFile;
	private Activity activity;
	private int baseViewId = 0x1000;
	private int count = 0;
	private EditText toField = null;
	private PopupWindow popup;

	private TextView errorTextView;
	private LinearLayout errorLayout;

	final int CONTACTS_RESULT = 12298939;
	/**
	 * Only drives the remaining-characters counter under the comments field.
	 */
	final int MAX_COMMENTS_LENGTH = 280;
	/**
	 * Constructor for the class, saves context
	 * 
	 * @param context
	 *            - Context under which we run
	 */
	public SendFilePopup(WindowManager wm, Context context,
			SyvoVikFile cloudFile, Activity activity) {
		windowMgr = wm;
		mContext = context;
		app = (SyvoVikApplication) mContext.getApplicationContext();
		this.cloudFile = cloudFile;
		this.activity = activity;
	}

	/**
	 * Relies on errorTextView and errorLayout assigned in showSendFile. A null or empty text makes
	 * the layout INVISIBLE rather than GONE, so the popup keeps its space and does not shift when
	 * an error appears.
	 */
	public void setError(String text) {
		errorTextView.setText(text);
		errorLayout
				.setVisibility((text == null || text.length() == 0) ? View.INVISIBLE
						: View.VISIBLE);
	}

	/**
	 * Committed recipients, in the order they appear in the To field. Span indices and removals in
	 * the watcher refer to positions in this list.
	 */
	private ArrayList<String> mEmailrecipient;
	/**
	 * Incremented on each commit and decremented on each removal in this class. The
	 * single-character delete path uses it after decrementing as the index of the last recipient.
	 */
	private int emailPos;
	
	/**
	 * Method to show the popup for sending the file by e-mail
	 */
	public void showSendFile() {
			// Each call starts with an empty recipient list, so a reopened popup does not inherit
			// addresses from the previous one.
			mEmailrecipient = new ArrayList<String>();

			Vector<Integer> recipientTagsStart = new Vector<Integer>();

			// get the display size to place popup on it
			Display display = windowMgr.getDefaultDisplay();
			final int width = display.getWidth();
			final int height = display.getHeight();

			// load View from XML
			final LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View inflatedView = inflater.inflate(
					R.layout.send_by_email_popup, null, false);
			if (inflatedView != null) {
				errorTextView = (TextView) inflatedView.findViewById(R.id.errorTextView);
				errorLayout = (LinearLayout) inflatedView.findViewById(R.id.errorLayout);
				// Sized to the whole default display and made focusable, so the EditTexts inside
				// it can receive the soft keyboard.
				sendFilePopup = new PopupWindow(inflatedView, width, height, true);
				// On dismiss, hides the keyboard of whatever view then has focus in the activity,
				// after a 200 ms delay on the UI thread.
				sendFilePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View view = activity.getCurrentFocus();
                                        if (view != null) {
                                            view.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    InputMethodManager lManager = (InputMethodManager) activity
                                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    lManager.hideSoftInputFromWindow(view
                                                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                }
                                            }, 200L);

                                        }
                                    }
                                });
                            }
                        });

                    }
                });
				final EditText yourName = (EditText) inflatedView
						.findViewById(R.id.yournameEditText);
				final EditText commentsField = (EditText) inflatedView
						.findViewById(R.id.commenetsEditText);
				saveButton = (Button) inflatedView.findViewById(R.id.emailSend);
								

				final Button cancelButton = (Button) inflatedView
						.findViewById(R.id.emailCancel);
				final View sendBymailLayout = (View) inflatedView
						.findViewById(R.id.send_by_email);
				ImageView addToField = (ImageView) inflatedView.findViewById(R.id.toPlusImage);
				toField = (EditText) inflatedView.findViewById(R.id.toEditText);
				ImageView attachmentType = (ImageView) inflatedView.findViewById(R.id.attachmentImage);
				TextView attachmentText = (TextView) inflatedView.findViewById(R.id.attachmentText);
				commentsField.addTextChangedListener(new TextWatcher() {                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }                    
                    @Override
                    public void afterTextChanged(Editable s) {
                        TextView countTextView = (TextView)inflatedView.findViewById(R.id.countTextView);
                        // Shows how many characters remain. For example, 30 characters typed gives
                        // 280 - 30 = 250.
                        countTextView.setText(""+(MAX_COMMENTS_LENGTH-commentsField.getText().length()));
                        setError("");                       
                    }
                });
				toField.requestFocus();
				
			    // Send stays disabled and dimmed until setHtmlText sees non-empty To text.
			    saveButton.setEnabled(false);
				saveButton.setAlpha(0.5f);
				toField.addTextChangedListener(mTextWatcher);
				toField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Appending a space fires the watcher, which commits the pending text as a
						// recipient when focus leaves the field.
						if (!hasFocus && currnetEnterValue.length() > 0) {
							toField.append(" ");
						}						
					}
				});

				// The sender name comes from the session and is shown greyed out and read-only.
				yourName.setText(app.getSessionData().GetUserDisplayName());
				yourName.setTextColor(Color.GRAY);
				yourName.setEnabled(false);
				// set the save button handler
				if (null != saveButton) {
					saveButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if(mEmailrecipient != null) {
								// Appending a space first commits any pending text through the
								// watcher, so it is in mEmailrecipient before the list is copied.
								toField.append(" ");
								String[] recipient = new String[mEmailrecipient
										.size()];
								// Disables Send until the server response arrives, so a second tap
								// cannot post the same mail again.
								setButtonState(false);
								
								for (int i = 0; i < mEmailrecipient.size(); i++) {
									recipient[i] = mEmailrecipient
											.get(i);
								}
								
								sendMail(yourName.getText().toString(),
										recipient, commentsField.getText()
												.toString(), cloudFile,
										false);
							}
						}
					});
				}
				// set the cancel button handler
				if (null != cancelButton) {
					cancelButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Focuses toField first so that hidekeyBoard uses a window token that
							// belongs to this popup.
							toField.requestFocus();
							hidekeyBoard(toField);
							sendFilePopup.dismiss();
						}
					});
				}
				if(toField != null) {		
					toField.requestFocus();
				}
				if(attachmentType != null) {
					// The attachment icon is fetched asynchronously at size 32 and set when
					// ImageReady is called.
					app.getImageBank().GetImage(activity,
							cloudFile.getIconName(), 32, attachmentType, new ImageBank.ImageRequestRunnable() {
								@Override
								public void ImageReady(String URI, Drawable img) {
									attachmentType.setImageDrawable(img);									
								}
							});
				}
				
				if(attachmentText != null) {
					attachmentText.setText(cloudFile.getName());
				}
				if(addToField != null) {
					addToField.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						}
					});
				}

				if (sendFilePopup != null && sendBymailLayout != null) {
					sendFilePopup.showAtLocation(sendBymailLayout, Gravity.BOTTOM,
							0, 0);
				}
				// The keyboard is requested 200 ms later, after showAtLocation has attached the
				// popup window.
				toField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager lManager = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        lManager.showSoftInput(toField,
                                InputMethodManager.SHOW_IMPLICIT);                        
                    }
                }, 200L);
			}
	}

	Button saveButton = null;
	/**
	 * Keeps the enabled state and the look in step: full opacity when enabled, half when disabled.
	 */
	private void setButtonState(boolean state) {
        if (null != saveButton) {
        	saveButton.setEnabled(state);
        	saveButton.setAlpha(state ? 1.0f: 0.5f);
        }
    }

	/* Hide soft keyboard */
	private void hidekeyBoard(View view) {
		if (view != null) {
			InputMethodManager lManager = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			lManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Method to send the file by e-mail through the server
	 * 
	 * @param displayName
	 *            - User's logical name
	 * @param to
	 *            - Array of recipients
	 * @param comment
	 *            - Optional comment to e-mail
	 * @param file
	 *            - SyvoVikFile object to share
	 */		
	
	public void sendMail(String displayName, String[] to, String comment,
			SyvoVikFile file, boolean fShouldCCMe) {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		SyvoVikApplication app = (SyvoVikApplication) mContext
				.getApplicationContext();
		// get data
		String sessionId = app.getSessionData().getSessionId();
		String sessionSecret = app.getSessionData().getSessionSecret();

		// assemble data
		if (file.getURI() != null) {
			// uri and vabId are sent only when the file has them. The other fields are always
			// sent, even when empty.
			nameValuePairs.add(new BasicNameValuePair("uri", file.getURI()));
		}
		if (file.getVabId() != null) {
			nameValuePairs.add(new BasicNameValuePair("vabId", file.getVabId()));
		}
		nameValuePairs.add(new BasicNameValuePair("displayName", displayName));
		nameValuePairs.add(new BasicNameValuePair("sessionId", sessionId));
		nameValuePairs
				.add(new BasicNameValuePair("sessionSecret", sessionSecret));
		nameValuePairs.add(new BasicNameValuePair("comment", comment));

		// Adds one "to" pair per recipient under the same key. An empty array therefore sends no
		// "to" pair at all.
		for (int t = 0; t < to.length; t++) {
			nameValuePairs.add(new BasicNameValuePair("to", to[t]));
		}
		// get a responder for data
		app.performHttp("/sendFile", 1,
				JSONObject.class, nameValuePairs, activity, new HttpResponseRunnable<JSONObject>() {
					@Override
					public void run() {
						// The button is re-enabled whatever the outcome. A response with neither
						// an "ok" status nor an "error" key leaves the popup open with no message.
						try {
							setButtonState(true);
							if (jsonRoot.has("status")
									&& jsonRoot.getString("status")
											.equals("ok")) {
								sendFilePopup.dismiss();
								toField.requestFocus();
								hidekeyBoard(toField);
							} else if (jsonRoot.has("error")) {
								// The server's "msg" text becomes the exception message, and the
								// catch block below shows it through setError.
								throw new Exception(jsonRoot.getString("msg"));
							}
						} catch (Exception ex) {
							setError(ex.getMessage());
							setButtonState(true);
							ex.printStackTrace();
						}
					}
				});
	}

	/**
	 * Text typed after the last committed recipient that has not yet been ended by a separator.
	 */
	private String currnetEnterValue = "";

	TextWatcher mTextWatcher = new TextWatcher() {
		// Text length before the change. onTextChanged compares it with the new length to tell
		// growth from deletion.
		private int beforeLength;
		// HTML built by setToText and rendered by setHtmlText. It is the only source for what the
		// field shows after each edit.
		private String editTextValue = "";

		public void afterTextChanged(Editable mEditable) {
			setHtmlText();
			// Hiding the keyboard at 5 recipients pairs with onTextChanged ignoring all further
			// growth.
			if (mEmailrecipient != null && mEmailrecipient.size() == 5) {
				hidekeyBoard(toField);
			}
		}

		private void setHtmlText() {
			// The watcher is detached while the text is replaced. Otherwise setText would fire
			// onTextChanged again and parse the rendered text as new input.
			toField.removeTextChangedListener(mTextWatcher);
			toField.setText(Html.fromHtml(editTextValue),
					TextView.BufferType.SPANNABLE);
			toField.setSelection(toField.getText().length());
			toField.addTextChangedListener(mTextWatcher);
			Spannable spans = toField.getText();
			Integer[] spaceIndices = getSpaceIndices(toField.getText().toString(),
					' ');
			// Each recipient is rendered as "name;" followed by a space, so recipient i ends at
			// the i-th space. For "a; bc; " the spaces are at 2 and 6, so span 0 covers 0..2 and
			// span 1 covers 3..6.
			int mStartEmail = 0;
			for (int i = 0; i < mEmailrecipient.size(); i++) {
				if (i < mEmailrecipient.size()) {
					int endPosition = 0;
					try {
						if (i < spaceIndices.length) {
							endPosition = spaceIndices[i];
						} else {
							endPosition = spans.length();
						}
						spans.setSpan(new ClickableSpanHandler(i), mStartEmail,
								endPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mStartEmail = endPosition + 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Any text in the field, including pending text alone, enables Send.
			saveButton.setEnabled(toField.getText().length() > 0);
			saveButton.setAlpha(toField.getText().length() > 0 ? 1.0f : 0.5f);
			// LinkMovementMethod is what delivers taps to the ClickableSpans.
			toField.setMovementMethod(LinkMovementMethod.getInstance());
			setError("");
		}

		// Span over one rendered recipient; it holds that recipient's index in mEmailrecipient.
		class ClickableSpanHandler extends ClickableSpan {
			int mPosition;

			public ClickableSpanHandler(int position) {
				mPosition = position;
			}

			@Override
			public void onClick(View widget) {
				// Removes the recipient from the model, then rebuilds the HTML and re-renders it,
				// so later spans are recreated with their new indices.
				mEmailrecipient.remove(mPosition);
				emailPos--;
				setToText();
				setHtmlText();
			}

			/**
			 * Left empty so the default link colour and underline are not applied, and entries
			 * keep the bold font look.
			 */
			@Override
			public void updateDrawState(TextPaint ds) {
			}
		}

		// Returns every position of aChar in ascending order. For "a; b; " it returns [2, 5]; for
		// a string without aChar it returns an empty array.
		public Integer[] getSpaceIndices(final String aString, final char aChar) {

			int pos = aString.indexOf(aChar, 0);
			final List<Integer> indices = new ArrayList<Integer>();
			while (pos != -1) {
				indices.add(pos);
				pos = aString.indexOf(aChar, pos + 1);
			}
			return indices.toArray(new Integer[] {});
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			beforeLength = s.length();
		}

		// Removes from the model what the old text held at start..start+before: each recipient
		// the range touches and the covered part of the pending entry.
		private void removeRange(int start, int before) {
			int end = start + before;
			int offset = 0;
			for (int i = 0; i < mEmailrecipient.size(); i++) {
				// Each recipient occupies its length plus 2 in the old text (";" and a space). For
				// "ab" and "cd" that is 0..4 and 4..8. offset keeps advancing after a removal
				// because start and end are positions in the old text.
				int next = offset + mEmailrecipient.get(i).length() + 2;
				if (start < next && end > offset) {
					mEmailrecipient.remove(i--);
					emailPos--;
				}
				offset = next;
			}
			// The pending text begins where the recipients end, so the range is shifted by offset
			// to index into it. For example, deleting 5..6 in "ab; cd; " gives from 0 and to -2,
			// so the pending text is untouched.
			int from = Math.max(0, start - offset);
			int to = Math.min(currnetEnterValue.length(), end - offset);
			if (to > from) {
				currnetEnterValue = currnetEnterValue.substring(0, from)
						+ currnetEnterValue.substring(to);
			}
		}

		// Recipient parser. When the text grows and the inserted text is exactly a space, ';' or
		// ',', the pending entry is committed as a recipient. Any other inserted text is added to
		// the end of the pending entry, wherever the cursor is, after any text it replaces is
		// removed. Once 5 recipients exist, all growth is ignored. A separator with no pending
		// text is ignored too.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			int mLatextLength = s.length();
			// A change that does not lengthen the text and removes one character takes that
			// character off the pending entry, or if there is no pending text, the last
			// recipient is removed. Larger removals and replacements remove what they covered.
			if (beforeLength < mLatextLength) {
				// The inserted text is count characters starting at start in the new text.
				CharSequence mCharSequence = s.subSequence(start, start + count);
				// The early return skips setToText, so editTextValue is unchanged and the
				// re-render in afterTextChanged drops the typed character from the field.
				if (mEmailrecipient.size() == 5
						|| ((currnetEnterValue.length() == 0 && (mCharSequence
								.toString().equals(" ")
								|| mCharSequence.toString().equals(";")
								|| mCharSequence.toString().equals(","))))) {
					return;
				} else if (mCharSequence.toString().equals(" ")
						|| mCharSequence.toString().equals(";")
						|| mCharSequence.toString().equals(",")) {
					// Commits the pending entry; the separator itself is not stored, because
					// setToText adds ";" when rendering.
					emailPos++;
					mEmailrecipient.add(currnetEnterValue);
					currnetEnterValue = "";

				} else {
					if (before > 0) {
						removeRange(start, before);
					}
					if (start == (s.length() - 1)) {
						currnetEnterValue = currnetEnterValue
								+ mCharSequence.toString();
					} else {
						StringBuffer mBuffer = new StringBuffer();
						mBuffer.append(currnetEnterValue);
						mBuffer.append(mCharSequence);
						currnetEnterValue = mBuffer.toString();
					}
				}
			} else if (before > 1 || count > 0) {
				removeRange(start, before);
				currnetEnterValue = currnetEnterValue
						+ s.subSequence(start, start + count).toString();
			} else {
				// One backspace: it trims the pending text if there is any. Otherwise it removes
				// the last recipient whole, even when only its "; " was deleted.
				if (currnetEnterValue.length() > 0) {
					currnetEnterValue = currnetEnterValue.substring(0,
							currnetEnterValue.length() - 1);
				} else {
					emailPos--;
					mEmailrecipient.remove(emailPos);
				}
			}
			// Every path except the early return rebuilds editTextValue, which afterTextChanged
			// then renders.
			setToText();
		}

		private void setToText() {
			editTextValue = "";
			for (int i = 0; i < mEmailrecipient.size(); i++) {
				editTextValue = editTextValue + "<font ><b>"
						+ mEmailrecipient.get(i) + ";"
						+ "</b></font>" + " ";
			}
			// The pending text is added without markup, so only committed recipients appear bold
			// and tappable.
			editTextValue = editTextValue+currnetEnterValue;
		}

	};
}
