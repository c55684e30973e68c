/*
 * Describes a parsed bundle: its script id, first and last page, pages by id, parent and link
 * maps, page order, and a ReadyWatcher per page id. A ReadyWatcher observes a page's ReadyFlag,
 * copies its value as done, and passes active and done changes on to its own observers.
 */
package com.cyrelor.base.asset;

import com.cyrelor.base.layout.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public interface BundleManifest {
	
	public String getScriptId();
	public boolean isLinear();
	public String getFirstPageId();
	public String getLastPageId();
	
	public HashMap<String, Page> getPages();
	public HashMap<String, String> getParentOf();
	public HashMap<String, String> getPageLinks();
	public HashMap<String, ReadyWatcher> getAssetWatchers();

	public ArrayList<String> getPageOrder();
	public Throwable getError();

	/** Observes a ready flag and mirrors its state as done. */
	public final static class ReadyWatcher extends Observable implements Observer
	{
		private boolean active = false;
		private boolean done = false;
		public final String pageId;
		public final HashMap<String,String> thumbnails;

		public ReadyWatcher(String pageId, HashMap<String,String> thumbnails) {
			this.pageId = pageId;
			this.thumbnails = thumbnails;
		}

		public void setActive(boolean bool) { if (active != bool) { active = bool; setChanged(); notifyObservers(); } }
		public boolean isCurrent() { return active; }

		public void setDone( boolean bool ) { if (done != bool) { done = bool; setChanged(); notifyObservers(); } }
		public boolean isDone() { return done; }

		// Observer
		@Override
		public void update(Observable obs, Object obj) {
			// Under LoadStatus.watchPage the first call comes before addObserver, so this delete
			// does nothing. The watcher stays registered until the flag next changes, and then it
			// detaches.
			if (obs instanceof AssetProvider.ReadyFlag) { setDone( ((AssetProvider.ReadyFlag)obs).isReady() ); obs.deleteObserver(this); }
		}
	}
}
