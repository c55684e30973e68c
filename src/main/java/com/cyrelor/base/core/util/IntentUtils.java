package com.cyrelor.base.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Checks whether any installed activity can handle an intent before it is launched.
 */
public class IntentUtils {

	/**
	 * Returns true if the OS will be able to handle a view url with this URI (i.e. http://)
	 */
	public static boolean canOpenUri(Context context, String scheme) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
		return canHandleIntent(context, i);
	}

	public static boolean canHandleIntent(Context context, Intent intent) {
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
		// True when at least one activity resolves, with no match flags applied.
		return infos.size() > 0;
	}

}
