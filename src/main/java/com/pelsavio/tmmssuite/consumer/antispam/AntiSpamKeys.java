package com.pelsavio.tmmssuite.consumer.antispam;

import com.pelsavio.tmmssuite.core.base.DataKey;

public class AntiSpamKeys {
	/** Whether the block list menu item shows; only the history tab hides it. */
	public static final DataKey<Boolean> BLOCK_LIST_MENU_VISIBLE = new DataKey<Boolean>("KeyBlockListMenuVisible", true);
}
