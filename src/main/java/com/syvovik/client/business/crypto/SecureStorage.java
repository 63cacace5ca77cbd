package com.syvovik.client.business.crypto;

import java.io.IOException;

/**
 * A secure storage provides a mechanism for securely storage of some object.
 * Please note that this does not refer to secure storage in the sense of the
 * platform for storing secure items such as credentials but rather in the more
 * general sense of the word where "secure" refers to the ability to encrypt the
 * object that is being written to the file system.
 * 
 * 
 */
public interface SecureStorage {

	
	/**
	 * Writes the provided bytes to storage.
	 * 
	 * @param object the data that should be written in byte[] format.
	 * @throws SecureStorageException an error occurs writing to storage.
	 */
	void write(byte [] object) throws SecureStorageException;
	
	/**
	 * Reads the data from the provided storage.
	 * 
	 * @return the data that was read.
	 * @throws SecureStorageException an error occurs reading from the storage.
	 * @throws IOException an issue occurs reading from the input stream.
	 */
	byte[] read() throws SecureStorageException, IOException;
	
}
