/*
 * Page of notes read from JSON: events holds the entries, alongside a hasMorePages flag. Each
 * NoteDto maps its id and type fields from JSON keys named eventId, eventType and eventSubType,
 * and its equality and hashing depend on the id alone.
 */
package com.syvovik.logic.remote.json.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotesListDto {
    private boolean hasMorePages;

    private List<NoteDto> events;

    public final boolean isHasMorePages() {
        return hasMorePages;
    }

    public final List<NoteDto> getEvents() {
        return events;
    }

    public static class NoteDto {
        private String displayMessage;

        private long updateTime;

        private String messageFormat;

        private String syvovikUri;

        private String text;

        private long createTime;

        /**
         * Read from eventId; equals and hashCode use only this value, so two notes with the same
         * id are equal even if their text differs.
         */
        @SerializedName("eventId")
        private String noteId;

        private String userId;

        @SerializedName("eventType")
        private int noteType;

        @SerializedName("eventSubType")
        private int noteSubType;

        public final long getCreateTime() {
            return createTime;
        }

        public final String getText() {
            return text;
        }

        public final String getDisplayMessage() {
            return displayMessage;
        }

        public final String getNoteId() {
            return noteId;
        }

        public final long getUpdateTime() {
            return updateTime;
        }

        public final int getNoteType() {
            return noteType;
        }

        public final int getNoteSubType() {
            return noteSubType;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // With prime 31 and a start of 1, the hash is 31 plus the id's hash, or 31 for a null
            // id.
            result = prime * result + ((noteId == null) ? 0 : noteId.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = true;
            // The same instance is equal; otherwise null or another class is unequal, and then the
            // ids are compared, with two null ids counting as equal.
            if(this != obj){
                if(obj == null){
                    result = false;
                }
                else if (getClass() != obj.getClass()) {
                    result = false;
                }
                else {
                    NoteDto other = (NoteDto) obj;
                    if (noteId == null) {
                        if (other.noteId != null) {
                            result = false;
                        }
                    } else if (!noteId.equals(other.noteId)) {
                        result = false;
                    }
                }
            }
            return result;
        }

    }

}
