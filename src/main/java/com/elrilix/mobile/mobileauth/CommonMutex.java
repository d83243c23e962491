/*
 * Wraps a fair ReentrantLock, so the longest-waiting thread acquires it next; each lock needs a
 * matching unlock by the same thread.
 */
package com.elrilix.mobile.mobileauth;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommonMutex {
	private final Lock mMutex = new ReentrantLock(true);

	public void lock()
	{
		mMutex.lock();
	}
	
	public void unlock()
	{
		mMutex.unlock();
	}
}
