/*
 * Shows the notes of one viewable item in a pull-to-refresh list, pages through them with a "load
 * more" footer, and edits or deletes the selected note through dialogs and background tasks.
 * Pull-to-refresh and the footer both go through retrieveNotes, which starts a ListNotesTask. On
 * success it records the loaded span, sets the footer's next page, and hands the notes to the
 * adapter. The adapter holds the selection, and the edit and delete paths read the note at its
 * selected position, so a note must be selected first. buildLayout has to run before any refresh
 * or footer click, because the response handlers use the views it stores.
 */
package com.syvovik.client.presentation.filespace.components.list;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.EditNoteTask;
import com.syvovik.client.business.task.ListNotesTask;
import com.syvovik.client.business.task.RemoveNoteTask;
import com.syvovik.client.business.webclient.model.dto.NotesListDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuListener;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.filebrowser.components.list.ListClickListener;
import com.syvovik.client.presentation.filespace.FilespaceContextualMenuListener;
import com.syvovik.client.presentation.filespace.FilespaceListNoteListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Class in charge with handling the notes list, the note edit operation and the note delete operations.
 */
public class FileSpaceList
	  implements FilespaceContextualMenuListener, View.OnClickListener
{
	private final Logger LOGGER = Logger.getInstance(FileSpaceList.class);
	/**
	 * A request for page n asks for (n + 1) * 25 notes, so page 0 asks for 25 and page 2 asks for
	 * 75.
	 */
	private static final int NOTE_PAGE_SIZE = 25;
	/**
	 * Stored in loadMore_pageNumber when a response reports no more pages. Real page numbers start
	 * at 0 and only grow, so -1 never clashes with them.
	 */
	private static final int NO_MORE_PAGES = -1;
	private PullToRefreshListView listView;
	private NotesAdapter notesAdapter;
	private View loadMoreView;
	private ViewGroup emptyContainer;
	/**
	 * Id of the last note in the latest successful response that had more pages, passed as the
	 * start id when the footer is clicked.
	 */
	private String loadMore_startFromNoteId;
	/**
	 * The page the footer requests next, or NO_MORE_PAGES, in which case footer clicks do nothing.
	 */
	private int loadMore_pageNumber = 0;
	private ViewableItem currItem;
	/**
	 * Together with startFromNoteId, this is the span of the last successful load, which refresh()
	 * requests again. Both are written only in the list task's onSuccess.
	 */
	private int pageNumber = 0;
	private String startFromNoteId;
	private EditText noteEditArea;
	private Dialog editDialog;
	private BaseActivity activity;
	private ListNotesTask notesListTask;
	private RemoveNoteTask removeNoteTask;
	/**
	 * Passed as the last argument of every ListNotesTask built here.
	 */
	private Integer filterByNoteType;
	private final FilespaceListNoteListener listnoteListener;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            Activity in which fragment having this attached child is
	 * @param listNoteListener
	 *            The callback that the root component needs in order to forward communication to the listeners that
	 *            actually execute the requested operations (edit, delete)
	 * @param contextualMenuItemsListener
	 *            The item UI listener
	 */
	public FileSpaceList(BaseActivity activity, FilespaceListNoteListener listNoteListener,
	                     ContextualMenuListener<NotesListDto.NoteDto> contextualMenuItemsListener)
	{
		this.activity = activity;
		this.listnoteListener = listNoteListener;
		List<NotesListDto.NoteDto> notes = new ArrayList<NotesListDto.NoteDto>();
		this.notesAdapter = new NotesAdapter(activity, notes, contextualMenuItemsListener,
		      new ListClickListener()
		      {
			      @Override
			      public void onItemClick(int position, View selectedView)
			      {
				      // Any position outside 0 to getCount() - 1 counts as a deselection, for
				      // example -1 or a position equal to getCount().
				      if (position == -1 || position >= notesAdapter.getCount())
				      {
					      listnoteListener.onNoteUnselected();
				      }
				      else
				      {
					      listnoteListener.onNoteSelected(notesAdapter.getItem(position), selectedView);
				      }
			      }
		      });
	}

	/**
	 * Stores the views that the list callbacks later use, sets up the footer and the empty state,
	 * and attaches the adapter.
	 */
	public void buildLayout(final BaseActivity activity, ViewableItem currItem, ViewGroup container)
	{
		LOGGER.d("buildLayout()");
		this.currItem = currItem;
		this.activity = activity;
		this.listView = (PullToRefreshListView) container.findViewById(R.id.list);
		this.loadMoreView = View.inflate(activity, R.layout.notes_load_more, null);
		this.emptyContainer = (ViewGroup) container.findViewById(R.id.empty_container);

		this.loadMoreView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (loadMore_pageNumber != FileSpaceList.NO_MORE_PAGES)
				{
					// The fields are updated when the response succeeds, so a later refresh() asks
					// for the same span that load more reached.
					retrieveNotes(null, loadMore_pageNumber, loadMore_startFromNoteId);
					Tracker.get().logEventWithParams("FileSpace.Loadmore");
				}
			}
		});
		// The footer stays invisible until a response reports more pages. INVISIBLE keeps its
		// space in the list, unlike GONE.
		this.loadMoreView.setVisibility(View.INVISIBLE);

		// The footer is added before the adapter is set at the end of this method, which is the
		// order older ListView versions require.
		this.listView.getRefreshableView().addFooterView(loadMoreView);
		this.listView.getRefreshableView().setLongClickable(true);

		PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pull-to-refresh reloads the span recorded by the last successful load, not just
				// the first page.
				refresh();
			}
		};
		this.listView.setOnRefreshListener(refreshListener);

		// create the empty state view
		this.emptyContainer.setVisibility(View.GONE);
		// The empty state is filled in once here and stays hidden until a response comes back with
		// no notes.
		ImageView iconContainer = (ImageView) emptyContainer.findViewById(R.id.iconContainer);
		TextView emptyText = (TextView) emptyContainer.findViewById(R.id.emptyText);

		iconContainer.setImageDrawable(activity.getResources().getDrawable(R.drawable.noactivity_icon));
		emptyText.setText(activity.getString(R.string.filespace_no_activity_text));

		this.listView.getRefreshableView().setAdapter(notesAdapter);
	}

	public void deselectNote()
	{
		// Clears the adapter's selection and tells the listener, so the menu tied to the selected
		// note is reset as well.
		LOGGER.d("deselectNote()");
		// reset the adapter and the menu
		this.notesAdapter.setItemDeselected();
		this.listnoteListener.onNoteUnselected();
	}

	/**
	 * Method in charge with refreshing the list of notes
	 */
	public void refresh()
	{
		LOGGER.v("refresh()");

		// Deselecting first keeps the adapter's selected position from carrying over onto a list
		// whose contents are about to be replaced.
		this.deselectNote();
		// set a generic response handler that resets the refresh flag and which handles the error
		GenericResponseHandler<NotesListDto> noteListHandler = new GenericResponseHandler<NotesListDto>(activity)
		{
			@Override
			public void onSuccess(NotesListDto result)
			{
				listnoteListener.onListRefreshed();
				listView.onRefreshComplete();
			}

			@Override
			public void onError(SyvoVikException errorCause)
			{
				super.onError(errorCause);
				listView.onRefreshComplete();
				listnoteListener.onError();
			}
		};
		// Uses the stored page and start id, so after two load mores a refresh asks for page 2,
		// which is 75 notes.
		retrieveNotes(noteListHandler, pageNumber, startFromNoteId);
	}

	/**
	 * Method in charge with performing the list notes call and filtering the results
	 */
	private void retrieveNotes(final GenericResponseHandler<NotesListDto> noteListHandler, final int pageNumber,
	                           final String startFromNoteId)
	{
		LOGGER.d("retrieveNotes()");
		// Only the newest list task is kept in the field. The one it replaces has
		// cancelNotification called on it first.
		if (this.notesListTask != null)
		{
			this.notesListTask.cancelNotification();
		}
		// The second and third arguments are 0 and (pageNumber + 1) * NOTE_PAGE_SIZE. Each load
		// more therefore asks for one page more than before, for example 50 notes for page 1.
		this.notesListTask = new ListNotesTask(this.currItem.getUri(), 0, (pageNumber + 1) * FileSpaceList.NOTE_PAGE_SIZE,
		      startFromNoteId, this.filterByNoteType);
		this.notesListTask.setResponseHandler(new GenericResponseHandler<NotesListDto>(activity)
		{
			@Override
			public void onSuccess(NotesListDto result)
			{
				LOGGER.d("Handling listNotes onSuccess()");
				// These fields change only on success, so after a failed request, refresh still
				// asks for the last span that loaded.
				FileSpaceList.this.pageNumber = pageNumber;
				FileSpaceList.this.startFromNoteId = startFromNoteId;
				// With more pages, the footer shows, and the next click continues from the last
				// returned note at the next page. For example, after page 0 succeeds,
				// loadMore_pageNumber becomes 1.
				if (result.hasMorePages())
				{
					loadMoreView.setVisibility(View.VISIBLE);
					loadMore_startFromNoteId = result.getNotes().get(result.getNotes().size() - 1).getNoteId();
					loadMore_pageNumber = pageNumber + 1;
				}
				else
				{
					loadMoreView.setVisibility(View.INVISIBLE);
					loadMore_pageNumber = FileSpaceList.NO_MORE_PAGES;
				}
				// The adapter is updated after the paging state, and the caller's handler runs
				// only after both.
				this.refreshListAdapter(result.getNotes());

				// call the given response handler
				if (noteListHandler != null)
				{
					noteListHandler.onSuccess(result);
				}
			}

			@Override
			public void onError(SyvoVikException errorCause)
			{
				// Load more passes no handler, so its errors are handled by the default handler.
				if (noteListHandler != null)
				{
					noteListHandler.onError(errorCause);
				}
				else
				{
					super.onError(errorCause);
				}
			}

			// An empty result hides the whole list, including its pull-to-refresh area, and shows
			// the empty container in its place. A non-empty result does the opposite.
			private void refreshListAdapter(List<NotesListDto.NoteDto> notes)
			{
				if (notes.size() > 0)
				{
					emptyContainer.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				else
				{
					emptyContainer.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}

				// The adapter is cleared before it is handed the result, so each response replaces
				// what the list showed rather than adding to it.
				notesAdapter.clear();
				notesAdapter.notifyContentChanged(notes);
				notesAdapter.notifyDataSetChanged();
			}
		});
		// execute the task
		BackgroundTaskExecutor.getInstance().executeBackgroundTask(this.notesListTask, this.activity);
	}

	/**
	 * Generates a new dialog with a pre-created note edit input. The dialog will contain a special view which will
	 * provide edit capabilities for an existing notes
	 */
	public void showEditDialog()
	{
		LOGGER.d("showEditDialog()");
		// The dialog and its views are built only on the first call and reused after that.
		// noteEditArea is assigned only here, so the button clicks in onClick depend on this
		// having run.
		if (this.editDialog == null)
		{
			this.editDialog = new Dialog(this.activity);
			View editLayout = View.inflate(this.activity, R.layout.note_edit, null);

			Button cancelEditBtn = findViewById(editLayout, R.id.cancel_edit_btn);
			cancelEditBtn.setOnClickListener(this);
			final Button editNoteBtn = findViewById(editLayout, R.id.save_edit_note_btn);
			editNoteBtn.setOnClickListener(this);
			this.noteEditArea = findViewById(editLayout, R.id.input_dialog_edit);
			// Disables save whenever the text is empty after trimming, so "   " leaves the button
			// disabled.
			this.noteEditArea.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
					if (TextUtils.isEmpty(s.toString().trim()))
					{
						editNoteBtn.setEnabled(false);
					}
					else
					{
						editNoteBtn.setEnabled(true);
					}
				}
			});

			// requestWindowFeature has to come before setContentView, as Android requires.
			this.editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.editDialog.setContentView(editLayout);
			// The dialog cannot be closed by back or by an outside touch, so only the cancel and
			// save buttons close it.
			this.editDialog.setCancelable(false);
			this.editDialog.setCanceledOnTouchOutside(false);
		}
		// A dialog that is already showing is closed, then refilled and shown again below.
		if (this.editDialog.isShowing())
		{
			this.editDialog.dismiss();
		}
		// set the selected note text into EditTextView and place focus
		String noteText = this.notesAdapter.getItem(this.notesAdapter.getSelectedPos()).getText();
		this.noteEditArea.setText(noteText);
		// Puts the cursor at the end of the existing text.
		this.noteEditArea.setSelection(noteText.length());

		this.editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		this.editDialog.show();
	}

	/**
	 * Runs task to edit note
	 */
	private void editNote(String message)
	{
		LOGGER.d("editNote()");
		// Only the text changes: the note id and the private flag are taken from the selected note
		// as they stand.
		NotesListDto.NoteDto note = this.notesAdapter.getItem(this.notesAdapter.getSelectedPos());
		EditNoteTask editNoteTask = new EditNoteTask(note.getNoteId(), message, note.isPrivate());

		GenericResponseHandler<StatusDto> editNoteHandler = new GenericResponseHandler<StatusDto>(this.activity)
		{
			@Override
			public void onSuccess(StatusDto result)
			{
				// On success, the list is reloaded through refresh(), which also clears the
				// selection.
				FileSpaceList.this.refresh();
				FileSpaceList.this.hideKeyboard(noteEditArea);
				Tracker.get().add("Result", Tracker.Result.Success.toString())
				      .logEventWithParams("Filespace.comment.contextmenu.EditConfirmation");
			}

			@Override
			public void onError(SyvoVikException errorCause)
			{
				Tracker.get().add("Result", Tracker.Result.Failure.toString())
				      .logEventWithParams("Filespace.comment.contextmenu.EditConfirmation");
				// display message
				new DialogProvider(FileSpaceList.this.activity).showErrorDialog(errorCause.getUserMessage(), null);
			}
		};
		editNoteTask.setResponseHandler(editNoteHandler);
		// execute the task
		BackgroundTaskExecutor.getInstance().executeBackgroundTask(editNoteTask, this.activity);
	}

	/**
	 * Unchecked cast to the type the caller expects. A wrong type fails with ClassCastException
	 * where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends View> T findViewById(View rootView, int id)
	{
		return (T) rootView.findViewById(id);
	}

	@Override
	public void onClick(View v)
	{
		// Both dialog buttons share this listener and are told apart by their view ids.
		switch (v.getId())
		{
			case R.id.cancel_edit_btn:
				this.hideKeyboard(this.noteEditArea);
				this.editDialog.dismiss();
				Tracker.get().add("Action", Tracker.Action.Dismiss.toString())
				      .logEventWithParams("Filespace.comment.contextmenu.Action");
				break;
			case R.id.save_edit_note_btn:
				// The untrimmed text is checked here, while the text watcher keeps the button
				// disabled for text that is blank after trimming.
				String newEdit = this.noteEditArea.getText().toString();
				if (!TextUtils.isEmpty(newEdit))
				{
					this.hideKeyboard(this.noteEditArea);
					this.editDialog.dismiss();
					this.listnoteListener.onNoteEdited(this.noteEditArea.getText().toString());
					// The listener is told about the edit before the edit task starts. The list
					// itself is updated only once the task succeeds and refresh() runs.
					this.onItemEdited(this.noteEditArea.getText().toString());
					Tracker.get().add("Action", Tracker.Action.Edit.toString())
					      .logEventWithParams("Filespace.comment.contextmenu.Action");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Handler for edit event
	 * 
	 * @param message
	 *            The message
	 */
	private void onItemEdited(String message)
	{
		// Blank text starts no task. notifyDataSetChanged runs as soon as the task is queued,
		// before any result comes back.
		if (!TextUtils.isEmpty(message))
		{
			this.editNote(message);
			this.notesAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides the soft keyboard shown for the given view.
	 */
	private void hideKeyboard(View crtFocus)
	{
		try
		{
			InputMethodManager inputManager = (InputMethodManager) this.activity
			      .getSystemService(Context.INPUT_METHOD_SERVICE);
			if (crtFocus != null)
			{
				// A null view is skipped, and HIDE_NOT_ALWAYS means the keyboard is not hidden if
				// the user opened it explicitly.
				inputManager.hideSoftInputFromWindow(crtFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		catch (Throwable ignore)
		{ // we don't want an exception in case we call this and
			// we are not able to hide the keyboard
		}
	}

	/**
	 * Generates a new dialog with a delete notification dialog, in which a positive and a negative button will be
	 * available with respective actions
	 */
	public void showDeleteDialog()
	{
		LOGGER.d("showDeleteDialog()");
		// The positive button deletes the selected note, and the negative one only logs the
		// dismissal.
		new DialogProvider(this.activity).showMessageDialog(this.activity.getString(R.string.delNotePlaceHolder), null,
		      this.activity.getString(R.string.button_delete), false, new ButtonDialog.DialogListener()
		      {
			      @Override
			      public void onPositiveClick(ButtonDialog dialog)
			      {
				      super.onPositiveClick(dialog);
				      FileSpaceList.this.deleteNote();
				      Tracker.get().add("Action", Tracker.Action.Delete.toString())
				            .logEventWithParams("Filespace.comment.contextmenu.Action");
			      }

			      @Override
			      public void onNegativeClick(ButtonDialog dialog)
			      {
				      super.onNegativeClick(dialog);
				      Tracker.get().add("Action", Tracker.Action.Dismiss.toString())
				            .logEventWithParams("Filespace.comment.contextmenu.Action");
			      }
		      });
	}

	/**
	 * Runs task to delete note
	 */
	public void deleteNote()
	{
		LOGGER.d("deleteNote()");
		// before calling the remove task we must check and cancel the existing task if applicable
		if (this.removeNoteTask != null)
		{
			this.removeNoteTask.cancelNotification();
		}
		// The note id is read from the selection now, while the task is built, so a later change
		// of selection does not change which note is removed.
		this.removeNoteTask = new RemoveNoteTask(this.notesAdapter.getItem(this.notesAdapter.getSelectedPos()).getNoteId());

		GenericResponseHandler<StatusDto> removeNoteHandler = new GenericResponseHandler<StatusDto>(this.activity)
		{
			@Override
			public void onSuccess(StatusDto result)
			{
				// Success clears the selection and reloads the list. Failure below only clears the
				// selection and shows the error, leaving the list as it was.
				FileSpaceList.this.deselectNote();
				FileSpaceList.this.refresh();
				Tracker.get().add("Result", Tracker.Result.Success.toString())
				      .logEventWithParams("Filespace.comment.contextmenu.DeleteConfirmation");
			}

			@Override
			public void onError(SyvoVikException errorCause)
			{
				FileSpaceList.this.deselectNote();
				Tracker.get().add("Result", Tracker.Result.Failure.toString())
				      .logEventWithParams("Filespace.comment.contextmenu.DeleteConfirmation");

				new DialogProvider(FileSpaceList.this.activity).showErrorDialog(errorCause.getUserMessage(), null);
			}
		};
		this.removeNoteTask.setResponseHandler(removeNoteHandler);
		// execute the task
		BackgroundTaskExecutor.getInstance().executeBackgroundTask(this.removeNoteTask, this.activity);
	}

	@Override
	public void onMenuShown()
	{
		LOGGER.d("onMenuShown()");
		// If the selected note is at or below the second-to-last visible row, the list scrolls to
		// the row after it. For example, with 1 header and last visible position 10, the threshold
		// is 8, so note 8 scrolls to position 1 + 9 = 10.
		int lastSelectedNotePos = this.notesAdapter.getSelectedPos();
		if (lastSelectedNotePos >= 0
		      && lastSelectedNotePos >= listView.getRefreshableView().getLastVisiblePosition() - 1
		            - listView.getRefreshableView().getHeaderViewsCount())
		{
			listView.getRefreshableView().smoothScrollToPosition(
			      listView.getRefreshableView().getHeaderViewsCount() + (lastSelectedNotePos + 1));
		}
	}

	@Override
	public void onMenuHidden()
	{
		LOGGER.d("onMenuHidden()");
	}

	public void onActivityPaused()
	{
		LOGGER.d("onActivityPaused()");
		// Closes the edit dialog if it was ever built. Its text is refilled the next time
		// showEditDialog runs.
		if (this.editDialog != null)
		{
			this.editDialog.dismiss();
		}
	}

	public void onFileChanged(ViewableItem newFile)
	{
		LOGGER.d("onFileChanged()");
		// The target item changes, and for another file paging starts over. Its notes are loaded
		// by the next refresh.
		if (currItem == null || !TextUtils.equals(currItem.getUri(), newFile.getUri()))
		{
			this.pageNumber = 0;
			this.startFromNoteId = null;
			this.loadMore_pageNumber = 0;
			this.loadMore_startFromNoteId = null;
		}
		// The item is replaced even when the URI matches, and in that case the paging state is
		// kept.
		this.currItem = newFile;
	}
}
