/*
 * Fetches the user's subscriptions from the API, stores them on the Application, and can add
 * store-owned subscriptions before delivering the result. When subscriptions are disabled, no
 * fetch is made. On API success the list is stored, and when Google subscriptions are enabled a
 * billing object is built with the Google Play key. A nested chain of callbacks on the main thread
 * then passes three SKU ids from properties and appends the names returned by inventory.c("subs").
 * API failure clears the list and delivers the error message. State is shared through the static
 * Application.properties and the application's subscription list.
 */
package com.cyrelor.base.loaders;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.cyrelor.base.AppResources;
import com.cyrelor.base.Application;
import com.cyrelor.base.KeyConfig;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.dialogs.PostingLoader;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.UserSubscription;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loads the user's subscriptions into the global application and, when Google subscriptions
 * are enabled, adds the Google Play subscriptions the user owns.
 * <p/>
 * when complete, delivers null on success or a {@link PurchaseManager.SkuResult} holding the error message.
 */
public class SubscriptionLoader extends PostingLoader<PurchaseManager.SkuResult> {

	private ApiClient apiClient;

	public SubscriptionLoader(Context context) {
		super(context);
		apiClient = ApiFactory.getApiClient(context);
	}

	@Override
	protected void loadData() {

		final Application application = (Application) getContext().getApplicationContext();
		// With subscriptions switched off in the static properties, nothing is fetched and null is
		// delivered at once.
		if(Application.properties.isSubscriptionEnabled()) {
			apiClient.getUserSubscriptionData(new Callback<List<UserSubscription>>() {
				@Override
				public void success(List<UserSubscription> userSubscriptions, Response response) {
					// The server list becomes the application's list, and any store entries added
					// below are appended to this same list.
					application.setSubscriptions(userSubscriptions);

					if(Application.properties.isGoogleSubscriptionEnabled()) {

						org.onepf.oms.f.c.a_2 builder = new org.onepf.oms.f.c.a_2()
								.b(2)
								.a(0)
								.a("com.google.play", KeyConfig.GOOGLE_PLAY_KEY);


						final org.onepf.oms.f billing = new org.onepf.oms.f(application, builder.a());

						// The billing calls are made on the main thread, through a Handler bound
						// to the context's main looper.
						new Handler(getContext().getMainLooper())
								.post(new Runnable() {
									@Override
									public void run() {

										billing.a(new org.onepf.oms.appstore.googleUtils.b.b_2() {
											@Override
											public void a(org.onepf.oms.appstore.googleUtils.c result) {

												if (result.c()) {

													// Only query the SKU ids of the subscriptions we support
													AppProperties properties = Application.properties;
													List<String> productIds = new ArrayList<String>();
													productIds.add(properties.getGoogleSubscriptionSku(1));
													productIds.add(properties.getGoogleSubscriptionSku(2));
													productIds.add(properties.getGoogleSubscriptionSku(3));

													billing.a(true, null, productIds, new org.onepf.oms.appstore.googleUtils.b.c() {
														@Override
														public void a(org.onepf.oms.appstore.googleUtils.c result, org.onepf.oms.appstore.googleUtils.d inventory) {

															if (result.c()) {
																// owned subscription SKUs among the queried products
																List<String> productNameList = inventory.c("subs");

																// Each name becomes a new UserSubscription with
																// empty strings, true and 2 as its other arguments.
																// Names are not checked against the server entries,
																// so one SKU can appear twice.
																for (String productName : productNameList) {
																	UserSubscription userSub = new UserSubscription(productName, "", true, "", "", 2);
																	application.getSubscriptions().add(userSub);
																}
																deliverResult(null);
															}
														}
													});
												} else {
													Toast.makeText(application, AppResources.StringRes.error_billing_unavailable, Toast.LENGTH_LONG).show();
													// After a long toast showing the billing-unavailable
													// string, the loader's result is a SkuResult built
													// from result.b().
													deliverResult(new PurchaseManager.SkuResult(result.b()));
												}
											}
										});
									}
								});
					} else {
						deliverResult(null);
					}
				}

				@Override
				public void failure(RetrofitError error) {
					// On a network failure the application's list is set to null, and the Retrofit
					// error message becomes the result.
					application.setSubscriptions((List<UserSubscription>) null);
					deliverResult(new PurchaseManager.SkuResult(error.getMessage()));
				}
			});
		} else {
			deliverResult(null);
		}
	}

}
