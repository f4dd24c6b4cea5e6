/*
 * Ties a screen's work to start, pause, resume and cancel calls, and routes page changes to one or
 * two TabPagers. start() runs onStart only when the observer has not started (or has been
 * canceled) and is not paused. Showing or hiding a page resets the started flag, so the next
 * start() runs onStart again. Requests sent through RequestManager are recorded with addTag and
 * cancelled together on pause and on cancel. Notifications delivered to update reach subclasses
 * through handleEvent.
 */
package com.elmetia.core.panel;

import android.view.animation.Animation;

import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.network.request.RequestManager;
import com.elmetia.widget.BasePage;
import com.elmetia.widget.TabPager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class LifecycleObserver implements Observer {

	/**
	 * Tags of requests sent through RequestManager; they are cancelled together on pause or cancel.
	 */
	private ArrayList<Integer> tags;

	private boolean canceled;

	private boolean started;
	private boolean paused;

	private TabPager primaryView;

	private TabPager secondaryView;

	public LifecycleObserver(TabPager tabPager) {
		this(tabPager, null);
	}

	public LifecycleObserver(TabPager primary, TabPager second) {
		this.primaryView = primary;
		this.secondaryView = second;
	}

	protected abstract void onStart();

	protected synchronized void addTag(int tag) {
		if (tags == null)
			tags = new ArrayList<Integer>();

		tags.add(tag);
	}

	protected void handleEvent(Notification fe) {

	}

	public synchronized void showView(BasePage container, Animation pushAnim, Animation popAnim) {
		showViewAt(container, pushAnim, popAnim, 0);
	}

	public synchronized void showViewAt(BasePage container, Animation in, Animation out, int viewIdx) {
		// Page changes are dropped while paused, after cancel (which nulls both pagers), or when
		// no primary pager was given.
		if (canceled || paused || primaryView == null) {
			return;
		}

		// Index 0 selects the primary pager and any other index selects the secondary one, which
		// is null when the one-argument constructor was used.
		if (viewIdx == 0) {
			primaryView.showView(AppContext.getContext(), container, in, out);
		} else {
			secondaryView.showView(AppContext.getContext(), container, in, out);
		}
		started = false;
	}

	protected void onPause() {
		KTLog.v(getClass().getSimpleName(), "LifeCycle.OnPause");
		cancelRequests();
	}

	public synchronized void hideViewAt(BasePage container, Animation in, Animation out, int viewIdx) {
		if (canceled || paused || primaryView == null) {
			return;
		}
		if (viewIdx == 0)
			primaryView.hideView(AppContext.getContext(), container, in, out);
		else {
			secondaryView.hideView(AppContext.getContext(), container, in, out);
		}
		started = false;
	}

	public synchronized void cancel() {
		this.canceled = true;
		this.started = false;
		primaryView = null;
		secondaryView = null;
		onCancel();
	}

	protected void onCancel() {
		KTLog.v(getClass().getSimpleName(), "LifeCycle.Canceled");
		if (this instanceof Observer) {
			NotificationCenter.unregisterObserver(this);
		}
		cancelRequests();
	}

	public synchronized void start() {
		// Because of the canceled test, a canceled observer runs onStart again on each call, as
		// long as it is not paused.
		if ((!started || canceled) && !paused) {
			started = true;
			onStart();
			KTLog.v(getClass().getSimpleName(), "LifeCycle.Started");
		}
	}

	public void pause() {
		// The flag is set before onPause runs, so page changes are already blocked while subclass
		// pause code executes.
		paused = true;
		onPause();
	}

	public void resume() {
		paused = false;
		onResume();
	}

	protected void onResume() {
		KTLog.v(getClass().getSimpleName(), "LifeCycle.OnResume");
	}

	protected void cancelRequests() {
		if (tags != null) {
			synchronized (tags) {
				for (int tag : tags) {
					RequestManager.cancel(tag);
					if (KTLog.isLogOn()) {
						KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromRouter(tag=" + tag + ",thread=" + Thread.currentThread().getName() + ")");
					}
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only Notification payloads are forwarded; other observable data is ignored.
		if (data != null && data instanceof Notification) {
			handleEvent((Notification) data);
		}

	}
}
