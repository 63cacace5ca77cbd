/*
 * A StatusDto that also carries one conversion notification. The notification holds progress
 * strings, percent and stage, plus the result file's name, url and MIME type, and two long time
 * values.
 */
package com.syvovik.client.business.webclient.model.dto;

public class ConvertToDto extends StatusDto {

    /**
     * A non-static inner class, so each instance belongs to an enclosing ConvertToDto.
     */
    public class ConvertNotification {
        public String messageId;
        public long time;
        public String type;
        public String percent;
        public String stage;
        public String fileName;
        public String url;
        public String mimeType;
        public long expires;

    }

    public ConvertNotification notification;
}
