package com.pelsavio.tmmssuite.consumer.antispam;

import com.pelsavio.tmmssuite.tracker.TrackedActivity;

/** Base of the call and text blocking screens. */
public class AntiSpamBaseActivity extends TrackedActivity {
}
