// Stand-in for the outside Box OneCloud SDK (OneCloudData); written from the app's callers only.
package com.box.onecloud.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The file and account data a Box OneCloud request carries.
 */
public class OneCloudData implements Parcelable {

    private final String username;
    private final long fileId;
    private final String fileName;
    private final long folderId;
    private final String folderPath;
    private final String mimeType;

    public OneCloudData(String username, long fileId, String fileName, long folderId, String folderPath,
            String mimeType) {
        this.username = username;
        this.fileId = fileId;
        this.fileName = fileName;
        this.folderId = folderId;
        this.folderPath = folderPath;
        this.mimeType = mimeType;
    }

    protected OneCloudData(Parcel in) {
        username = in.readString();
        fileId = in.readLong();
        fileName = in.readString();
        folderId = in.readLong();
        folderPath = in.readString();
        mimeType = in.readString();
    }

    /**
     * The Box account name; may be null. Declared to throw NoSuchMethodException as callers expect
     * when the data comes from a sender without account data; this stand-in never throws.
     */
    public String getUsername() throws NoSuchMethodException {
        return username;
    }

    public long getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeLong(fileId);
        dest.writeString(fileName);
        dest.writeLong(folderId);
        dest.writeString(folderPath);
        dest.writeString(mimeType);
    }

    public static final Parcelable.Creator<OneCloudData> CREATOR = new Parcelable.Creator<OneCloudData>() {
        @Override
        public OneCloudData createFromParcel(Parcel in) {
            return new OneCloudData(in);
        }

        @Override
        public OneCloudData[] newArray(int size) {
            return new OneCloudData[size];
        }
    };
}
