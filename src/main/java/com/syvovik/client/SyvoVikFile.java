/*
 * Holds one entry of a file listing: a file, directory or storage provider described by string
 * fields filled through setters. Date and size are kept as the raw strings received and are
 * converted only when read: dates are parsed through android Time, and sizes are formatted or
 * turned into BigInteger. Instances travel between Android components as a Parcelable. The nested
 * OpenFileData carries session details for an opened file, and the parcel leaves it out.
 */
package com.syvovik.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SyvoVikFile implements Parcelable {

	public static final String DISABLED_STORAGE_PROVIDER_TYPE = "disabledStorageProvider";

	private String name;
	private String date;
	private String size;
	private String type;
	private String typeDisplayName;

	private String iconName;
	private String uri;
	private String extra;
	private String parentUri;
	private String vabId;
	/**
	 * Not written to the parcel, so a copy rebuilt from a Parcel has this null, and the same is
	 * true of typeDisplayName.
	 */
	private OpenFileData openedFileData = null;

	public OpenFileData getOpenFileData() {
		return openedFileData;
	}

	public void setOpenFileData(OpenFileData openedFileData) {
		this.openedFileData = openedFileData;
	}

	public String getName() {
		return name;
	}

	/**
	 * Cuts at the last dot, so "archive.tar.gz" gives "archive.tar"; a name without a dot is
	 * returned whole.
	 */
	public String getNameWithoutExtension() {
		return !name.contains(".") ? name : name.substring(0,
				name.lastIndexOf('.'));
	}

	/**
	 * Includes the dot, e.g. ".gz" for "archive.tar.gz", and returns an empty string when there is
	 * no dot.
	 */
	public String getExtension() {
		return name.contains(".") ? name.substring(name.lastIndexOf('.'))
				: "";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public Date getDate() {
		Date date = null;
		if (this.date != null && this.date.length() != 0) {
			Time time = new Time();
			// Turns a value like YYYY-MM-DDTHH:MM:SSGMT into YYYYMMDDTHHMMSSZ, the compact form
			// Time.parse reads with Z marking UTC.
			String newDate = this.date.replace("-", "").replace(":", "")
					.replace("GMT", "Z");
			time.parse(newDate);
			date = new Date(time.toMillis(false));
		}
		return date;
	}

	/**
	 * Returns an empty string when no date is set; month and AM/PM names follow the default
	 * locale.
	 */
	public String getDateString() {
		String dateString = "";
		Date date = getDate();
		if (date != null) {
			SimpleDateFormat fmt = new SimpleDateFormat(
					"MMMMMMMM dd yyyy, hh:mm aa");
			dateString = fmt.format(date);
		}

		return dateString;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSize() {
		String sizeStr = size;
		// null and empty pass through unchanged, digits are formatted by UnitFormatter, and
		// anything unparsable is returned as stored.
		if (size == null) {
			sizeStr = null;
		} else if (size.length() == 0) {
			sizeStr = "";
		} else {
			try {
				long sizeLong = Long.parseLong(size);
				sizeStr = new com.syvovik.client.presentation.text.UnitFormatter().formatSize(sizeLong);
			} catch (Exception e) {
				sizeStr = size;
			}
		}

		return sizeStr;
	}

	public BigInteger getSizeInBytes() {
		BigInteger sizeBI;
		// A null, empty or non-numeric size throws inside the BigInteger constructor and is
		// caught, giving zero.
		try {
			sizeBI = new BigInteger(size);
		} catch (Exception e) {
			sizeBI = BigInteger.ZERO;
		}
		return sizeBI;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * These type checks require type to be set, because equals is called on it.
	 */
	public boolean isStorageProvider() {
		return type
				.equals("storageProvider");
	}

	public boolean isDisabledStorageProvider() {
		return type.equals(DISABLED_STORAGE_PROVIDER_TYPE);
	}

	public boolean isDirectory() {
		return type.equals("directory");
	}

	/**
	 * Any type other than the three special ones counts as a file, including unknown types.
	 */
	public boolean isFile() {
		return !(isDirectory() || isStorageProvider() || isDisabledStorageProvider());
	}

	public String getTypeDisplayName() {
		return typeDisplayName;
	}

	public void setTypeDisplayName(String typeDisplayName) {
		this.typeDisplayName = typeDisplayName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public String getIconName() {
		return iconName;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getExtra() {
		return this.extra;
	}

	public void setParentUri(String parentUri) {
		this.parentUri = parentUri;
	}

	public String getParentUri() {
		return parentUri;
	}

	public void setVabId(String vabId) {
		this.vabId = vabId;
	}

	public String getVabId() {
		return vabId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(date);
		dest.writeString(size);
		dest.writeString(type);
		dest.writeString(iconName);
		dest.writeString(uri);
		dest.writeString(extra);
		dest.writeString(parentUri);
		dest.writeString(vabId);
	}

	public static final Parcelable.Creator<SyvoVikFile> CREATOR = new Parcelable.Creator<SyvoVikFile>() {
		public SyvoVikFile createFromParcel(Parcel in) {
			SyvoVikFile file = new SyvoVikFile();

			file.name = in.readString();
			file.date = in.readString();
			file.size = in.readString();
			file.type = in.readString();
			file.iconName = in.readString();
			file.uri = in.readString();
			file.extra = in.readString();
			file.parentUri = in.readString();
			file.vabId = in.readString();

			return file;
		}

		public SyvoVikFile[] newArray(int size) {
			return new SyvoVikFile[size];
		}
	};

	public static class OpenFileData {
		private String origin;
		private String title;
		private String openWith;
		private int screenWidth;
		private int screenHeight;
		private String vabState;

		public OpenFileData(String origin, String title, String openWith,
				int screenWidth, int screenHeight, String vabState) {
			this.origin = origin;
			this.title = title;
			this.openWith = openWith;
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			this.vabState = vabState;
		}

		/**
		 * vabState must be non-null; each check compares against one exact uppercase state name.
		 */
		public boolean isStatring() {
			return vabState.equals("STARTING");
		}

		public boolean isConnected() {
			return vabState.equals("CONNECTED");
		}

		public boolean isPaused() {
			return vabState.equals("PAUSED");
		}

		public String getOrigin() {
			return origin;
		}

		public String getTitle() {
			return title;
		}

		public String getOpenWith() {
			return openWith;
		}

		public int getScreenWidth() {
			return screenWidth;
		}

		public int getScreenHeight() {
			return screenHeight;
		}

	}
}
