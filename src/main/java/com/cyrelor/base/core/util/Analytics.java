/*
 * Fans app usage events out to a list of tracking backends that is built once. A static init()
 * creates the single instance, and getInstance() returns it, or null before init() has run. The
 * constructor always adds a remote backend and adds the Google Analytics, Flurry and AppsFlyer
 * backends only when their configuration allows. Each public track method builds a
 * string-to-string map and passes it with a dotted event name to dispatch(), which calls every
 * backend in list order. Screen-style events send a null map, item selection and search use
 * onEvent, and activity start and stop calls go to the backends' own lifecycle hooks.
 */
package com.cyrelor.base.core.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cyrelor.base.Application;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Analytics-dispatching init class
 */
public class Analytics {
	/**
	 * Stays null until init() runs; each later init() replaces it with a new object, so a
	 * reference fetched earlier keeps using the older tracker list.
	 */
	private static Analytics instance; // singleton object
	/**
	 * Backends in the order they were added, which is the order every loop below calls them in;
	 * only the constructor adds to it.
	 */
	private LinkedList<Tracker> trackers = new LinkedList<>();

	/**
	 * Initializes the singleton object.  Must be called before getInstance().
	 */
	public synchronized static void init() {
		// Construction reads Application properties and Play Services state, so the application
		// context must already be available when this runs.
		instance = new Analytics();
	}

	/**
	 * Returns the singleton Analytics object.
	 */
	public synchronized static Analytics getInstance() {
		// Returns null if init() has not run yet, and the first track call on that null throws a
		// NullPointerException.
		return instance;
	}

	private Analytics() {
		final Context ctx = Application.getAppContext();
		// Added before any check, so every instance has at least this one backend.
		trackers.add(new RemoteTrackingBackend(ctx)); // always added

		final String trackingId = Application.properties.getGoogleAnalyticsTrackingId();
		// Both conditions must hold: Play Services must report SUCCESS and a tracking id must be
		// configured. If either fails, no Google Analytics backend is added, and the id itself is
		// not passed to the backend here.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS && trackingId != null) {
			trackers.add(new GoogleAnalyticsBackend());
		}

		// A null key leaves this backend out; any non-null value adds it.
		if (Application.properties.getFlurryApiKey() != null) {
			trackers.add(new FlurryBackend());
		}

		// Same rule as above, with the AppsFlyer key deciding and the backend getting the
		// application context.
		if (Application.properties.getAppsFlyerApiKey() != null) {
			trackers.add(new AppsFlyerBackend(Application.getAppContext()));
		}

	}

	/**
	 * Contract every backend implements. onEvent carries one string value, while onEventWithParams
	 * carries a map that is null for events sent through trackScreen.
	 */
	interface Tracker {
		/** Sends a named event with a single value */
		void onEvent(String name, String description);

		/* Sends a named event with optional parameters */
		void onEventWithParams(String name, HashMap<String, String> params);

		/* Called when an activity starts */
		void onActivityStart(Activity activity);

		/* Called when an activity stops */
		void onActivityStop(Activity activity);

	}

	private void trackScreen(String name) {
		// Screen-style events carry no parameters, so each backend receives a null map here rather
		// than an empty one.
		dispatch(name, null);
	}

	/**
	 * Every backend gets the same map instance, so a backend that changed the map would change
	 * what the backends after it in the list receive.
	 */
	private void dispatch(String name, HashMap<String, String> params) {
		for (Tracker t : trackers) {
			t.onEventWithParams(name, params);
		}
	}

	/**
	 * Goes through onEvent instead of dispatch: the name is always ITEM_SELECTED and the id is
	 * sent as the single value.
	 */
	private void trackItemSelectedInternal(String id) {
		for (Tracker t : trackers) {
			t.onEvent("ITEM_SELECTED", id);
		}
	}

	/**
	 * Like item selection: fixed name ITEM_SEARCH, with the query as the value rather than in a
	 * map.
	 */
	private void sendItemSearch(String query) {
		for (Tracker t : trackers) {
			t.onEvent("ITEM_SEARCH", query);
		}
	}

	/* All of the tracking methods are defined here; they are called from outside this class. */

	public void trackLaunch() {
		// Gathers device and app details into a single launch event.
		final HashMap<String, String> p = new HashMap<String, String>();

		// phone info
		p.put("osVersion", Build.VERSION.RELEASE);
		// Only the three listed device types set deviceType; a value matched by no case leaves the
		// key out, and a null value makes the switch throw.
		switch (Application.deviceType) {
		case PHONE:
			p.put("deviceType", "phone");
			break;
		case TABLET:
			p.put("deviceType", "tablet");
			break;
		case TV:
			p.put("deviceType", "tv");
			break;
		}
		p.put("deviceManufacturer", Build.MANUFACTURER);
		p.put("deviceModel", Build.MODEL);
		// Default locale as Locale.toString() gives it, for example en_US.
		p.put("deviceLocale", Locale.getDefault().toString());

		// APP version
		try {
			Context ctx = Application.getAppContext();
			// Flags 0 ask only for the basic package info, which is enough for the version fields.
			PackageInfo info = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			// The integer version code as text, for example 42 becomes "42".
			p.put("appVersion", String.valueOf(info.versionCode));
			p.put("appVersionName", info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// When the package lookup fails, both version keys are still sent, as "unknown", so
			// the launch map always has them.
			p.put("appVersion", "unknown");
			p.put("appVersionName", "unknown");
		}

		dispatch("launch", p);
	}

	public void trackExit() {
		trackScreen("exit");
	}

	public void trackLowMemory(int level) {
		final HashMap<String, String> p = new HashMap<String, String>();
		// Concatenating with an empty string turns the int into text, for example 15 becomes "15".
		p.put("memoryAmount", "" + level);
		dispatch("lowMemory", p);
	}

	public void trackActivityStart(Activity activity)
	{
		// Lifecycle calls skip dispatch and go straight to each backend's own start hook.
		for (Tracker t : trackers) {
			t.onActivityStart(activity);
		}
	}
	public void trackActivityStop(Activity activity)
	{
		for (Tracker t : trackers) {
			t.onActivityStop(activity);
		}
	}

	//
	// system ui
	public void trackBackButton() {
		trackScreen("systemUI.backButton");
	}

	//
	//
	// browse
	public void trackCategoryBrowse(String category, Intent source) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", category);
		dispatch("browse.category", p);
		// Source must not be null, because trackNotificationSelected calls getStringExtra on it
		// directly; an extra event is sent only when that intent names a notification source.
		trackNotificationSelected(source, category, "category");
	}
	public void trackCategoryClick(String category, String collection, int row, int column) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", category);
		p.put("itemId", collection);
		// Row and column go as decimal strings, for example row 2 and column 0 become "2" and "0".
		p.put("row", String.valueOf(row));
		p.put("col", String.valueOf(column));
		dispatch("browse.category.click", p);
	}
	//
	public void trackCategoryEndItemClick(String category, String collection) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", category);
		p.put("itemId", collection);
		dispatch("browse.category.end.page.item.click", p);
	}

	public void trackCollectionBrowse(String collection, Intent source) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", collection);
		dispatch("browse.collection", p);
		trackNotificationSelected(source, collection, "collection");
	}

	/**
	 * Same key layout as the category click: id holds the category and itemId the collection.
	 */
	public void trackCollectionClick(String category, String collection, int row, int column) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", category);
		p.put("itemId", collection);
		p.put("row", String.valueOf(row));
		p.put("col", String.valueOf(column));
		dispatch("browse.collection.click", p);
	}
	public void trackCollectionEndItemClick(String collection, String series) {
		final HashMap<String, String> p = new HashMap<String, String>();
		// Here id holds the collection and itemId the series, one level below the collection click
		// above.
		p.put("id", collection);
		p.put("itemId", series);
		dispatch("browse.collection.end.page.item.click", p);
	}

	public void trackSeriesBrowse(String series, Intent source) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", series);
		dispatch("browse.series", p);
		// As with category and collection browsing, the notification check uses the series id as
		// itemId and "series" as the type.
		trackNotificationSelected(source, series, "series");
	}

	public void trackSeriesViewMode(String id, String mode) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("seriesId", id);
		p.put("viewMode", mode);
		dispatch("browse.series.view.mode", p);
	}

	public void trackWorkBrowse(String work, Intent source) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", work);
		dispatch("browse.work", p);
		trackNotificationSelected(source, work, "work");
	}

	/**
	 * Reports the user's download tap on the browse screen; the download's own progress is
	 * reported by the work.download.* events further down.
	 */
	public void trackWorkDownload(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.work.download", p);
	}

	public void trackWorkCancel(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.work.cancel", p);
	}

	public void trackWorkRead(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.work.read", p);
	}

	public void trackWorkUpdateDo(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.work.update.do", p);
	}

	public void trackWorkUpdatePrompt(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.work.update.prompt", p);
	}

	public void trackWorkUpdateRead(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.work.update.read", p);
	}

	/**
	 * Differs from trackWorkDeletedEvent: this one is named browse.work.deleted, the other
	 * work.deleted.
	 */
	public void trackWorkDeletedBrowse(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.work.deleted", p);
	}

	public void trackRelatedWorkSelected(String relatedWorkId, String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		// Argument order is not key order: the second argument, workId, goes under id, and the
		// first goes under relatedWorkId.
		p.put("id", workId);
		p.put("relatedWorkId", relatedWorkId);
		dispatch("browse.work.related.work.selected", p);
	}

	public void trackWorkCoverImage(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.work.cover.image", p);
	}

	public void trackWorkPreviewImage(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.work.preview.image", p);
	}

	public void trackWorkSeriesSelected(String workId, String seriesId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		p.put("seriesId", seriesId);
		dispatch("browse.work.series.selected", p);
	}

	//
	// onboarding
	//
	public void trackOnboardingStart() {
		// Onboarding start and finish carry no parameters and go out as screen-style events.
		trackScreen("onboarding.start");
	}

	public void trackOnboardingFinish() {
		trackScreen("onboarding.finish");
	}

	public void trackOnboardingBrowsePage(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("onboarding.browse.page", p);
	}

	//
	// search
	//
	public void trackSearchBrowse() {
		// Opening the search screen is named under browse, and the button tap under search.
		trackScreen("browse.search");
	}

	public void trackSearchButtonClick() {
		trackScreen("search.button.clicked");
	}

	public void trackSearch(String query) {
		// A search query reaches backends through onEvent as ITEM_SEARCH, not as a named dispatch
		// event.
		sendItemSearch(query);
	}

	public void trackSearchFailed(String query, String message) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("query", query);
		p.put("error", message);
		dispatch("search.failed", p);
	}

	public void trackItemSelected(String id, String type) {

		trackItemSelectedInternal(id);
	}

	//
	// myBooks
	public void trackMyBooksOnDevice() {
		trackScreen("browse.myBooks.on.device");
	}

	public void trackMyBooksSubscription() {
		trackScreen("browse.myBooks.subscription");
	}

	public void trackMyBooksInCloud() {
		trackScreen("browse.myBooks.in.cloud");
	}

	public void trackMyBooksWorkRead(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.myBooks.work.read", p);
	}

	public void trackMyBooksWorkRemove(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.myBooks.work.remove", p);
	}

	public void trackMyBooksInCloudWorkSelected(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("browse.myBooks.in.cloud.work.selected", p);
	}

	public void trackMyBooksInCloudSeriesSelected(String seriesId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", seriesId);
		dispatch("browse.myBooks.in.cloud.series.selected", p);
	}

	//
	// work
	public void trackWorkDeletedEvent(String workId) {
		// Shares the id key with the browse variant but is a separate event name, so backends see
		// the two as different events.
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("work.deleted", p);
	}

	public void trackWorkDownloadCanceled(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("work.download.canceled", p);
	}

	public void trackWorkDownloadCompleted(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("work.download.completed", p);
	}

	public void trackWorkDownloadFailed(String workId, Throwable t) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		// The throwable must not be null; a null message is stored as a null map value, which
		// HashMap allows.
		p.put("message", t.getMessage());
		dispatch("work.download.failed", p);
	}

	/**
	 * Queued, started, completed, canceled and failed each send their own event name, so a
	 * download's path can be followed by its id.
	 */
	public void trackWorkDownloadQueued(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("work.download.queued", p);
	}

	public void trackWorkDownloadStarted(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("work.download.started", p);
	}

	//
	// purchase
	public void trackPurchaseBegan(String source, String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		// The source argument is stored under id and the second argument under sku; all five
		// purchase events use this layout.
		p.put("id", source);
		p.put("sku", id);
		dispatch("purchase.began", p);
	}

	public void trackPurchaseCanceled(String source, String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", source);
		p.put("sku", id);
		dispatch("purchase.canceled", p);
	}

	public void trackPurchaseReceived(String source, String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", source);
		p.put("sku", id);
		dispatch("purchase.received", p);
	}

	public void trackPurchaseCompleted(String source, String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", source);
		p.put("sku", id);
		dispatch("purchase.completed", p);
	}

	public void trackPurchaseFailed(String source, String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", source);
		p.put("sku", id);
		dispatch("purchase.failed", p);
	}

	//
	// video
	public void trackVideoBrowse(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		// Opening the video screen is named under browse, while play and close use the video
		// prefix.
		dispatch("browse.video", p);
	}

	public void trackVideoPlay(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("video.play", p);
	}

	public void trackVideoClosed(String workId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		dispatch("video.closed", p);
	}

	//
	//
	// reading
	public void trackOrientationSwitch(int newOrientation) {
		final HashMap<String, String> p = new HashMap<String, String>();
		String orientationString = "undefined";
		// Configuration orientation values map to names; any other value, such as
		// ORIENTATION_UNDEFINED, stays "undefined".
		switch (newOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			orientationString = "landscape";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			orientationString = "portrait";
			break;
		case Configuration.ORIENTATION_SQUARE:
			orientationString = "square";
			break;
		}
		p.put("orientation", orientationString);
		dispatch("reading.switchOrientation", p);
	}

	public void trackReadingMenusLower() {
		trackScreen("reading.menus.lower");
	}

	public void trackReadingMenusRaise() {
		trackScreen("reading.menus.raise");
	}

	public void trackShareStarted(String workId, String pageId, Intent intent) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		p.put("pageId", pageId);
		// A target is added only for an intent with an explicit component; a null intent or an
		// implicit one sends no target key.
		if (intent != null) {
			final ComponentName cn = intent.getComponent();
			if (cn != null) {
				p.put("target", cn.getClassName());
			}
		}
		dispatch("reading.share.started", p);
	}

	public void trackReadingLoaded(String workId, String scriptId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		p.put("scriptId", scriptId);
		dispatch("reading.loaded", p);
	}

	public void trackReadingPage(String workId, int pageNumber) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		p.put("pageNumber", String.valueOf(pageNumber));
		// Shares the reading.page name with trackReadingPageById; backends tell the two apart by
		// pageNumber versus pageId.
		dispatch("reading.page", p);
	}

	public void trackReadingPageById(String workId, String pageId) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", workId);
		p.put("pageId", pageId);
		dispatch("reading.page", p);
	}

	public void trackPageLoadFailed(String reason, Throwable t) {
		final HashMap<String, String> p = new HashMap<String, String>();
		// The optional detail reads like "IOException: timeout", formatted in Locale.US.
		p.put("reason", reason);
		// With no throwable only the reason is sent and the detail key is left out.
		if (t != null) {
			p.put("detail", String.format(Locale.US, "%s: %s", t.getClass().getSimpleName(), t.getMessage()));
		}
		dispatch("reading.page.loadFailed", p);
	}

	//
	// end page
	//
	public void trackEndPageDismiss(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		// All end-page events carry just the caller's id under id and differ only in event name.
		dispatch("end.page.tapped.screen.dismiss", p);
	}

	public void trackEndPageShowTab(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("end.page.tapped.view.show.tab", p);
	}

	public void trackEndPageShow(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("end.page.tapped.view.show", p);
	}

	public void trackEndPageNextShow(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("end.page.tapped.last.sequence.next.show", p);
	}

	public void trackEndPageUpdateDo(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("end.page.update.do", p);
	}

	public void trackEndPageUpdatePrompt(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("end.page.update.prompt", p);
	}

	public void trackEndPageUpdateRead(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("end.page.update.read", p);
	}

	public void trackEndPageCancel(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("end.page.cancel", p);
	}

	public void trackEndPageDownload(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("end.page.download", p);
	}

	public void trackEndPageRead(String id) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("id", id);
		dispatch("end.page.read", p);
	}

	//
	// notifications
	//
	public void trackNotificationPosted(String source, String itemId, String itemType) {
		HashMap<String, String> p = new HashMap<>();
		p.put("itemId", itemId);
		p.put("type", itemType);
		// The event name is built from the source, for example source daily gives
		// notifications.daily.posted; a null source turns into the text null by string
		// concatenation.
		dispatch("notifications." + source + ".posted", p);
	}

	public void trackNotificationSelected(Intent source, String itemId, String itemType) {
		// Reads the source extra that a notification put on the intent that opened the screen.
		String name = source.getStringExtra("source");
		// Without that extra nothing is sent, so ordinary navigation from the browse methods
		// reports no notification selection.
		if(name == null) return;

		HashMap<String, String> p = new HashMap<>();
		p.put("itemId", itemId);
		p.put("type", itemType);
		dispatch("notifications." + name + ".selected", p);
	}


	//
	// sign in
	public void trackSignInStart() {
		trackScreen("view.signIn.start");
	}

	public void trackSignInComplete(boolean isAuthor) {
		final HashMap<String, String> p = new HashMap<String, String>();
		// The flag is sent as the text "true" or "false".
		p.put("isAuthor", String.valueOf(isAuthor));
		dispatch("view.signIn.complete", p);
	}

	//
	// generic views
	public void trackAboutView() {
		trackScreen("view.about");
	}

	public void trackFeedbackView() {
		trackScreen("view.feedback");
	}

	public void trackRateUsView() {
		trackScreen("view.rateUs");
	}

	public void trackTermsView() {
		trackScreen("view.termsOfService");
	}

	public void trackPrivacyView() {
		trackScreen("view.privacyPolicy");
	}

	public void trackAcknowledgementsView() {
		trackScreen("view.acknowledgements");
	}

	public void trackSettingsView() {
		// Sent under a bare name with no view prefix, unlike the other generic views.
		trackScreen("settings");
	}

	//
	// sign up prompt
	public void trackSignUpPrompt(String context) {
		final HashMap<String, String> p = new HashMap<String, String>();
		// The caller's context string goes under id and tells which screen showed the prompt.
		p.put("id", context);
		dispatch("view.signUp.prompt", p);
	}

	public void trackSignUpYes() {
		trackScreen("view.signUp.yes");
	}

	public void trackSignUpNo() {
		trackScreen("view.signUp.no");
	}

	public void trackSignUpLater() {
		trackScreen("view.signUp.later");
	}

	//
	// generic utils
	public void trackDescribed(String name, String description) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("description", description);
		// The caller supplies the whole event name; only the description is added, under its own
		// key.
		dispatch(name, p);
	}

	public void trackVariant(String testName, String treatment) {
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("experiment", testName);
		p.put("treatment", treatment);
		// One variant event per call carries both the experiment name and the treatment assigned.
		dispatch("variant", p);
	}

}
