/*
 * Serves assets packaged with the app from a size-specific subfolder of each directory. That
 * subfolder is chosen once from a string resource, by whether the app runs with a large heap.
 * Files under it are opened through AssetDecryptor, while the share image is read directly.
 */
package com.cyrelor.base.asset;

import android.content.Context;
import android.util.Log;

import com.cyrelor.base.Application;
import com.cyrelor.base.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BundledAssetProvider implements AssetProvider
{
	private final String sizeFolder;
	private static BundledAssetProvider instance;
	public synchronized static BundledAssetProvider getInstance() {
		if (instance == null) instance = new BundledAssetProvider();
		return instance;
	}

	private BundledAssetProvider()
	{
		Context ctx = Application.getAppContext();
		sizeFolder = ctx.getString( Application.isLargeHeap() ? R.string.script_size : R.string.phone_size );
	}

	private String findSizeFolder(String dir) throws IOException
	{
		String[] files = Application.getAppContext().getAssets().list(dir);

		boolean hasSizeFolder = false;
		for (String file : files) {
			// The folder name must match exactly, including case.
			if (file.equals(sizeFolder)) hasSizeFolder = true;
		}

		if(!hasSizeFolder) {
			return null;
		}

		return dir + File.separator + sizeFolder;
	}

	@Override
	public LoadStatus getStatus(String dir) {
		try {
			// A directory counts as fully loaded exactly when its size folder exists. A missing
			// folder or a failed listing yields null.
			if( findSizeFolder(dir) != null ) return LoadStatus.COMPLETE;
		} catch( IOException err ) {
			Log.e("BundledAssetProvider","getStatus: failed",err);
		}
		return null;
	}

	@Override
	public InputStream open(String dir) throws IOException {
		// Defaults the file name to index.json.
		return open(dir,"index.json");
	}

	@Override
	public InputStream open(String dir, String filename) throws IOException
	{
		return AssetDecryptor.decrypt( openEntry(dir,filename) );
	}

	private InputStream openEntry(String dir, String filename) throws IOException
	{
		String folder = findSizeFolder(dir);
		return Application.getAppContext().getAssets().open(folder + File.separator + filename);
	}

	public InputStream openShareImage(String dir) throws IOException {
		// Read from the directory itself rather than the size folder, and returned without
		// decryption.
		return Application.getAppContext().getAssets().open(dir + File.separator + "share.jpg");
	}
}
