/*
 * Encrypts and decrypts strings with AES in CBC mode, putting a fresh 16-byte IV in front of the
 * cipher text and Base64-encoding the whole without line breaks. encrypt and decrypt share the key
 * from key() and the IV length, so a value written by encrypt reads back through decrypt by
 * splitting off the first IV_LENGTH bytes. Both catch every exception, log it and return an empty
 * string.
 */
package com.fenrotor.client;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the remembered password encrypted in the preferences: AES with the app's own key and a
 * random IV stored before the cipher text, all in Base64.
 */
public class ConfigEncryption
{
	private static final String TAG = "ConfigEncryption";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/**
	 * Hashes a fixed string with SHA-256 and keeps the first 16 of the 32 digest bytes, giving an
	 * AES-128 key that is the same on every call.
	 */
	private static SecretKeySpec key() throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.fenrotor.client/config".getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}

	public static String encrypt(String plain)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(plain.getBytes("UTF-8"));
			// copyOf pads with zeros up to the full length, so the IV stays in bytes 0 to 15 and
			// the cipher text is copied in after it; e.g. a 5-byte value pads to one 16-byte
			// block, giving 32 bytes in all.
			byte[] all = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, all, IV_LENGTH, sealed.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			Log.e(TAG, "encrypt failed: " + e);
			return "";
		}
	}

	/** Returns "" for "" and for any value it cannot decrypt. */
	public static String decrypt(String encoded)
	{
		if (encoded.isEmpty())
			return "";
		try
		{
			byte[] all = Base64.decode(encoded, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// Takes the IV from the first 16 decoded bytes and decrypts the rest; input shorter
			// than 16 bytes or with bad padding throws and ends in the empty-string return.
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, IV_LENGTH));
			return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), "UTF-8");
		}
		catch (Exception e)
		{
			Log.e(TAG, "decrypt failed: " + e);
			return "";
		}
	}
}
