/*
 * An entry in the recent files list. It holds a nested view request (origin, uri, parent uri,
 * title, vabId, openWith and screen size) and two state strings.
 */
package com.syvovik.client.business.webclient.model.dto;

public class RecentFileDto {

    public FileReqDto viewFileRequest;
    public String vabState;
    public String emptyFileResponse;

    /**
     * Screen width and height are kept as strings. Their getters parse them to int, while the
     * setters take strings.
     */
    public static class FileReqDto {
        private String origin;
        private String uri;
        private String parentUri;
        private String title;
        private String vabId;
        private String openWith;
        private String screenWidth;
        private String screenHeight;

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public String getParentUri() {
            return parentUri;
        }

        public void setParentUri(String parentUri) {
            this.parentUri = parentUri;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getVabId() {
            return vabId;
        }

        public void setVabId(String vabId) {
            this.vabId = vabId;
        }

        public String getOpenWith() {
            return openWith;
        }

        public void setOpenWith(String openWith) {
            this.openWith = openWith;
        }

        /**
         * Parses on every call. This throws NumberFormatException when screenWidth is null or not
         * a decimal integer, and the same holds for getScreenHeight.
         */
        public int getScreenWidth() {
            return Integer.valueOf(screenWidth);
        }

        public void setScreenWidth(String screenWidth) {
            this.screenWidth = screenWidth;
        }

        public int getScreenHeight() {
            return Integer.valueOf(screenHeight);
        }

        public void setScreenHeight(String screenHeight) {
            this.screenHeight = screenHeight;
        }
    }

    /**
     * Returns the public vabState field, which can also be read directly.
     */
    public String getVabState() {
        return vabState;
    }
}
