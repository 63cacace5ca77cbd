package com.syvovik.logic.filesystem.model;

import android.text.TextUtils;
import android.text.format.Time;

import com.syvovik.client.text.UnitFormatter;
import com.syvovik.logic.remote.json.dto.PermissionsDto;
import com.syvovik.logic.vab.VabApplication;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class SimpleItem extends GenericItem {

	private static final long serialVersionUID = 2089222178999659599L;
	/**
	 * Kept as text; parsing happens on demand in getSize and getSizeInBytes.
	 */
	protected String size; //in bytes
	protected String date;
	protected String cachedDateString = null;
	protected String cachedSizeString = null;
	protected UnitFormatter unitFormatter = new UnitFormatter();
	protected VabApplication registeredApp;
	
	public SimpleItem(PermissionsDto permissions) {
		super(permissions);
	}
	
	public void setSize(String mSize) {
		this.size = mSize;
	}
	
	public void setDate(String mDate) {
		this.date = mDate;
	}
	
	public VabApplication getApplication() {
		return registeredApp;
	}

	public void setRegisteredApp(VabApplication registeredApp) {
		this.registeredApp = registeredApp;
	}
	
	public VabApplication getRegisteredApp() {
		return registeredApp;
	}
	
	public Date getDate() {
		Date d = null;
		if (null != date && 0 != date.length()){
			//Yes, format sucks
			Time t = new Time();
			// Makes a compact form for Time.parse, e.g. "2011-01-01T01:01:00GMT" becomes
			// "20110101T010100Z".
			String compactDate = date.replace("-", "");
			compactDate = compactDate.replace(":", "");
			compactDate = compactDate.replace("GMT", "Z");
			t.parse(compactDate);
			d = new Date(t.toMillis(false));
		}
		return d;
	}
	
	public String getDateString() {
		// setDate does not clear this, so the first formatted value is kept.
		if (cachedDateString != null) {
			return cachedDateString;
		}
		Date d = getDate();
		if (d == null) {
			return "";
		}
		// Formats in the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMMMMMM dd yyyy, hh:mm aa"); //January 01 2011, 01:01 AM
		cachedDateString = sdf.format(d);
		return cachedDateString;
	}
	
	/**
	 * Gets the file name without extension.
	 * @return the name without extension
	 */
	public String getNameWithoutExtension() {
		// Cuts at the last dot, e.g. "a.b.txt" becomes "a.b". Requires a non-null name.
		return !name.contains(".") ? name : name.substring(0, name.lastIndexOf('.'));
	}
	
	/**
	 * Gets the file name without extension, checks if it is a supported file, if not supported returns normal file name.
	 * @return the name without extension, if not supported the original file name
	 */
	public String getNameNoExtensionIfSupported() {
		// The extension is kept when no application is registered.
		if (name.contains(".") && registeredApp != null) {
			return name.substring(0, name.lastIndexOf('.'));
		} else {
			return name;
		}
	}
	
	public String getExtension() {
		// Includes the dot, e.g. ".txt".
		return name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
	}
	
	/**
	 * @return Size of file in readable format, e.g. 18 KB, if size is unknown returns blank.
	 */
	public String getSize() {
		if (!TextUtils.isEmpty(cachedSizeString)) {
			return cachedSizeString;
		} else if (TextUtils.isEmpty(size)){
			return "";
		} else {
			try {
				long value = Long.parseLong(size);
				// A size of 0 leaves the cache unset, so the method returns blank for it.
				if (value != 0) {
					cachedSizeString = unitFormatter.formatSize(value);
				} else {
					return "";
				}
			} catch (Exception e) {
				// An unparseable size is cached and shown exactly as given.
				cachedSizeString = size;
			}
			return cachedSizeString;
		}
	}
	
	/**
	 * @return 
	 * Size of this file in bytes. If exception when parsing value, it returns zero.
	 */
	public BigInteger getSizeInBytes(){
		BigInteger value;
		try{
			// BigInteger holds sizes beyond long. A null or non-numeric size gives ZERO.
			value = new BigInteger(size);
			
		}catch(Exception e){
			value = BigInteger.ZERO;
		}
		return value;
	}

	/**
	 * @return
	 * Returns uri of the parent directory
	 */
	public abstract String getParentUri();
}
