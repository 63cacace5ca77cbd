/*
 * Keeps one byte array in an app-private file, encrypted with AES under the key given to the
 * constructor. write replaces the file with the encrypted data. read gathers every byte of the
 * file into memory and decrypts them in a single call.
 */
package com.syvovik.client.business.crypto;

import android.content.Context;

import com.syvovik.client.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File-based implementation of a SecureStorage. Uses the AesAlgorithm to read
 * or write.
 * 
 */
public class FileSecureStorage implements SecureStorage {
	
	private static final Logger LOGGER = Logger.getInstance(FileSecureStorage.class);
	private Context context;
	private String filename;
	private CryptoAlgorithm cryptoAlgorithm;
	
	/**
	 * Creates a new FileSecureStorage instance.
	 * 
	 * @param context the Android context.
	 */
	public FileSecureStorage(Context context, String filename, byte[] encryptionKey) {
		this.context = context;
		this.filename = filename;
		
		AesAlgorithm algorithm = new AesAlgorithm();
		algorithm.setKey(encryptionKey);
		this.cryptoAlgorithm = algorithm;
	}

	@Override
	public void write(byte[] data) throws SecureStorageException {
		FileOutputStream fileOutputStream = null;
		try {
			// MODE_PRIVATE replaces any earlier content rather than appending.
			fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fileOutputStream.write(cryptoAlgorithm.encrypt(data));
		} catch (FileNotFoundException e) {
			throw new SecureStorageException(e);
		} catch (IOException e) {
			throw new SecureStorageException(e);
		} finally {
			if (fileOutputStream != null) 
			{
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					LOGGER.w("Unable to close storage file.", e);
				}
			}
		}
	}

	@Override
	public byte[] read() throws SecureStorageException, IOException {
		FileInputStream fileInputStream = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		byte[] readBytes = null;
		try {
			// A missing file throws FileNotFoundException, which passes out as a plain
			// IOException, unlike in write, where it is wrapped.
			fileInputStream = context.openFileInput(filename);
			
			int count;
			byte[] buffer = new byte[1024];
			// read returns -1 only at end of file, and each chunk is copied as it arrives. For
			// example, a 2500-byte file may arrive as chunks of 1024, 1024 and 452 bytes.
			while ((count = fileInputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, count);
			}
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				LOGGER.w("Unable to close storage file.", e);
			}
			
			if (fileInputStream != null) {
				// A close failure here propagates to the caller, while write only logs one.
				fileInputStream.close();
			}
		}
		
		readBytes = cryptoAlgorithm.decrypt(outputStream.toByteArray());
		
		return readBytes;
	}
}
