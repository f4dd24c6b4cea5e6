package com.lanvotec.notify;

import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * Dispatches notifications by name to the observers registered for them.
 */
public class NotificationCenter {

	/**
	 * Maps each notification name to one Observable holding that name's observers. Entries are
	 * removed once they have no observers left.
	 */
	private static Hashtable<String, Observable> observers;

	static {
		observers = new Hashtable<String, Observable>();
	}
	
	private final static void dumpStatus(){
		if (KTLog.isLogOn() && observers != null) {
			Enumeration<String> etr = observers.keys();
			StringBuffer sb = new StringBuffer("KTNotificationCenter Status:\n");
			while (etr.hasMoreElements()) {
				String k = etr.nextElement();
				sb.append("KTNotificationCenter:" + k + ": "+observers.get(k).countObservers()+"\n");
			}
			KTLog.d("KTNotificationCenter", sb.toString());
		}
	}

	/**
	 * Registers an observer for notifications with the given name. Does
	 * nothing if either argument is null.
	 * 
	 * @param observer
	 *            the observer to add
	 * @param aName
	 *            name of the notification
	 */
	public final static synchronized void addObserver(Observer observer,
			String aName) {
		if (aName == null || observer == null) {
			return;
		}

		Observable o = observers.get(aName);
		if (o == null) {
			// java.util.Observable notifies only when its changed flag is set, and setChanged is
			// protected. Setting it in every notifyObservers call is what makes each call deliver
			// (only Android's Observable asks hasChanged(); the JVM's reads the flag itself).
			o = new Observable() {
				@Override
				public void notifyObservers(Object arg) {
					setChanged();
					super.notifyObservers(arg);
				}
			};
		}

		// Observable ignores an observer that is already registered, so adding it twice for one
		// name still delivers once.
		o.addObserver(observer);
		observers.put(aName, o);
		KTLog.d("KTNotificationCenter", "Added Observer "
				+ observer.getClass().getName() + " for " + aName);
		dumpStatus();
	}

	/**
	 * Posts aNotification to the receiving notification center. The receiving
	 * notification center forwards aNotification to each observer that is
	 * registered for it.
	 * 
	 * @param aNotification
	 *            the notification to post
	 */
	public final static synchronized void postNotification(
			Notification aNotification) {
		if (aNotification == null) return;
		String aName = aNotification.name;
		// Empty names are dropped here, so an observer added for "" never receives anything.
		if (TextUtils.isEmpty(aName)) return;

		Observable o = observers.get(aName);
		if (o != null) {
			// Observers run on the posting thread while the class lock is held, so a slow observer
			// blocks every other call into this class.
			o.notifyObservers(aNotification);
			KTLog.d("KTNotificationCenter", "Post Notification "
					+ aNotification);
		}
	}

	/**
	 * A shortcut method to post a notification with the specified aName as its
	 * name.
	 * 
	 * @param aName
	 *            name of the notification
	 */
	public final static synchronized void postNotification(String aName) {
		if (!TextUtils.isEmpty(aName)) {
			postNotification(new Notification(aName));
		}
	}

	// Drops the given observables, which no longer have observers, from the map.
	private static void removeEmptyObservables(ArrayList<Observable> list){
		if(list != null && !list.isEmpty()){
			for(Observable needRemovedOb : list){
				Enumeration<String> e = observers.keys();
				while (e.hasMoreElements()) {
					String k = e.nextElement();
					// Identity comparison. Each Observable is created for exactly one name, so the
					// first hit is the only key to remove.
					if(needRemovedOb == observers.get(k)){
						observers.remove(k);
						// Stop enumerating right after removing from the map.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Unregisters observer from receiving notifications.
	 * 
	 * @param observer
	 *            the observer to remove
	 */
	public final static synchronized void unregisterObserver(Observer observer) {
		if (observer == null)
			return;

		// Empty observables are only collected here and removed after the loop. Removing them from
		// the map while iterating its values would fail.
		Collection<Observable> observables = observers.values();
		ArrayList<Observable> needRemovedObservables = new ArrayList<Observable>();
		for (Observable o : observables) {
			o.deleteObserver(observer);
			if(o.countObservers() == 0){
				needRemovedObservables.add(o);
			}
		}
		KTLog.d("KTNotificationCenter", "Removed Observer "
				+ observer.getClass().getName());
		
		removeEmptyObservables(needRemovedObservables);
		dumpStatus();
	}

	/**
	 * Removes an observer from the notifications with the given name, if it is
	 * registered.
	 * 
	 * @param observer
	 *            the observer to remove
	 * @param aName
	 *            name of the notification
	 */
	public final static synchronized void removeObserver(Observer observer,
			String aName) {
		if (aName == null || observer == null) {
			return;
		}
		Observable o = observers.get(aName);
		if(o != null){
			o.deleteObserver(observer);
		}
		KTLog.d("KTNotificationCenter", "Removed Observer "
				+ observer.getClass().getName() + " for " + aName);
		// Drop the empty entry so that a later addObserver for this name creates a fresh
		// Observable.
		if(o != null && o.countObservers() == 0){
			observers.remove(aName);
		}
		dumpStatus();
	}
}
