/*
 * One page of notes on a file, plus a flag saying whether more pages follow. Each note is an event
 * with a type and subtype code, text and display fields, times, its creator and a privacy level.
 * Notes are equal and hash the same only by their event id, so a repeated note from another page
 * matches by id alone.
 */
package com.syvovik.client.business.webclient.model.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotesListDto {
    private boolean hasMorePages;
    /**
     * Read from the JSON key "events" and returned by getNotes.
     */
    private List<NoteDto> events;

    public boolean hasMorePages() {
        return hasMorePages;
    }

    public List<NoteDto> getNotes() {
        return events;
    }

    /**
     * One entry with a type and subtype taken from the server's event fields. Two entries are the
     * same when their noteId matches, whatever their other fields hold.
     */
    public static class NoteDto {

        /**
         * These values are compared with getNoteType.
         */
        public static final int TYPE_ACTIVITY = 1;
        public static final int TYPE_NOTE = 2;
        public static final int TYPE_ANNOTATION = 3;

        /**
         * These values are compared with getNoteSubType. They are grouped as 0 to 5, 10 to 12 and
         * 20 to 23, so the numbers in between have no constant.
         */
        public static final int SUB_TYPE_NONE = 0;
        public static final int SUB_TYPE_FILE_CREATED = 1;
        public static final int SUB_TYPE_EDITED = 2;
        public static final int SUB_TYPE_RENAMED = 3;
        public static final int SUB_TYPE_MOVED = 4;
        public static final int SUB_TYPE_COPIED_FROM_ANOTHER_FILE = 5;
        public static final int SUB_TYPE_SHARED_LINK = 10;
        public static final int SUB_TYPE_SHARED_PROVIDER = 11;
        public static final int SUB_TYPE_SHARED_EMAIL = 12;
        public static final int SUB_TYPE_FILE_SHARED = 20;
        public static final int SUB_TYPE_FILE_UNSHARED = 21;
        public final static int SUB_TYPE_ACCEPTED_INVITATION = 22;
        public final static int SUB_TYPE_FILE_SHARE_QUIT_FILE = 23;

        /**
         * The JSON keys eventId, eventType and eventSubType fill these note fields. Renaming the
         * Java fields keeps the binding.
         */
        @SerializedName("eventId")
        private String noteId;

        @SerializedName("eventType")
        private int noteType;

        @SerializedName("eventSubType")
        private int noteSubType;

        private String text;
        private String messageFormat;
        private String displayMessage;
        private long createTime;
        private long updateTime;
        private String userId;
        private String syvovikUri;

        private String eventCreator;
        private int privacyLevel;

        /**
         * Only privacyLevel 1 counts as private. A level of 0, or a missing field that defaults to
         * 0, is not private.
         */
        public boolean isPrivate() {
            return privacyLevel == 1;
        }

        public long getCreateTime() {
            return createTime;
        }

        public String getEventCreator() {
            return eventCreator;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public String getMessageFormat() {
            return messageFormat;
        }

        public String getDisplayMessage() {
            return displayMessage;
        }

        public String getNoteId() {
            return noteId;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public String getUserId() {
            return userId;
        }

        public int getNoteType() {
            return noteType;
        }

        public int getNoteSubType() {
            return noteSubType;
        }

        /**
         * Uses only noteId, matching equals. A null id hashes to 31 * 1 + 0 = 31.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((noteId == null) ? 0 : noteId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // A strict class check, so a subclass instance never equals a NoteDto even with the
            // same id.
            if (getClass() != obj.getClass())
                return false;
            NoteDto other = (NoteDto) obj;
            // Two notes with null ids count as equal.
            if (noteId == null) {
                if (other.noteId != null)
                    return false;
            } else if (!noteId.equals(other.noteId))
                return false;
            return true;
        }
    }
}
