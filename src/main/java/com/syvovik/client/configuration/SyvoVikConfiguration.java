package com.syvovik.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.crypto.AesAlgorithm;
import com.syvovik.client.business.crypto.DeviceIdResolver;
import com.syvovik.client.business.crypto.FileSecureStorage;
import com.syvovik.client.business.crypto.SecureStorage;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.webclient.model.dto.LoginDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps application settings in the default SharedPreferences, stores serialized objects there as
 * Base64 strings, and writes the login DTO to a separate file through secure storage keyed from
 * the device ID and the seed. The stored password is encrypted with the same key.
 */
public class SyvoVikConfiguration implements ObjectStorage{

	
	private static final String ADMOB = "admob";
	
	public static final String PREF_APPS_LIST = "apps_list";
	
	public static final String PREF_PROVIDERS_LIST = "provs_list";
	
	public static final String PREF_NAVIGATION_TREE = "nav_tree";
	
	public static final String PREF_TUTORED_USERS = "tutored_users";
	
	public static final String PREVIOUS_FILE_METADATA = "previous_file_metadata";
	
	public static final String LAST_FILE_CLOSE_TIME = "last_file_close_time";
	
	private static final Logger LOGGER = Logger.getInstance(SyvoVikConfiguration.class);

	public static final String PREF_SORT_BY = "sort_by";
	
	public static final String PREF_VIEW_FORMAT = "tablet_view_format";

	private static final String PERSISTENCE_FILE = "applicationConfiguration.data";
		
	/**
	 * This seed will be used for generating encryption keys for the secure
	 * storage of application sensitive data (i.e. user credentials, etc.)
	 * Placeholder value; replace with the real seed.
	 */
	private byte [] seed = new byte [] { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07 };
	
	private Context context; 
	
	private SharedPreferences preferences;
	
	private DeviceIdResolver deviceIdResolver;
	
	private SecureStorage secureStorage;
	
	private final AesAlgorithm passwordAlgorithm = new AesAlgorithm();
	
	private static final String PREF_UNAME = "user";
	
	private static final String PREF_PASSWORD= "pass";
	
	private static final String PREF_AUTO_LOGIN = "auto_login";
	
	private static final String PREFS_IS_FIRST_RUN = "first_run";

	private static final String PREF_NOTIFICATION_STATUS = "notifications";
	
	private static final String PREF_CHECK_REMEMBER = "check_remember";
	
	private static final String SHOW_STOP_DIALOG = "stopDialog";
	
	private static final String PREF_SORT_ORDER = "sort_order";

	public SyvoVikConfiguration(Context ctx) {
		this.context = ctx;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.deviceIdResolver = new DeviceIdResolver(ctx); 
		// The key is derived only after deviceIdResolver is assigned, because
		// generateEncryptionKey reads the device ID through it. Moving this line earlier would
		// fail with a NullPointerException.
		byte [] encryptionKey = generateEncryptionKey();
		this.secureStorage = new FileSecureStorage(	SyvoVikApplication.getInstance(), 
				PERSISTENCE_FILE, encryptionKey);
		passwordAlgorithm.setKey(encryptionKey);
	}

	/**
	 * Get the seed.
	 * @return The seed.
	 */
	public byte [] getSeed () {
		return seed;
	}

    /**
     * Reseting the application configuration.
     */
    public void reset(boolean forceReset) {
    	// Only login state, lists, sort order and notifications are reset. The username, sort
    	// criteria and view format are kept, and the remember-me flag is cleared only when
    	// forceReset is true.
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
    			SyvoVikApplication.getInstance());
		SharedPreferences.Editor editorConfig = settings.edit();
		editorConfig.putBoolean(SyvoVikConfiguration.PREF_AUTO_LOGIN, false);
		editorConfig.putBoolean(PREF_SORT_ORDER, true);
		editorConfig.putBoolean(PREF_NOTIFICATION_STATUS, true);
		
		// Putting null removes the entry, so these keys read back as their defaults.
		editorConfig.putString(PREF_PASSWORD, null);
		editorConfig.putString(PREF_NAVIGATION_TREE, null);
		editorConfig.putString(PREF_APPS_LIST, null);
		editorConfig.putString(PREF_PROVIDERS_LIST, null);
		if (forceReset) {
			editorConfig.putBoolean(SyvoVikConfiguration.PREF_CHECK_REMEMBER, false);
		}
		editorConfig.commit();
		
    }
	
	/**
	 * returns if the login is auto login.
	 * @return true if the login is auto login.
	 */
	public boolean isAutoLogin() {
		return preferences.getBoolean(PREF_AUTO_LOGIN, false);
	}
	
	/**
	 * Check if this is the first run of the application.
	 * @return true if the application was not started previously.
	 */
	public boolean isFirstRun() {
		return preferences.getBoolean(PREFS_IS_FIRST_RUN, true);
	}
	
	/**
	 * Sets that the first launch is complete.
	 */
	public void clearFirstRun() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREFS_IS_FIRST_RUN, false);
		editor.commit();
	}
	
	/**
	 * Set if the login is auto login.
	 * @param autoLogin <CODE>true</CODE> if the login is auto login.
	 */
	public void setAutoLogin(boolean autoLogin) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_AUTO_LOGIN, autoLogin);
		editor.commit();
	}
	
	/**
	 * Get authentication credentials of the user. 
	 * @return The authentication credentials of the user.
	 */
	public Credentials getCredentials() {
		// Never returns null. Without a stored username an empty Credentials is returned and the
		// password is not read.
		String username = preferences.getString(PREF_UNAME, null);
		Credentials credentials;
		
		if (username == null) {
			credentials = new Credentials();
		}
		else {
			credentials = new Credentials();
			credentials.setUsername(username);
			
			String password = preferences.getString(PREF_PASSWORD, null);
			credentials.setPassword(decryptPassword(password));
		}
		
		return credentials;
		
	}
	
	/**
	 * Persist the credentials of the user.
	 * @param credentials The credentials to persist.
	 */
	public void persistCredentials (Credentials credentials) {
		
		SharedPreferences.Editor editor = preferences.edit();
		
		// A null argument removes both username and password rather than storing nulls.
		if (credentials == null) {
			editor.remove(PREF_PASSWORD);
			editor.remove(PREF_UNAME);
		}
		else {
			editor.putString(PREF_UNAME, credentials.getUsername());
			editor.putString(PREF_PASSWORD, encryptPassword(credentials.getPassword()));
		}
		
		editor.commit();
	}
	
	/**
	 * @return the password encrypted and Base64-encoded, or null for a null password or a failure.
	 */
	private String encryptPassword(String password) {
		try {
			return password == null ? null : Base64.encodeToString(
					passwordAlgorithm.encrypt(password.getBytes("utf-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			LOGGER.e("Cannot encrypt the password.", e);
			return null;
		}
	}
	
	/**
	 * @return the stored password decrypted, or null when none is stored or it can't be read back.
	 */
	private String decryptPassword(String stored) {
		try {
			return stored == null ? null : new String(
					passwordAlgorithm.decrypt(Base64.decode(stored, Base64.NO_WRAP)), "utf-8");
		} catch (Exception e) {
			LOGGER.e("Cannot decrypt the stored password.", e);
			return null;
		}
	}
	
	/**
	 * Get the notification status.
	 * @return The notification status.
	 */
	public boolean getNotificationStatus () {
		return preferences.getBoolean(PREF_NOTIFICATION_STATUS, true);
	}
	
	public void setNotificationStatus (boolean status) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_NOTIFICATION_STATUS, status);
		editor.commit();
	}
	
	/**
	 * This reads the same key as isCheckedRememberMe but with the opposite default. Until
	 * setCheckRemember is first called, this returns true and isCheckedRememberMe returns false.
	 */
	public boolean getCheckRemember () {
		return preferences.getBoolean(PREF_CHECK_REMEMBER, true);
	}
	
	public boolean isCheckedRememberMe() {
		return preferences.getBoolean(PREF_CHECK_REMEMBER, false);
	}
	
	public void setCheckRemember (boolean remember) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_CHECK_REMEMBER, remember);
		editor.commit();
		// The choice is committed before it is reported to the tracker.
		Tracker tracker = Tracker.get();
		if (remember) {
			tracker.add("Remember Me", Tracker.RememberMe.Yes.toString());
		} else {
			tracker.add("Remember Me", Tracker.RememberMe.No.toString());
		}
	}
	
	/**
	 * Store the LoginDTO into a local file, for future use. The data is written
	 * through the secure storage into the internal storage.
	 * @param loginDTO The {@link LoginDto} object to persist.
	 */
	public void persistLoginDto(LoginDto loginDTO) {
		
		// A null DTO deletes the persistence file, so a later retrieveLoginDTO logs a missing file
		// and returns null.
		if (null == loginDTO) {
			LOGGER.i("Removing persisted loginDTO file.");
			// Delete the file from the internal storage.
			this.context.deleteFile(PERSISTENCE_FILE);
		}else {
			LOGGER.i("Persisting login data.");
			ByteArrayOutputStream byteArrayOutputStream = 
				new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = null;
		
			try {
				objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			
				objectOutputStream.writeObject(loginDTO);
			
				objectOutputStream.flush();
			
				byte [] loginDtoBytes = byteArrayOutputStream.toByteArray();
				
				// Persist the login dto file using the secure storage
				secureStorage.write(loginDtoBytes);
			
			} catch (Exception e) {
				// Serialization or write failures are only logged, and the caller gets no signal
				// that nothing was stored.
				LOGGER.e("Cannot persist session.", e);
			}
			finally{
				
				if(objectOutputStream != null) {
					try {
						objectOutputStream.close();
					} catch (IOException ioe) {
						// Failures on close are ignored.
					}
				}
			
			}
		}
	}
	
	/**
	 * Get the {@link LoginDto} object from a local file, read through the secure storage.
	 * @return The {@link LoginDto} object retrieved or <code>null</code> if something went wrong in the process.
	 */
	public LoginDto retrieveLoginDTO() {
		
		LOGGER.i("Retrieving login data.");
		
		LoginDto dto  = null;
		ObjectInputStream oip = null;
		try {
			
			byte [] decryptedDTOData = this.secureStorage.read();
			
			ByteArrayInputStream bias = new ByteArrayInputStream(decryptedDTOData); 
			oip = new ObjectInputStream(bias);	
			dto = (LoginDto) oip.readObject();

		} catch (FileNotFoundException e) {
			
			// A missing file is logged only as a warning, and any other failure as an error. In
			// both cases null is returned.
			LOGGER.w("The application configuration file was not found.");
			
		} catch (Exception e) {
			LOGGER.e("Failed to retrieve user session.",e);
		}
		finally {
			if(oip != null) {
				try {
					oip.close();					
				} catch (IOException ioe) {
					// Failures on close are ignored.
				}
			}			
		}
		
		return dto;
	}
	
	/**
	 * Generate the encryption key for the file used to persist the user dto file into the 
	 * internal storage. The key is built using the device ID and the seed.
	 * @return A 16 byte (128 bit) array corresponding to the key.
	 */
	private byte [] generateEncryptionKey () {
		
		try {
			
			// The device ID is encoded as UTF-8, so its bytes, and therefore the key, do not
			// depend on the platform default charset.
			byte [] deviceIdKey = this.getDeviceId().getBytes("utf-8");

			int padIndex;
			int deviceKeyLenght = deviceIdKey.length;
	
			for (int index = 0; index < deviceKeyLenght; index ++ ) {
				// Math.abs keeps the sum non-negative when seed[2] is a negative byte, so padIndex
				// always falls in 0..seed.length-1. For example, with an 8-byte seed where seed[2]
				// were 3, index 0 gives padIndex 3 and is XORed with seed[4], while index 5 wraps
				// to padIndex 0 and uses seed[7].
				padIndex = (Math.abs(this.seed[2] + index) % this.seed.length); 			
				deviceIdKey[index] ^= this.seed[this.seed.length - 1 - padIndex];
			}
			
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				// Setup failures are rethrown unchecked, so the constructor fails instead of
				// running without a key.
				throw new IllegalArgumentException("Failed to initialize the message digest.");
			}
			
			// generate the key
			
			digest.update(deviceIdKey);
			
			// MD5 always yields 16 bytes, so the key is 128 bits whatever the length of the device
			// ID. Changing the seed, the mixing loop or the digest changes the key, and a file
			// already written under the old key would then be read with a different one.
			return digest.digest();

		} 
		catch (UnsupportedEncodingException unsupportedEncodingException) {
			throw new IllegalArgumentException(unsupportedEncodingException);
		}
	}
	
	/**
	 * Get the device's ID.
	 * @return The device's ID.
	 */
	public String getDeviceId () {
		return deviceIdResolver.getDeviceId();
	}
	
	@SuppressWarnings("unchecked")
	public <T> List<T> getPersistedList(String key) {
		LOGGER.i("Retrieving list of " + key + " from preferences.");

		// This list is returned when the key is absent or decoding fails. A successfully read list
		// replaces it, so whether the result is synchronized depends on how the stored list was
		// built.
		List<T> listOfT = Collections.synchronizedList(new ArrayList<T>());
		ObjectInputStream objectInputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		String listString = preferences.getString(key, null);
		if (listString == null) {
			return listOfT;
		}

		try {
			byteArrayInputStream = new ByteArrayInputStream(Base64.decode(
					listString, Base64.DEFAULT));
			objectInputStream = new ObjectInputStream(byteArrayInputStream);

			// The cast is unchecked. A stored list whose elements are not T fails only where the
			// caller uses an element.
			listOfT = (List<T>) objectInputStream.readObject();
		} catch (Exception e) {
			LOGGER.e("Failed to retrieve the list.", e);
		} finally {

			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException ioe) {
					// Failures on close are ignored.
				}
			}

		}

		return listOfT;

	}
	
	

	@Override
	public <T> T getPersistedObject(String key) {
		LOGGER.i("Retrieving object " + key + " from preferences.");
		
		T t  = null;
		ObjectInputStream objectInputStream = null;
		ByteArrayInputStream byteArrayInputStream = null;
		String objString = preferences.getString(key,null);
		if(objString == null)
			return t;
		
		try {
			byteArrayInputStream = new ByteArrayInputStream(Base64.decode(objString, Base64.DEFAULT));
			objectInputStream = new ObjectInputStream(byteArrayInputStream);			
			try {
				// Reading a deeply nested object graph can overflow the stack. That case is caught
				// here and yields null like any other failure. Because the cast is unchecked, a
				// type mismatch surfaces at the caller's assignment, not here.
				t = (T) objectInputStream.readObject();
			} catch (StackOverflowError e) {
				LOGGER.e("Cannot persist object.", e);
				t = null;
			}

		} catch (Exception e) {
			LOGGER.e("Failed to retrieve the object: " + key, e);
		}
		finally{
			
			if(objectInputStream != null) {
				try {
					objectInputStream.close();
					
				} catch (IOException ioe) {
					// Failures on close are ignored.
				}
			}
		
		}
		
		return t;
	
	}
	
	@Override
	public void persistObject(Object t, String key) {

		LOGGER.i("Persisting object with key: " + key);

		// A null object clears the key, so getPersistedObject then returns null.
		if (null == t) {
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString(key, null);
			ed.commit();
		} else {

			ObjectOutputStream objectOutputStream = null;

			try {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				objectOutputStream = new ObjectOutputStream(
						byteArrayOutputStream);

				try {
					objectOutputStream.writeObject(t);
				} catch (StackOverflowError e) {
					LOGGER.e("Cannot persist object.", e);
					SharedPreferences.Editor ed = preferences.edit();
					ed.putString(key, null);
					ed.commit();
					return;
				}

				objectOutputStream.flush();
				byte[] objectBytes = byteArrayOutputStream
						.toByteArray();
				// DEFAULT flags must match the flags used when decoding in the readers, or stored
				// strings will no longer decode.
				String fileData = Base64.encodeToString(objectBytes,
						Base64.DEFAULT);

				SharedPreferences.Editor ed = preferences.edit();
				ed.putString(key, fileData);
				ed.commit();

			} catch (Exception e) {
				LOGGER.e("Cannot persist object.", e);
			} finally {

				if (objectOutputStream != null) {
					try {
						objectOutputStream.close();
					} catch (IOException ioe) {
						// Failures on close are ignored.
					}
				}
			}
		}
	}

	public void initAdMob() {
		SharedPreferences.Editor editorConfig = preferences.edit();
		editorConfig.putBoolean(ADMOB, true);
		editorConfig.commit();	
	}

	public boolean isAdmobInit() {
		return preferences.getBoolean(ADMOB, false);
	}

	public boolean isShouldStopDialogShown() {
		 return preferences.getBoolean(SHOW_STOP_DIALOG, false);
	}

	public void setStopDialogIsShown(boolean isShown) {
		preferences.edit().putBoolean(SHOW_STOP_DIALOG, isShown).commit();
	}
	
	public int getViewFormat() {
		return preferences.getInt(PREF_VIEW_FORMAT, 0);
	}

	public void setViewFormat(int viewMode) {
		SharedPreferences.Editor editorConfig = preferences.edit();
		editorConfig.putInt(PREF_VIEW_FORMAT, viewMode);
		editorConfig.commit();
	}

	public int getSortCriteria() {
		return preferences.getInt(SyvoVikConfiguration.PREF_SORT_BY, 0);
	}

	public void setSortBy(int sort) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SyvoVikConfiguration.PREF_SORT_BY, sort);
		editor.commit();
	}

	public boolean getSortOrder() {
		return preferences.getBoolean(SyvoVikConfiguration.PREF_SORT_ORDER, true);
	}

	public void setSortOrder(boolean isSortOrderAcs) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_SORT_ORDER, isSortOrderAcs);
		editor.commit();
	}

	public String getTutoredUsers() {
		return preferences.getString(PREF_TUTORED_USERS, "");
	}

	public void setTutoredUsers(String users) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREF_TUTORED_USERS, users);
		editor.commit();	
	}

	public void setPreviousFileMetadata(ViewableItem lastOpenedFile) {
		
		LOGGER.d("Persisting file metadata.");
		LOGGER.v("file="+lastOpenedFile);

		// Invalidation stores 0 as the close time, which is distinct from the -1 returned when
		// nothing was ever recorded.
		if (null == lastOpenedFile) {
			LOGGER.d("Invalidating previous file metadata.");
			
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString(PREVIOUS_FILE_METADATA, null);
			ed.putLong(LAST_FILE_CLOSE_TIME, 0);
			ed.commit();
		} else {

			ObjectOutputStream objectOutputStream = null;

			try {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				objectOutputStream = new ObjectOutputStream(
						byteArrayOutputStream);

				objectOutputStream.writeObject(lastOpenedFile);
				objectOutputStream.flush();
				byte[] fileBytes = byteArrayOutputStream
						.toByteArray();
				String fileData = Base64.encodeToString(fileBytes,
						Base64.DEFAULT);

				// Metadata and close time are written in one commit, so they are always updated
				// together.
				SharedPreferences.Editor ed = preferences.edit();
				ed.putString(PREVIOUS_FILE_METADATA, fileData);
				ed.putLong(LAST_FILE_CLOSE_TIME, System.currentTimeMillis());
				ed.commit();

			} catch (Exception e) {
				LOGGER.e("Cannot persist last file metadata.", e);
			} finally {

				if (objectOutputStream != null) {
					try {
						objectOutputStream.close();
					} catch (IOException ioe) {
						// Failures on close are ignored.
					}
				}
			}
		}
		
	}

	public ViewableItem getPreviousFileMetadata() {
		LOGGER.d("getPreviousFileMetadata()");
		ViewableItem file  = null;
		
		String fileData = preferences.getString(PREVIOUS_FILE_METADATA, null);
		if(fileData != null) {
			ObjectInputStream objectInputStream = null;
			ByteArrayInputStream byteArrayInputStream = null;
			try {
				byteArrayInputStream = new ByteArrayInputStream(Base64.decode(fileData, Base64.DEFAULT));
				objectInputStream = new ObjectInputStream(byteArrayInputStream);			
				file = (ViewableItem) objectInputStream.readObject();
			} catch (Exception e) {
				LOGGER.e("Failed to retrieve previous opened file metadata.", e);
			}
			finally{
				
				if(objectInputStream != null) {
					try {
						objectInputStream.close();
						
					} catch (IOException ioe) {
						// Failures on close are ignored.
					}
				}
			
			}
			LOGGER.v("file="+file);
		}
		return file;
	}
	
	public long getLastFileCloseTime() {
		// A value of -1 means no close time was ever recorded, and 0 means the metadata was
		// invalidated.
		return preferences.getLong(LAST_FILE_CLOSE_TIME, -1);
	}
	
}
