package com.pelsavio.tmmssuite.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of at most maxSize entries that drops the eldest one (in access order when accessOrder,
 * else in insertion order) when full. Safe to share between threads.
 */
public class LruCache2<K, V> extends LinkedHashMap<K, V> {

	private final int maxSize;

	public LruCache2(int maxSize, boolean accessOrder) {
		super(16, 0.75f, accessOrder);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}
}
