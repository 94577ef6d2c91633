package com.pelsavio.tmmssuite.encrypt;

/**
 * Encrypts values that leave the app in logs and reports, and decrypts values the app ships in
 * encrypted form, under the app's own key.
 */
public class TmEncrypt {

	private static final String KEY = "TMENCRYPT_KEY_PLACEHOLDER";

	// Encrypts the first len characters.
	public static String encryptStr(String text, int len) {
		return CipherUtil.encrypt(KEY, text.substring(0, Math.min(len, text.length())), true);
	}

	// null when the text can't be decrypted.
	public static String decryptStr(String text) {
		try {
			return CipherUtil.decrypt(KEY, text, true);
		} catch (Exception e) {
			return null;
		}
	}
}
