package com.syvovik.client.presentation.filespace;

import android.view.View;

import com.syvovik.client.business.webclient.model.dto.NotesListDto;

/**
 * Control events coming for the Filespace note list component
 *
 */
public interface FilespaceListNoteListener {

  /**
   * Note selected
   */
  void onNoteSelected(NotesListDto.NoteDto selected, View selectedView);

  /**
   * Note unselected
   */
  void onNoteUnselected();

  /**
   * Note edited
   * @param data
   */
  void onNoteEdited(String data);

  /**
   * Refresh filespace header info
   * Remove spinner
   */
  void onListRefreshed();

  /**
   * Remove spinner
   */
  void onError();

}
