/*
 * Recent file entry holding a nested view-file request, a vabState string and an emptyFileResponse
 * string that has no getter. The request stores its screen size as strings and converts them to
 * int on each read.
 */
package com.syvovik.logic.remote.json.dto;

public class RecentFileDto {
    private FileReqDto viewFileRequest;
    
    private String emptyFileResponse;
    
    private String vabState;
    
    public final FileReqDto getViewFileRequest(){
        return viewFileRequest;
    }
    
    public final String getVabState(){
        return vabState;
    }

    public static class FileReqDto {
        private String screenWidth;
        
        private String screenHeight;
        
        private String origin;
        
        private String uri;
        
        private String parentUri;
        
        private String title;
        
        private String vabId;
        
        private String openWith;
        
        public final String getOrigin(){
            return origin;
        }
        
        public final String getUri(){
            return uri;
        }
        
        public final String getParentUri(){
            return parentUri;
        }
        
        public final String getTitle(){
            return title;
        }
        
        public final String getVabId(){
            return vabId;
        }
        
        public final int getScreenWidth(){
            // Parses the stored string on each call: "1080" gives 1080, while null or non-numeric
            // text throws NumberFormatException.
            return Integer.valueOf(screenWidth);
        }
        
        public final int getScreenHeight(){
            // Has the same parsing and failure cases as getScreenWidth.
            return Integer.valueOf(screenHeight);
        }
    }
}
