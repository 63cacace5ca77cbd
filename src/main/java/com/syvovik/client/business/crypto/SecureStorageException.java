package com.syvovik.client.business.crypto;

/**
 * Checked exception for CryptoAlgorithm and SecureStorage failures. FileSecureStorage.write wraps
 * its file errors in it, so callers handle those through one type.
 */
public class SecureStorageException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new SecureStorageException instance
	 * @param detailMessage an explanation of the exception.
	 * @param throwable the cause of the exception, or null.
	 */
	public SecureStorageException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SecureStorageException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Creates a new SecureStorageException instance.
	 * 
	 * @param throwable the cause of the exception, or null if unknown.
	 */
	public SecureStorageException(Throwable throwable) {
		super(throwable);
	}
}
