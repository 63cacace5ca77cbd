package com.syvovik.client.business.crypto;

/**
 * Provides encryption within the syvovik client application. 
 * 
 */
public interface CryptoAlgorithm {

	/**
	 * Encrypts the provided byte array.
	 * 
	 * @param decrypted the array to be encrypted.
	 * @return the encrypted data.
	 * @throws SecureStorageException if an error occurs during encryption.
	 */
	byte[] encrypt(byte[] decrypted) throws SecureStorageException;

	/**
	 * Decrypts the provided data.
	 * 
	 * @param encrypted the data to be decrytped.
	 * @return the decrypted data.
	 * @throws SecureStorageException if an error occurs during decryption.
	 */
	byte[] decrypt(byte[] encrypted) throws SecureStorageException;
}
