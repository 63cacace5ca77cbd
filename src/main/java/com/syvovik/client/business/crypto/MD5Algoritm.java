/*
 * Implements CryptoAlgorithm with an MD5 hash. encrypt returns the 16-byte digest of its input
 * whatever that input's length, and a missing MD5 provider surfaces as SecureStorageException.
 */
package com.syvovik.client.business.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Algoritm implements CryptoAlgorithm {
	
	@Override
	public byte[] encrypt(byte[] decrypted) throws SecureStorageException {
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			return md.digest(decrypted);
		} catch (NoSuchAlgorithmException e) {
			throw new SecureStorageException("No Such Algoritm found!",e);
		}
		
	}

	@Override
	public byte[] decrypt(byte[] encrypted) throws SecureStorageException {
		return null;
	}

}
