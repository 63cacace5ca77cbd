package com.syvovik.client.business.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding. encrypt() puts a random 16-byte IV in front of the cipher text and
 * decrypt() reads it from there, so decrypt(encrypt(x)) gives x back under the same key.
 */
public class AesAlgorithm implements CryptoAlgorithm {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private byte[] key;

	/**
	 * @param key a 16-byte (128-bit) AES key.
	 */
	public void setKey(byte[] key) {
		this.key = key;
	}

	@Override
	public byte[] encrypt(byte[] decrypted) throws SecureStorageException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] cipherText = cipher.doFinal(decrypted);
			byte[] result = new byte[IV_LENGTH + cipherText.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
			return result;
		} catch (GeneralSecurityException e) {
			throw new SecureStorageException("Encryption failed.", e);
		} catch (IllegalArgumentException e) {
			throw new SecureStorageException("Encryption failed.", e);
		}
	}

	@Override
	public byte[] decrypt(byte[] encrypted) throws SecureStorageException {
		if (encrypted == null || encrypted.length < IV_LENGTH) {
			throw new SecureStorageException("Encrypted data is too short.");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
					new IvParameterSpec(encrypted, 0, IV_LENGTH));
			return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new SecureStorageException("Decryption failed.", e);
		} catch (IllegalArgumentException e) {
			throw new SecureStorageException("Decryption failed.", e);
		}
	}
}
