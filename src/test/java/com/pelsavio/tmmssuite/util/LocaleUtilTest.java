package com.pelsavio.tmmssuite.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Locale names as the servers and pages take them. */
public class LocaleUtilTest {

    @Test
    public void serverLocaleJoinsLanguageAndCountry() {
        assertEquals("zh-TW", LocaleUtil.resolveLocale("zh_TW"));
        assertEquals("en", LocaleUtil.resolveLocale("en"));
        // Android's script suffix is not part of a server locale.
        assertEquals("zh-CN", LocaleUtil.resolveLocale("zh_CN_#Hans"));
    }

    @Test
    public void formatTakesSeparatorAndCase() {
        assertEquals("pt_BR", LocaleUtil.formatLocale("PT-br", "_", LocaleUtil.CaseMode.LOWER_UPPER));
    }
}
