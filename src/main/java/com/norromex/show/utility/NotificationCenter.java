package com.norromex.show.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * Process-wide named notifications. A post reaches every observer of that name at once, on the
 * posting thread.
 */
public class NotificationCenter {
	private static NotificationCenter _instance = null;
	private Map<String, List<Observer>> mObservers = new HashMap<String, List<Observer>>();

	public static synchronized NotificationCenter defaultCenter() {
		if (_instance == null) {
			_instance = new NotificationCenter();
		}
		return _instance;
	}

	public synchronized void addObserver(String name, Observer observer) {
		List<Observer> list = mObservers.get(name);
		if (list == null) {
			list = new ArrayList<Observer>();
			mObservers.put(name, list);
		}
		list.add(observer);
	}

	public synchronized void removeObserver(String name, Observer observer) {
		List<Observer> list = mObservers.get(name);
		if (list != null) {
			list.remove(observer);
		}
	}

	public void postNotification(String name, Object arg) {
		List<Observer> list;
		// A copy, so an observer may add or remove observers while it is called.
		synchronized (this) {
			List<Observer> current = mObservers.get(name);
			if (current == null) {
				return;
			}
			list = new ArrayList<Observer>(current);
		}
		for (Observer observer : list) {
			observer.update(null, arg);
		}
	}
}
