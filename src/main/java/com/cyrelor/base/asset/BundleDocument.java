package com.cyrelor.base.asset;

import com.cyrelor.base.elements.ContainerView;
import com.cyrelor.base.elements.SoundPlayer;
import com.cyrelor.base.layout.Page;
import com.cyrelor.base.playback.SequencePlayer;

import java.util.LinkedList;

public interface BundleDocument {
	
	public String getId();
	public String getName();
	
	public LinkedList<String> getPageNames();
	public LinkedList<ContainerView> getContainers();
	public LinkedList<SoundPlayer> getSoundPlayers();
	public SequencePlayer getPlayer();
	public Page.Viewport getViewport();

	public Throwable getError();

	public boolean isLoaded();
	public boolean isReady();
	public boolean isCanceled();
}
