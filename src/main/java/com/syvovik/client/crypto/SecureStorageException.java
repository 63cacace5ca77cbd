/*
 * Checked exception, so callers must catch or declare it; its three constructors mirror
 * Exception's message, message-and-cause and cause-only forms.
 */
package com.syvovik.client.crypto;

public class SecureStorageException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SecureStorageException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

	public SecureStorageException(String detailMessage)
	{
		super(detailMessage);
	}

	public SecureStorageException(Throwable throwable)
	{
		super(throwable);
	}

}
