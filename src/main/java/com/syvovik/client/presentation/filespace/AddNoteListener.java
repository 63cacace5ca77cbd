package com.syvovik.client.presentation.filespace;

/**
 * Add note interactions with the filespace view
 */
public interface AddNoteListener {

  /**
   * Called when a note is being added to the currently open file
   */
  void onAddingNote();

  /**
   * Update the filespace note list.
   */
  void onNoteAdded();

}
