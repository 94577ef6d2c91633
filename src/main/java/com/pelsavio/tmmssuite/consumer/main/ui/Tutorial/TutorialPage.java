package com.pelsavio.tmmssuite.consumer.main.ui.Tutorial;

import android.support.v4.app.Fragment;

/**
 * One page of a tutorial flow: the fragment it shows and the pages Next and Back lead to.
 */
public class TutorialPage {
	public Fragment fragment;
	public TutorialPage nextPage;
	public TutorialPage previousPage;
}
