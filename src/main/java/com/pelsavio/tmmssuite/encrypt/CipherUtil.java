package com.pelsavio.tmmssuite.encrypt;

import java.security.MessageDigest;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of stored values, written as upper-case hex. The key string is hashed
 * into a fixed-length AES key. With aes set, AES-256 in CBC mode; otherwise the older AES-128 in
 * ECB mode, which values stored by earlier versions still use.
 */
public class CipherUtil {

	public static String encrypt(String key, String text, boolean aes) {
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key, aes).doFinal(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A wrong key shows as BadPaddingException; text that isn't hex of whole blocks gives null.
	 */
	public static String decrypt(String key, String text, boolean aes) throws BadPaddingException {
		if (text == null || text.length() % 32 != 0 || !text.matches("[0-9A-Fa-f]*")) {
			return null;
		}
		byte[] in = new byte[text.length() / 2];
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key, aes).doFinal(in), "UTF-8");
		} catch (BadPaddingException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
	}

	public static String transform(String key, String text, boolean aes) throws BadPaddingException {
		return decrypt(key, text, aes);
	}

	private static Cipher cipher(int mode, String key, boolean aes) throws Exception {
		byte[] keyBytes = key.getBytes("UTF-8");
		Cipher cipher;
		if (aes) {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyBytes), "AES"),
					new IvParameterSpec(MessageDigest.getInstance("MD5").digest(keyBytes)));
		} else {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(keyBytes), "AES"));
		}
		return cipher;
	}
}
