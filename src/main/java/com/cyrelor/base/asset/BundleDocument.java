/*
 * Describes a loaded document: its key and name, its chain of page ids, its container views and
 * sound players, its sequence player and viewport, any error, and its interactive, locked and
 * cacheable flags.
 */
package com.cyrelor.base.asset;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.layout.Page;
import com.cyrelor.base.playback.SequencePlayer;

import java.util.LinkedList;

public interface BundleDocument {
	
	public String getPageKey();
	public String getName();
	
	public LinkedList<String> getPageChain();
	public LinkedList<ContainerView> getContainerViews();
	public LinkedList<SoundPlayer> getSoundPlayers();
	public SequencePlayer getSequencePlayer();
	public Page.Viewport getViewport();

	public Throwable getError();

	public boolean isInteractive();
	public boolean isLocked();
	public boolean isCacheable();
}
