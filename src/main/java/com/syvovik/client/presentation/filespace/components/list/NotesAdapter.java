/*
 * Binds a list of notes to list rows, letting the user select one row at a time to expand it and,
 * for plain notes, open a context menu. Each NoteDto is wrapped in a RowHolder carrying a selected
 * flag, while a DataHolder kept in each row view's tag caches its child views and current
 * position. A row click updates selectedPos, tells the ListClickListener the new position (or -1
 * on deselection), sets the flag and triggers a redraw. getView then draws the row from that flag,
 * choosing dates, text, icon and font by note type and privacy.
 */
package com.syvovik.client.presentation.filespace.components.list;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.webclient.model.dto.NotesListDto.NoteDto;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.contextualmenu.ContextMenuCreator;
import com.syvovik.client.presentation.contextualmenu.ContextMenuItemsFactory;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuListener;
import com.syvovik.client.presentation.filebrowser.components.list.ListClickListener;
import com.syvovik.client.presentation.util.SyvoVikTime;
import com.syvovik.client.presentation.widget.TypefacedTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotesAdapter extends ArrayAdapter<NoteDto> {

	/**
	 * Line cap for an unselected row's note text; a selected row lifts the cap so the whole note
	 * shows.
	 */
	public final static int MAX_LINES = 2;
	/**
	 * Row wrappers that getCount, getItem and getView read from; each pairs a note with its
	 * selected flag, and notifyContentChanged rebuilds them all so flags never carry over to a new
	 * list.
	 */
	private List<RowHolder> notes;
	private SyvoVikTime timeFormat;
	private ListClickListener clickListener;
	/**
	 * Position of the selected row, or -1 when none; a click on a new row deselects the previous
	 * one first, so at most one row is selected.
	 */
	private int selectedPos = -1;
	private ContextualMenuListener<NoteDto> contextualMenuListener;
	private BaseActivity activity;
	/**
	 * Formats only the creation date in the combined created and last-updated label; the
	 * single-date label uses timeFormat instead.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);

	public NotesAdapter(BaseActivity context, List<NoteDto> notes,
			ContextualMenuListener<NoteDto> contextualMenuItemsListener, ListClickListener clickListener) {

		super(context, R.layout.file_space_row, notes);
		this.notes = toRowHolder(notes);
		this.timeFormat = new SyvoVikTime();
		this.clickListener = clickListener;
		this.contextualMenuListener = contextualMenuItemsListener;
		this.activity = context;
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	/**
	 * Clears the selection before swapping in the new list, so selectedPos cannot point into the
	 * old list or past the end of a shorter one, and the click listener hears -1.
	 */
	public void notifyContentChanged(List<NoteDto> notes) {

		this.setItemDeselected();
		this.notes = toRowHolder(notes);
		notifyDataSetChanged();
	}

	@Override
	public NoteDto getItem(int position) {
		return notes.get(position).note;
	}

	/**
	 * Marks the row at selectedPos as selected and redraws; callers set selectedPos first, and
	 * with -1 it does nothing.
	 */
	public void setItemSelected() {
		if (selectedPos != -1) {
			getRowItem(selectedPos).isSelected = true;
			notifyDataSetChanged();
		}
	}

	public int getSelectedPos() {
		return selectedPos;
	}

	/**
	 * Wraps each note in a fresh unselected RowHolder, keeping the order; an empty list gives an
	 * empty adapter.
	 */
	private List<RowHolder> toRowHolder(List<NoteDto> cache) {

		List<RowHolder> holderList = new ArrayList<NotesAdapter.RowHolder>();
		for (NoteDto note : cache) {
			RowHolder holder = new RowHolder();
			holder.note = note;
			holderList.add(holder);
		}

		return holderList;
	}

	private RowHolder getRowItem(int position) {
		return notes.get(position);
	}

	/**
	 * Unmarks the selected row, resets selectedPos to -1 and reports that -1 with a null view to
	 * the click listener so it learns of the deselection; with nothing selected it does nothing
	 * and no callback fires.
	 */
	public void setItemDeselected() {

		if (selectedPos != -1) {
			getRowItem(selectedPos).isSelected = false;
			selectedPos = -1;
			clickListener.onItemClick(selectedPos, null);
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final RowHolder rowItem = getRowItem(position);
		final NoteDto note = getItem(position);

		// A row view is inflated only when there is none to recycle; the click listener is
		// attached once here and reads the position from the view's tag, so it follows the view as
		// it is reused for other rows.
		if (convertView == null) {

			DataHolder newHolder = new DataHolder();
			convertView = View.inflate(getContext(), R.layout.file_space_row, null);
			newHolder.noteText = (TypefacedTextView) convertView.findViewById(R.id.note_text);
			newHolder.noteImg = (ImageView) convertView.findViewById(R.id.note_img);
			newHolder.dateView = (TextView) convertView.findViewById(R.id.note_date);
			newHolder.notePerson = (TextView) convertView.findViewById(R.id.note_person);
			newHolder.contextMenu = (ViewGroup) convertView.findViewById(R.id.contextMenu);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					DataHolder holder = (DataHolder) v.getTag();
					NoteDto noteDto = NotesAdapter.this.getItem(holder.position);
					// only notes of type 2 or subtype 20 can be selected
					if (noteDto.getNoteType() == NoteDto.TYPE_NOTE || noteDto.getNoteSubType() == NoteDto.SUB_TYPE_FILE_SHARED) {

						// Clicking the selected row again toggles it off; clicking another row
						// first deselects the old one, so the listener hears -1, and then reports
						// the new position with this view.
						if (NotesAdapter.this.selectedPos == holder.position) {
							NotesAdapter.this.setItemDeselected();
						} else {
							if (NotesAdapter.this.selectedPos != -1) {

								NotesAdapter.this.setItemDeselected();
							}

							NotesAdapter.this.selectedPos = holder.position;
							NotesAdapter.this.clickListener.onItemClick(NotesAdapter.this.selectedPos, v);
							NotesAdapter.this.setItemSelected();
						}
					}
				}
			});

			convertView.setTag(newHolder);
		}

		DataHolder holder = (DataHolder) convertView.getTag();
		// Rewritten on every bind because a recycled view may now show a different position than
		// when its click listener was attached.
		holder.position = position;

		String created = this.sdf.format(note.getCreateTime());

		// Example: created 1000 and updated 5000 shows the created date plus the formatted update
		// time; an update time of 0, or one equal to the create time, shows only the formatted
		// create time.
		if (note.getUpdateTime() > 0 && note.getUpdateTime() != note.getCreateTime()) {

			holder.dateView.setText(created + " | Last updated: " + timeFormat.format(new Date(note.getUpdateTime())));
		} else {
			holder.dateView.setText(timeFormat.format(new Date(note.getCreateTime())));
		}
		// Activity and annotation notes show their display message, while plain notes show their
		// text with the creator prefixed in the person label; every type but plain notes clears
		// the person label.
		if (note.getNoteType() == NoteDto.TYPE_ACTIVITY) {
			holder.noteText.setText(note.getDisplayMessage());
		}

		if (note.getNoteType() == NoteDto.TYPE_NOTE) {
			holder.noteText.setText(note.getText());
			holder.notePerson.setText(note.getEventCreator() + " | ");
		} else {
			holder.notePerson.setText("");
		}

		if (note.getNoteType() == NoteDto.TYPE_ANNOTATION) {
			holder.noteText.setText(note.getDisplayMessage());
		}

		holder.noteType = note.getNoteType();
		// Private notes get the private icon and italic font whatever their type; otherwise
		// getTypeDrawable picks the icon, which may be null and leave the row without an image.
		if (note.isPrivate()) {
			holder.noteImg.setImageDrawable(getContext().getResources().getDrawable(com.syvovik.client.R.drawable.private_note));
			holder.noteText.setCustomFont("Lato-RegIta.ttf");
		} else {

			holder.noteImg.setImageDrawable(getTypeDrawable(note, holder.noteType));
			holder.noteText.setCustomFont("Lato-Reg.ttf");
		}

		// Selection is drawn from the RowHolder flag rather than selectedPos, and both branches
		// reset background and line cap, so a recycled view shows the state of the row it now
		// holds.
		if (rowItem.isSelected) {
			convertView.setBackgroundColor(getContext().getResources().getColor(R.color.black));
			holder.noteText.setMaxLines(Integer.MAX_VALUE);

			if (note.getNoteType() == NoteDto.TYPE_NOTE) {
				showContextualMenu(holder);
			} else if (note.getNoteSubType() == NoteDto.SUB_TYPE_FILE_SHARED) {
				holder.contextMenu.setVisibility(View.GONE); // no context menu
															// for this subtype
			}

		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
			holder.noteText.setMaxLines(MAX_LINES);
			holder.contextMenu.setVisibility(View.GONE);
		}

		return convertView;
	}

	private void showContextualMenu(DataHolder holder) {

		// show context menu on note type 2 only
		if (getItem(holder.position).getNoteType() == NoteDto.TYPE_NOTE) {
			// Builds the menu and logs the analytics event only when the menu is not already
			// shown, so rebinding a selected row neither rebuilds the menu nor logs again.
			if (holder.contextMenu.getVisibility() != View.VISIBLE) {
				// Takes the note at selectedPos; getView calls this only for the selected row, so
				// it is the same note as the one at holder.position.
				NoteDto note = getRowItem(selectedPos).note;
				ContextMenuCreator.get().createContextMenuWithGivenView(ContextMenuItemsFactory.getNoteCtxActions(),
						note, holder.contextMenu, activity, contextualMenuListener);
				holder.contextMenu.setVisibility(View.VISIBLE);

				Tracker.get().add("Type", (note.isPrivate() ? Tracker.NoteType.Private.name() : Tracker.NoteType.Shared.name()))
						.logEventWithParams("Filespace.comment.contextmenu");
			}
		}
	}

	/**
	 * Maps activity subtypes to their icons and plain notes to the note icon; any other type or an
	 * unlisted subtype returns null.
	 */
	private Drawable getTypeDrawable(NoteDto note, int noteType) {

		Drawable noteTypeDrawable = null;
		switch (noteType) {

		case NoteDto.TYPE_ACTIVITY:
			switch (note.getNoteSubType()) {

			case NoteDto.SUB_TYPE_FILE_CREATED:
				noteTypeDrawable = getContext().getResources().getDrawable(com.syvovik.client.R.drawable.new_file_filespace);
				break;

			case NoteDto.SUB_TYPE_SHARED_LINK:
			case NoteDto.SUB_TYPE_SHARED_PROVIDER:
			case NoteDto.SUB_TYPE_SHARED_EMAIL:
			case NoteDto.SUB_TYPE_FILE_SHARED:
			case NoteDto.SUB_TYPE_ACCEPTED_INVITATION:
				noteTypeDrawable = getContext().getResources().getDrawable(com.syvovik.client.R.drawable.share_icon);
				break;

			case NoteDto.SUB_TYPE_FILE_UNSHARED:
				noteTypeDrawable = getContext().getResources().getDrawable(com.syvovik.client.R.drawable.remove_sharee);
				break;

			case NoteDto.SUB_TYPE_EDITED:
			case NoteDto.SUB_TYPE_MOVED:
			case NoteDto.SUB_TYPE_COPIED_FROM_ANOTHER_FILE:
				noteTypeDrawable = getContext().getResources().getDrawable(com.syvovik.client.R.drawable.note_edited_file);
				break;

			case NoteDto.SUB_TYPE_FILE_SHARE_QUIT_FILE:
				noteTypeDrawable = getContext().getResources().getDrawable(com.syvovik.client.R.drawable.remove);
				break;

			case NoteDto.SUB_TYPE_RENAMED:
				noteTypeDrawable = getContext().getResources().getDrawable(com.syvovik.client.R.drawable.rename);
				break;
			}
			break;

		case NoteDto.TYPE_NOTE:
			noteTypeDrawable = getContext().getResources().getDrawable(com.syvovik.client.R.drawable.note_icon);
			break;

		default:
			break;
		}

		return noteTypeDrawable;
	}

	/**
	 * Per-note state that outlives row views: the note and whether its row is selected.
	 */
	private static class RowHolder {

		NoteDto note;
		boolean isSelected;
	}

	/**
	 * Child views cached in a row's tag so binding skips findViewById; position and noteType are
	 * rewritten on each bind.
	 */
	private static class DataHolder {

		TypefacedTextView noteText;
		ImageView noteImg;
		TextView dateView;
		TextView notePerson;
		int noteType;
		int position;
		ViewGroup contextMenu;
	}

}
