/*
 * Defines how assets are opened by directory and file, and how load progress is reported.
 * LoadStatus tracks a load's state, progress and readiness, and keeps one ReadyFlag per page id.
 * setPages creates the flags, setPageReady flips them, and watchPage lets observers follow one
 * page.
 */
package com.cyrelor.base.asset;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public interface AssetProvider {

	public InputStream open(String dir) throws IOException;
	public InputStream open(String dir, String filename) throws IOException;
	public LoadStatus getStatus(String id);

	/////////////////////////////////////////////////////////////////////////////

	public static final class ReadyFlag extends Observable {
		public static final ReadyFlag READY = new ReadyFlag(true);

		private boolean ready;

		ReadyFlag(boolean ready_) {
			ready = ready_;
		}

		/**
		 * Observers are notified only when the value actually changes, so a repeated call with the
		 * same value stays silent.
		 */
		void setReady(boolean ready_) {
			if (ready != ready_) {
				ready = ready_;
				setChanged();
				notifyObservers();
			}
		}
		public boolean isReady() { return ready; }
	}

	public static final class LoadStatus extends Observable
	{
		public static final LoadStatus COMPLETE = new LoadStatus(1.0f, true, LoadState.COMPLETE);

		// loading state
		public enum LoadState {
			INITIAL,
			STARTED,
			WORK,
			SCRIPT,
			PAGES,
			ASSETS,
			CANCELED,
			ERROR,
			COMPLETE
		};

		LoadStatus(float progress_, boolean ready_) {
			progress = progress_;
			ready = ready_;
			state = LoadState.INITIAL;
		}

		private LoadStatus(float progress_, boolean ready_, LoadState state_) {
			progress = progress_;
			ready = ready_;
			state = state_;
		}

		private LoadState state;
		/**
		 * These setters only mark the status changed, so observers hear nothing until
		 * notifyObservers is called on it.
		 */
		void setState(LoadState s) { if (state != s) { state = s; setChanged(); } }
		public LoadState getState() { return state; }

		private boolean ready;
		void setReady(boolean r) { if (ready != r) { ready = r; setChanged(); } }
		public boolean isReady() { return ready; }
		public boolean isComplete() { return state == LoadState.COMPLETE; }

		private float progress;
		void setProgress(float p) { if (progress != p) { progress = p; setChanged(); } }
		public float getProgress() { return progress; }

		private Throwable error;

		// flag observers
		private HashMap<String,ReadyFlag> readyFlags = new HashMap<String,ReadyFlag>();
		synchronized void setPages(Set<String> pageIds) {
			for (String name : pageIds) {
				// A name that is already present keeps its existing flag, so a repeated call
				// preserves its readiness and observers.
				if (!readyFlags.containsKey(name)) readyFlags.put(name, new ReadyFlag(false));
			}
		}
		public boolean isPageReady( String name )
		{
			ReadyFlag flag = readyFlags.get(name);
			// A COMPLETE status reports every name as ready, even one never passed to setPages.
			// Before that, an unknown name is not ready.
			return state == LoadState.COMPLETE || (flag != null && flag.isReady());
		}
		public synchronized void watchPage(String name, Observer obs) {
			// After completion the observer is called once with the shared READY flag and is not
			// registered, because nothing further will change.
			if (state == LoadState.COMPLETE) { obs.update( ReadyFlag.READY, ReadyFlag.READY ); return; }
			if (obs == null) return;
			ReadyFlag flag = readyFlags.get(name);
			if (flag == null) return;
			// The observer first sees the flag's current value and is then registered for later
			// changes. Unknown names are ignored.
			obs.update( flag, flag );
			flag.addObserver(obs);
		}
		synchronized void setPageReady(String name, boolean ready)
		{
			ReadyFlag flag = readyFlags.get(name);
			// The name must have been registered through setPages, or the lookup yields null and
			// this call fails.
			flag.setReady(ready);
		}

		void setError( Throwable e ) { setState( LoadState.ERROR ); error = e; }
	}
}
