/*
 * Reference-counts a data source by its listener Handlers. The first registration calls start, and
 * removing the last one calls stop. publish posts each event to every listener.
 */
package com.autonavi.indoor.provider;

import android.os.Handler;

import com.autonavi.indoor.constant.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 数据源的基类: 有listener时工作(start), 最后一个listener移除时停止(stop)
 */
public abstract class Provider {

	/**
	 * CopyOnWriteArrayList lets publish iterate on a sensor or worker thread while registration
	 * changes the list.
	 */
	protected final List<Handler> mListeners = new CopyOnWriteArrayList<Handler>();

	protected Configuration mConfiguration;

	public boolean isInited() {
		return mConfiguration != null;
	}

	public synchronized void registerListener(Handler handler) {
		// Null and duplicate handlers are ignored, so registering twice never starts the source
		// twice.
		if (handler != null && !mListeners.contains(handler)) {
			mListeners.add(handler);
			// Only the 0 to 1 transition starts the source.
			if (mListeners.size() == 1) {
				start();
			}
		}
	}

	public synchronized void unregisterListener(Handler handler) {
		// Removing a handler that was never registered does nothing and never calls stop.
		if (mListeners.remove(handler) && mListeners.isEmpty()) {
			stop();
		}
	}

	public synchronized void destroy() {
		// stop runs only if the source was started, so destroying a stopped provider never stops
		// it a second time.
		if (!mListeners.isEmpty()) {
			mListeners.clear();
			stop();
		}
		mConfiguration = null;
	}

	/**
	 * 发给每个listener
	 */
	protected void publish(int what, Object obj) {
		for (Handler handler : mListeners) {
			// Every listener gets the same obj instance, so a listener that mutates it affects the
			// others.
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}

	protected abstract void start();

	protected abstract void stop();
}
