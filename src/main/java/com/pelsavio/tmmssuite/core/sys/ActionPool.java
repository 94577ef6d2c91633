/*
 * Runs Action objects on worker threads, each thread bound to one named blocking queue, with one
 * DataMap holding the queue map, the thread list, the stopped flag and the special actions. The
 * constructor builds the "**Default**" queue and its threads, and createQueue adds more queues.
 * submit routes actions by name, falling back to "**Default**". start installs the cleanup and
 * exception handlers on each thread and starts them. stop waits until everything is idle, shuts
 * down and joins the threads, then runs the finalize action.
 */
package com.pelsavio.tmmssuite.core.sys;

import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ActionPool implements com.pelsavio.tmmssuite.core.base.ActionPool {
	
	/**
	 * Paired with keepAliveTime and passed to each PoolThread, so the default 500 means 500 ms.
	 */
	private static final TimeUnit keepAliveUnit = TimeUnit.MILLISECONDS;
	
	Map<String, BlockingQueue<Action>> queues;
	
	List<PoolThread> threads;
	
	public DataKey<Map<String, BlockingQueue<Action>>> queuesKey = new DataKey<Map<String, BlockingQueue<Action>>>("KeyQueues");
	
	public DataKey<List<PoolThread>> threadsKey = new DataKey<List<PoolThread>>("KeyThreads");
	
	public DataKey<Boolean> doneKey = new DataKey<Boolean>("KeyDone", false);
	
	public DataKey<Action> cleanupKey = new DataKey<Action>("**Cleanup**");
	
	public DataKey<Action> exceptionKey = new DataKey<Action>("**Exception**");
	
	public DataKey<Action> finalizeKey = new DataKey<Action>("**Finalize**");
	
	DataMap data;
	
	private int keepAliveTime = 500;
	
	/**
	 * One thread that is not idle, or one action still waiting in any queue, is enough to return
	 * false.
	 */
	private synchronized boolean isIdle() {
		for (PoolThread thread : threads) {
			if (!thread.isIdle())
				return false;
		}
		
		for (BlockingQueue<Action> queue : queues.values()) {
			if (queue.isEmpty())
				continue;
			else
				return false;
		}
		return true;
	}
	
	@Override
	public void stop() {
		String msg = "Actionpool stopped";
		if (isStopped()) {
			msg = "Actionpool is already stopped";
		} else {
			// Polls every 500 ms until idle; if another caller marks the pool stopped meanwhile,
			// this call returns without finalizing or logging.
			while (!isIdle()) {
				try {
					if(isStopped())
						return;
					Thread.sleep(500L);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
			
			for (PoolThread t : threads) {
				if(isStopped())
					return;
				t.shutdown();
			}
						
			// Joins each thread in 500 ms slices, rechecking the stopped flag between slices,
			// until the thread has died.
			for (PoolThread t : threads) {
				do {
					try {
						if(isStopped())
							return;
						t.join(500L);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}	
				} while (t.isAlive());
			}
			
			// The flag is set before finalize runs, so the finalize action already sees doneKey as
			// true in the data it receives.
			data.set(doneKey, true);
			
			Action finalizeAction = data.get(finalizeKey);
			if (finalizeAction != null) {
				finalizeAction.setData(data);
				finalizeAction.execute();
				finalizeAction.release();
			}
		}
		
		Logger.info(msg);
	}

	@Override
	public void submit(String queueName, Action action) {
		// "**Cleanup**" and "**Finalize**" actions are only stored for start and stop, an
		// "**Exception**" action is stored and also queued, and any other name goes to its queue;
		// e.g. submit("io", a) with no "io" queue adds a to "**Default**".
		if (queueName.equals("**Cleanup**")) {
			data.set(cleanupKey, action);
		} else {
			if (queueName.equals("**Exception**")) {
				data.set(exceptionKey, action);
				BlockingQueue<Action> blockingqueue = queues.get(queueName);
				if (blockingqueue == null) {
					blockingqueue = queues.get("**Default**");
				}
				blockingqueue.add(action);
			} else {
				if (queueName.equals("**Finalize**")) {
					data.set(finalizeKey, action);
				} else {
					BlockingQueue<Action> blockingqueue1 = queues.get(queueName);
					if (blockingqueue1 == null) {
						blockingqueue1 = queues.get("**Default**");
						}
					blockingqueue1.add(action);
				}
			}
		}
	}
		
	public boolean isStopped() {
		return data.get(doneKey);
	}

	@Override
	public void start() {
		Action cleanupAction;
		
		data.set(doneKey, false);
		
		cleanupAction = data.get(cleanupKey);
		if (cleanupAction != null) {
			cleanupAction.setData(data);
		}
		Action exceptionAction = data.get(exceptionKey);
		if (exceptionAction != null) {
			exceptionAction.setData(data);
		}
		
		// Clearing doneKey above lets a stopped pool report running again; every thread gets the
		// same, possibly null, handlers, and a thread already started throws
		// IllegalThreadStateException, which is printed and skipped, so a second start restarts
		// nothing.
		for (PoolThread pooltread : threads) {
			pooltread.setHandler("**Cleanup**", cleanupAction);
			pooltread.setHandler("**Exception**", exceptionAction);
			try {
				pooltread.start();
			} catch (IllegalThreadStateException illegalthreadstateexception) {
				illegalthreadstateexception.printStackTrace();
			}
		}
	}

	public ActionPool(int threadCount) {
		data = new DataMap(new Hashtable());
		initThreads(threadCount);
	}

	
	/*
	 * Creates the pool with the given keep-alive time for its threads.
	 */
	public ActionPool(int threadCount, int keepAliveTime) {
		data = new DataMap(new Hashtable());
		this.keepAliveTime = keepAliveTime;
		initThreads(threadCount);
	}
	
	/**
	 * Replaces both collections and stores the new ones under queuesKey and threadsKey, so the
	 * data map always refers to the live ones.
	 */
	public void initThreads(int threadCount) {
		queues = new HashMap<String, BlockingQueue<Action>>();
		data.set(queuesKey, queues);
		threads = new LinkedList<PoolThread>();
		data.set(threadsKey, threads);
		createQueue("**Default**", threadCount);
	}

	/**
	 * Creates threadCount threads sharing one new queue, e.g. ("io", 2) gives io-thread-1 and io-thread-2.
	 * With threadCount <= 0 the queue is registered with no threads. Call it before start(), which starts
	 * only the threads already in the list.
	 */
	public void createQueue(String queueName, int threadCount) {
		BlockingQueue<Action> blockingqueue = new LinkedBlockingQueue<Action>();
		int j = 0;
		do {
			if (j >= threadCount) {
				queues.put(queueName, blockingqueue);
				break;
			}
			j++;
			PoolThread pooltread = new PoolThread(blockingqueue, queueName + "-thread-" + j, keepAliveTime, keepAliveUnit, this);
			threads.add(pooltread);
		} while (true);
	}
}
