package com.pelsavio.tmmssuite.encrypt;

import org.junit.Test;

import javax.crypto.BadPaddingException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cipher that protects stored values (licence status, passwords, super key). */
public class CipherUtilTest {

    @Test
    public void storedValueReadsBackWithItsKey() throws Exception {
        String stored = CipherUtil.encrypt("com.trend.tmms", "1893456000", true);
        assertFalse(stored.contains("1893456000"));
        assertTrue(stored.matches("[0-9A-F]+"));
        assertEquals("1893456000", CipherUtil.decrypt("com.trend.tmms", stored, true));
    }

    @Test
    public void wrongKeyDoesNotReveal() {
        String stored = CipherUtil.encrypt("com.trend.tmms", "super-key-1234", true);
        String read;
        try {
            read = CipherUtil.decrypt("another key", stored, true);
        } catch (BadPaddingException e) {
            read = null;
        }
        assertNotEquals("super-key-1234", read);
    }

    // A value written in the older mode fails in the current one, which is how PreferenceHelper
    // knows to read it the old way and store it again.
    @Test
    public void olderValueNeedsOlderMode() throws Exception {
        String old = CipherUtil.encrypt("com.trend.tmms", "password", false);
        assertEquals("password", CipherUtil.decrypt("com.trend.tmms", old, false));
        String read;
        try {
            read = CipherUtil.decrypt("com.trend.tmms", old, true);
        } catch (BadPaddingException e) {
            read = null;
        }
        assertNotEquals("password", read);
    }

    @Test
    public void textThatIsNotCipherTextReadsAsNull() throws Exception {
        assertNull(CipherUtil.decrypt("k", "not hex at all", true));
        assertNull(TmEncrypt.decryptStr("ABC"));
    }
}
