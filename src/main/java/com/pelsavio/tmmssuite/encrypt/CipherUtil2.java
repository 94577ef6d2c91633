package com.pelsavio.tmmssuite.encrypt;

/**
 * Decrypts values handed to the app in encrypted form (activation links, pattern files); null
 * when they can't be read.
 */
public class CipherUtil2 {

	private static final String DEFAULT_KEY = "CIPHER2_KEY_PLACEHOLDER";

	public static String decrypt(String text) {
		return decrypt(DEFAULT_KEY, text);
	}

	public static String decrypt(String key, String text) {
		try {
			return CipherUtil.decrypt(key, text, true);
		} catch (Exception e) {
			return null;
		}
	}
}
