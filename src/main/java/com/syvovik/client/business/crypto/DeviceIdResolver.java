package com.syvovik.client.business.crypto;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A utility class that resolves reasonably unique ID of the device. It tries
 * to get the IMEI, the Serial and finally the Android_ID.
 * 
 * 
 */
public class DeviceIdResolver {

	private Context context;
	
	/**
	 * Creates a new DeviceIdResolver object.
	 * 
	 */
	public DeviceIdResolver(Context context) {
		this.context = context;
	}
	
	/**
	 * @return the resolved UDID.
	 */
	public String getDeviceId()
	{
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String deviceId = mTelephonyMgr.getDeviceId(); 
		// Fallback order is the telephony device ID, then Build.SERIAL, then ANDROID_ID. Each is
		// used only when the previous one is null or empty.
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Build.SERIAL;
		}
		
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		}
		
		// Digest in MD5. First get the Message Digest instance...
		MessageDigest m;
		// The returned ID is an MD5 digest encoded as Base64 with no line breaks. For example, the
		// 16 digest bytes become a 24-character string ending in "==".
		try {
			m = MessageDigest.getInstance("MD5");
			
			// ...then update the digest with the String...
			m.update(deviceId.getBytes(),0,deviceId.length());
			
			// ...and finally return the resulting digest as encoded string to store...
			deviceId = Base64.encodeToString(m.digest(), Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			// do nothing here since this should never happen
		}
    	

		return deviceId;
	}
}
