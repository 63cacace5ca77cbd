/*
 * Runs the note composer under a file: it wires the note field, post button, character counter,
 * progress bar and shared/private switch found in a container. `buildLayout` must run before any
 * other method because it looks up every view the others touch. Each text edit posts the
 * remaining-character count to `progressHandler`, which redraws and recolours the bar, while the
 * watcher itself shows the counter and enables the button. Posting builds an `AddNoteTask` and
 * runs it through `BackgroundTaskExecutor`, whose response handler clears the field and reports
 * the note through `addNoteListener` and `Tracker`.
 */
package com.syvovik.client.presentation.filespace.components;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.crypto.Hashing;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.AddNoteTask;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.filespace.AddNoteListener;

public class FileSpaceAddNoteComponent {

    private final static Logger LOGGER = Logger.getInstance(FileSpaceAddNoteComponent.class);
    private final static int MAX_NOTE_LENGTH = 480;
    private final static int SHOW_COUNTER_THRESHOLD = 25;

    private ViewableItem item;
    private EditText noteEditText;
    private TextView counterText;
    private View addNoteButton;
    private ProgressBar counterProgress;
    private View addNoteMetrics;
    private ClipDrawable progressClipDrawable;
    private AddNoteTask addNoteTask;
    private Switch noteVisibilitySwitch;
    private TextView noteVisibilityText;
    private BaseActivity activity;
    private final AddNoteListener addNoteListener;

    /**
     * Receives the remaining-character count in `msg.what` and sets it as the bar's progress. The
     * `ClipDrawable` wrapping `progressShapeDrawable` is created and installed only on the first
     * message. Later messages just recolour the shared paint and invalidate the bar.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int delta = msg.what;
            counterProgress.setProgress(delta);
            progressShapeDrawable.getPaint().setColor(
                    Color.parseColor(getProgressColor(delta)));

            if (progressClipDrawable == null) {
                progressClipDrawable = new ClipDrawable(progressShapeDrawable, Gravity.LEFT,
                        ClipDrawable.HORIZONTAL);
                counterProgress.setProgressDrawable(progressClipDrawable);
            }
            counterProgress.invalidate();
        }

    };;

    private ShapeDrawable progressShapeDrawable = new ShapeDrawable();


    /**
     * The `BaseActivity` kept here is used for the response handler and task executor.
     * `buildLayout` receives its own activity, which it uses for strings and fullscreen mode.
     */
    public FileSpaceAddNoteComponent(final AddNoteListener addNoteListener, BaseActivity activity) {
        this.addNoteListener = addNoteListener;
        this.activity = activity;
    }

    public void buildLayout(final FileViewActivity activity, final ViewableItem crtItem, final ViewGroup container) {
        LOGGER.d("buildLayout()");
        item = crtItem;
        noteEditText = (EditText) container.findViewById(R.id.note_text);
        counterText = (TextView) container.findViewById(R.id.counterText);
        addNoteButton = container.findViewById(R.id.add_note_btn);
        addNoteMetrics = container.findViewById(R.id.noteMetrics);
        noteVisibilitySwitch = (Switch) container.findViewById(R.id.noteVisibilitySwitch);
        noteVisibilityText = (TextView) container.findViewById(R.id.noteVisibilityText);
        counterProgress = (ProgressBar) container.findViewById(R.id.progressBar);
        // The bar starts full, matching an empty note with all 480 characters remaining.
        counterProgress.setProgress(MAX_NOTE_LENGTH);
        addNoteButton.setOnClickListener(globalClickListener);
        enableAddNote(false);
        noteVisibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    noteVisibilityText.setText(activity.getString(R.string.shared_message));
                    Tracker.get().add("Note Type", Tracker.NoteType.Shared.name()).logEventWithParams("FileSpace.NewComment.Toggle");
                } else {
                    noteVisibilityText.setText(activity.getString(R.string.private_message));
                    Tracker.get().add("Note Type", Tracker.NoteType.Private.name()).logEventWithParams("FileSpace.NewComment.Toggle");
                }
            }
        });

        // The visibility switch is hidden for unshared items. `addNote` then sends the third task
        // argument as true.
        if (!crtItem.isShared()) {
            noteVisibilitySwitch.setVisibility(View.GONE);
            noteVisibilityText.setVisibility(View.GONE);
        }

        noteEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNoteListener.onAddingNote();
                Tracker.get().logEventWithParams("FileSpace.NewComment.TextEntry.Focus");
            }
        });

        noteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus leaves fullscreen mode. It also calls `performClick`, so the click
                // listener above fires and reports `onAddingNote` even when focus came without a
                // tap. The metrics row is visible only while the field has focus.
                if (hasFocus) {
                    activity.setFullscreenMode(false);
                    noteEditText.performClick();
                    addNoteMetrics.setVisibility(View.VISIBLE);

                } else {
                    addNoteMetrics.setVisibility(View.GONE);
                }

            }
        });

        noteEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The remaining count goes negative once the text passes 480 characters. With 455
                // characters, for example, the remaining count is 25, so the counter appears
                // showing "25".
                int delta = MAX_NOTE_LENGTH - s.length();
                progressHandler.sendEmptyMessage(delta);

                if (delta <= SHOW_COUNTER_THRESHOLD) {
                    counterText.setVisibility(View.VISIBLE);
                    counterText.setText(String.valueOf(delta));
                } else {
                    if (counterText.getVisibility() != View.GONE) {
                        counterText.setVisibility(View.GONE);
                    }
                }
                // The button is disabled only when the trimmed text is empty and the limit is not
                // exceeded. It is enabled in every other case.
                if (TextUtils.isEmpty(s.toString().trim()) && delta >= 0) {
                    addNoteButton.setBackgroundResource(R.drawable.post_button_disabled);
                    enableAddNote(false);

                } else {
                    addNoteButton.setBackgroundResource(R.drawable.filespace_post_btn_drw);
                    enableAddNote(true);
                }
            }
        });
    }

    /**
     * Colours shade from green (all characters left) to red (none left). For 480 remaining, green
     * is 255 and red is 0, giving "#00FF00". For 240 remaining, green is 255*240/480 = 127 and red
     * is 128, giving "#807F00". Negative counts clamp to 0, giving "#FF0000". The alpha is 0, so
     * the top byte is empty and "%06X" yields exactly six digits.
     */
    private String getProgressColor(int remainingChars) {
        int greenValue = 255 * Math.max(remainingChars, 0) / MAX_NOTE_LENGTH;
        int redValue = 255 - greenValue;
        int blueValue = 0;

        return String.format("#%06X", Color.argb(0, redValue, greenValue, blueValue));
    }

    private View.OnClickListener globalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.add_note_btn:
                    String newNote = noteEditText.getText().toString();
                    // Whitespace-only text is rejected here as well, so a click never posts a
                    // blank note.
                    if (!TextUtils.isEmpty(newNote) && !TextUtils.isEmpty(newNote.trim())) {
                        enableAddNote(false);
                        addNoteListener.onAddingNote();
                        addNote(noteEditText.getText().toString());
                    }
                    break;
            }
        }
    };

    private void enableAddNote(boolean flag) {
        addNoteButton.setEnabled(flag);
    }

    private void addNote(final String message) {
        LOGGER.d("addNote()");
        enableAddNote(false);

        // Any previous task's notification is cancelled before the field is overwritten by the new
        // task.
        if (addNoteTask != null) {
            addNoteTask.cancelNotification();
        }
        // The third argument is false only when the metrics row is showing (field focused) and the
        // switch is both visible and checked. It is true in all other cases, including every
        // unshared item.
        addNoteTask = new AddNoteTask(item.getUri(), message, addNoteMetrics.getVisibility() == View.VISIBLE
                && noteVisibilitySwitch.getVisibility() == View.VISIBLE && noteVisibilitySwitch.isChecked() ? false : true);

        GenericResponseHandler<StatusDto> addNoteHandler = new GenericResponseHandler<StatusDto>(activity) {

            @Override
            public void onSuccess(final StatusDto result) {
                // Clearing focus first hides the metrics row through the focus listener. UI
                // updates then run only while the handler's weakly held activity is still alive.
                noteEditText.clearFocus();
                final Activity activity = weakReferenceActivity.get();
                if (activity != null) {
                    enableAddNote(true);
                    noteEditText.setText("");
                    addNoteListener.onNoteAdded();
                    Tracker.get().add("Result", Tracker.Result.Success.toString()).add("File Id", Hashing.sha1(item.getUri()));
                    // The note type recorded here reads the switch as it stands when the response
                    // arrives.
                    if (noteVisibilitySwitch.getVisibility() == View.VISIBLE && noteVisibilitySwitch.isChecked()) {
                        Tracker.get().add("Note Type", Tracker.NoteType.Shared.name());
                    } else {
                        Tracker.get().add("Note Type", Tracker.NoteType.Private.name());
                    }
                    Tracker.get().add("Note length", String.valueOf(message.length())).logEventWithParams("FileSpace.NewComment.PostButton");

                }
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                // The button is not re-enabled here. The next text change decides its state.
                super.onError(errorCause);
                Tracker.get().add("Result", Tracker.Result.Failure.toString()).add("Error cause", errorCause.getUserMessage()).add("File id", Hashing.sha1(item.getUri()))
                        .logEventWithParams("FileSpace.NewComment.PostButton");
            }
        };

        addNoteTask.setResponseHandler(addNoteHandler);
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(addNoteTask, activity);
    }

    /**
     * Call this after `onFileChanged`, since swapping the item alone changes no views.
     */
    public void refresh() {
        LOGGER.d("refresh()");

        if (item.isShared()) {
            noteVisibilitySwitch.setVisibility(View.VISIBLE);
            noteVisibilityText.setVisibility(View.VISIBLE);
        } else {
            noteVisibilitySwitch.setVisibility(View.GONE);
            noteVisibilityText.setVisibility(View.GONE);
        }
    }

    public void onFileChanged(final ViewableItem newFile) {
        LOGGER.d("onFileChanged()");
        item = newFile;
    }

    /**
     * Only the note field's line limit reacts to configuration changes.
     */
    public void onConfigChanged(int maxLines) {
        noteEditText.setMaxLines(maxLines);

    }
}
