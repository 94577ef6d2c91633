/*
 * Mirrors, for two shells (shellType 0 uses mFbCache and 1 uses mTwCache), the fragments pushed on
 * a FragmentManager back stack in an insertion-ordered map keyed by fragment type, and tracks
 * which cached fragment is in front through setInFront. addFragment commits the fragment and makes
 * it the only one in front, removeFragment drops it and, if it was in front, promotes the last
 * remaining entry, and backToLogin pops the back stack and trims the map to the login entry.
 * onBackPressed forwards the back key to the fragment in front. One shared instance holds all this
 * state, obtained through getInstance.
 */
package com.pelsavio.socialprivacyscanner.base;

import android.support.v4.app.FragmentManager;

import com.pelsavio.tmmspersonal.apac.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public class FragmentCacheHelper {

	// cache, reflects the back stack
	private LinkedHashMap<Integer, BaseFragment> mFbCache;
	private LinkedHashMap<Integer, BaseFragment> mTwCache;
	private ArrayList<LinkedHashMap<Integer, BaseFragment>> mFragmentCache;

	/**
	 * Indexed by the fragType constants below and used as the back-stack entry name; a fragType
	 * outside 0..7 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] FRAGMENT_TAGS = {
			"facebook_login",
			"facebook_webview",
			"facebook_progress",
			"facebook_result",

			"twitter_login",
			"twitter_webview",
			"twitter_progress",
			"twitter_result",
	};

	// facebook
	public static final int FACEBOOK_LOGIN = 0;
	public static final int FACEBOOK_WEBVIEW = 1;
	public static final int FACEBOOK_PROGRESS = 2;
	public static final int FACEBOOK_RESULT = 3;

	// twitter
	public static final int TWITTER_LOGIN = 4;
	public static final int TWITTER_WEBVIEW = 5;
	public static final int TWITTER_PROGRESS = 6;
	public static final int TWITTER_RESULT = 7;

	private FragmentCacheHelper(){
		mFbCache = new LinkedHashMap<Integer, BaseFragment>();
		mTwCache = new LinkedHashMap<Integer, BaseFragment>();
		mFragmentCache = new ArrayList<LinkedHashMap<Integer, BaseFragment>>();
		mFragmentCache.add(mFbCache);
		mFragmentCache.add(mTwCache);
	}

	/**
	 * Lazy holder: INSTANCE is created on the first getInstance call, and the JVM's class
	 * initialisation makes that creation happen once across threads.
	 */
	private static class FragmentCacheHelperHolder {
		private static FragmentCacheHelper INSTANCE = new FragmentCacheHelper();
	}

    public static FragmentCacheHelper getInstance() {
        return FragmentCacheHelperHolder.INSTANCE;
    }

	/**
	 * Walks entries in insertion order and returns the onBackPressed result of the first fragment
	 * marked in front; an empty map or no fragment in front returns false, leaving the back key
	 * unhandled.
	 */
	private boolean processBackAction(HashMap<Integer, BaseFragment> cacheMap) {
		Set<Entry<Integer, BaseFragment>> dataSet = cacheMap.entrySet();
		BaseFragment frag = null;
		for (Entry<Integer, BaseFragment> entry : dataSet) {
			frag = entry.getValue();
			if (frag.isInFront()) {
				return frag.onBackPressed();
			}
		}
		return false;
	}

	/*
	 * public: addFragment()/removeFragment()
	 */
	public void addFragment(FragmentManager manager, BaseFragment addedFrag, int shellType, int fragType) { 
		// Does nothing for a null manager or fragment, so no null value ever enters a cache map.
		if (manager == null || addedFrag == null)
			return;

		switch (shellType) {
		case 0:
			// The tag for fragType names this back-stack entry, which backToLogin later pops to;
			// commitAllowingStateLoss still commits after the activity has saved its state.
			manager.beginTransaction().add(R.id.fl_shell, addedFrag).addToBackStack(FRAGMENT_TAGS[fragType]).commitAllowingStateLoss();
			// Clears every front flag before the new fragment is marked, so it ends up the only
			// one in front; re-adding an existing fragType replaces the value but keeps its
			// original place in iteration order.
			changeStateByAdd(mFbCache);
			addedFrag.setInFront(true);
			mFbCache.put(fragType, addedFrag);
			break;

		case 1:
			manager.beginTransaction().add(R.id.fl_shell, addedFrag).addToBackStack(FRAGMENT_TAGS[fragType]).commitAllowingStateLoss();
			changeStateByAdd(mTwCache);
			addedFrag.setInFront(true);
			mTwCache.put(fragType, addedFrag);
			break;

		default:
			break;
		}
	}

	public void backToLogin(FragmentManager manager, int shellType, int fragType) {
		if (manager == null)
			return;

		// Flag 0 pops every entry above the latest one with this tag and leaves that entry itself;
		// an unknown tag pops nothing.
		manager.popBackStackImmediate(FRAGMENT_TAGS[fragType], 0);
		switch (shellType) {
		case 0:
			// Keeps only keys up to the login constant, whatever fragType was popped to; for
			// example keys {4,5,6} with TWITTER_LOGIN 4 leave {4}.
			removeElements(mFbCache, FACEBOOK_LOGIN);
			changeStateBackToLogin(mFbCache);
			break;

		case 1:
			removeElements(mTwCache, TWITTER_LOGIN);
			changeStateBackToLogin(mTwCache);
			break;

		default:
			break;
		}
	}

	/**
	 * Empties both maps only; the back stack and the fragments' front flags stay as they are.
	 */
	public void clear() {
		if (mFbCache != null) {
			mFbCache.clear();
		}
		if (mTwCache != null) {
			mTwCache.clear();
		}
	}

	public boolean containFragment(int shellType, int fragType){
		switch(shellType){
		case 0:
			return mFbCache.containsKey(fragType);
		case 1:
			return mTwCache.containsKey(fragType);
		default :
			return false;
		}
	}

	public BaseFragment getFragmentByType(int shellType, int fragType) {
		switch (shellType) {
		case 0:
			return mFbCache.get(fragType);

		case 1:
			return mTwCache.get(fragType);

		default:
			return null;
		}
	}

	public boolean onBackPressed(int shellType) {
		switch (shellType) {
		case 0:
			return processBackAction(mFbCache);

		case 1:
			return processBackAction(mTwCache);

		default:
			return false;
		}
	}

	public void removeFragment(FragmentManager manager, BaseFragment removedFrag, int shellType, int fragType) {
		if (manager == null || removedFrag == null)
			return;

		switch (shellType) {
		case 0:
			// The removal is itself added to the back stack under the tag, so a back press can
			// reverse it.
			manager.beginTransaction().remove(removedFrag).addToBackStack(FRAGMENT_TAGS[fragType]).commitAllowingStateLoss();
			// The entry leaves the map before changeStateByRemove runs, so the removed fragment
			// cannot be promoted again.
			mFbCache.remove(fragType);
			changeStateByRemove(mFbCache, removedFrag);
			break;

		case 1:
			manager.beginTransaction().remove(removedFrag).addToBackStack(FRAGMENT_TAGS[fragType]).commitAllowingStateLoss();
			mTwCache.remove(fragType);
			changeStateByRemove(mTwCache, removedFrag);
			break;

		default:
			break;
		}
	}

	/*
	 * private: changeStateByAdd()/Remove() removeElements()
	 */
	private void changeStateBackToLogin(LinkedHashMap<Integer, BaseFragment> cacheMap) {
		// Clears every front flag, then marks the last entry in insertion order; an empty map
		// changes nothing.
		Set<Entry<Integer, BaseFragment>> dataSet = cacheMap.entrySet();
		BaseFragment frag = null;
		for (Entry<Integer, BaseFragment> entry : dataSet) {
			frag = entry.getValue();
			frag.setInFront(false);
		}
		if (frag != null) {
			frag.setInFront(true);
		}
	}

	private void changeStateByAdd(LinkedHashMap<Integer, BaseFragment> cacheMap) {
		Set<Entry<Integer, BaseFragment>> dataSet = cacheMap.entrySet();
		BaseFragment frag = null;
		for (Entry<Integer, BaseFragment> entry : dataSet) {
			frag = entry.getValue();
			frag.setInFront(false);
		}
	}

	private void changeStateByRemove(LinkedHashMap<Integer, BaseFragment> cacheMap, BaseFragment removedFragment){
		// Removing a fragment that was not in front leaves the current front fragment unchanged.
		if(!removedFragment.isInFront()) {
			return;
		}

		// Promotes the last remaining entry; e.g. keys {4,5,6} with 6 in front, removing 6 puts 5
		// in front.
		Set<Entry<Integer, BaseFragment>> dataSet = cacheMap.entrySet();
		BaseFragment frag = null;
		for(Entry<Integer, BaseFragment> entry : dataSet){
			frag = entry.getValue();
		}
		if(frag != null){
			frag.setInFront(true);
		}
	}

	private void removeElements(HashMap<Integer, BaseFragment> cacheMap, int fragmentType) {
		// Removes through the iterator so the map can be changed while it is walked without
		// ConcurrentModificationException.
		Iterator<Entry<Integer, BaseFragment>> itr = cacheMap.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<Integer, BaseFragment> entry = itr.next();
			if (entry.getKey() > fragmentType) {
				itr.remove();
			}
		}
	}
}
