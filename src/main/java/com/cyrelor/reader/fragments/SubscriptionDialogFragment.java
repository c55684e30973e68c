/*
 * Lists the subscription offers a billing host can sell, switching between loading, list and error
 * views. Loading needs both the inflated views and a connected PurchaseHost, so onCreateView and
 * onBillingReady each start it only when the other has already run. A load builds a fresh
 * DelegatingAdapter backed by a SkuAdapter and asks the host's billing helper about every "subs"
 * id in the adapter's ProductRegistry. It then fills the list from the inventory callback.
 */
package com.cyrelor.reader.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.reader.adapters.DelegatingAdapter;
import com.cyrelor.reader.purchase.PurchaseHandler;
import com.cyrelor.reader.purchase.PurchaseHost;
import com.cyrelor.reader.purchase.SkuAdapter;
import com.cyrelor.reader.subscription.SkuDetails;
import com.cyrelor.reader.views.SpacingItemDecoration;
import com.tsunamituna.reader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.g;

public class SubscriptionDialogFragment extends DialogFragment {

	static final String TAG = SubscriptionDialogFragment.class.getName();

	private RecyclerView recyclerView;
	private View loadingView;
	private View errorView;
	private DelegatingAdapter adapter;
	/**
	 * Set only by onBillingReady and only for a connected host; stays null until then.
	 */
	private PurchaseHost purchaseHost;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_subscription, container, false);
		errorView = view.findViewById(R.id.subscription_error);
		recyclerView = (RecyclerView) view.findViewById(R.id.subscription_list);
		loadingView = view.findViewById(R.id.subscription_loading);
		if (purchaseHost != null) {
			loadSubscriptions();
		}
		return view;
	}

	public void onBillingReady(PurchaseHost purchaseHost) {
		if (purchaseHost.isConnected()){
			this.purchaseHost = purchaseHost;
			if (recyclerView != null) {
				loadSubscriptions();
			}
		} else {
			setState(2);
		}
	}

	public void showError() {
		setState(2);
	}

	private void loadSubscriptions() {
		setState(0);
		querySkuDetails();
	}

	private void querySkuDetails() {
		long start = System.currentTimeMillis();


		Log.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: " +
				(System.currentTimeMillis() - start) + "ms");

		// Skipped when the activity is gone or finishing, because createSkuAdapter needs the activity
		// as the Refreshable.
		if (getActivity() != null && !getActivity().isFinishing()) {
			// Starts empty; fetchSkuDetails appends to it inside the billing callback.
			List<SkuDetails> skuDetailsList = new ArrayList<>();
			// A new adapter per load; it is attached to the RecyclerView only on the first
			// successful result.
			adapter = new DelegatingAdapter();
			SkuAdapter skuAdapter = createSkuAdapter(adapter, purchaseHost);
			adapter.setDelegate(skuAdapter);
			List<String> subs = skuAdapter.getProductRegistry().
					findIdsByType("subs");
			fetchSkuDetails(skuDetailsList, subs, "subs");
		}
	}

	/** setting the recycler view visibility, state=0 loading, state=1 loaded,
	 * state=2 failed to load data
	 *
	 * @param state
	 */
	private void setState(int state) {
		// Any other value leaves every visibility unchanged.
		switch (state) {
			case 0: {
				// loading
				loadingView.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
				recyclerView.setVisibility(View.GONE);
				break;
			}
			case 1: {
				//loaded
				loadingView.setVisibility(View.GONE);
				errorView.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);
				break;
			}
			case 2: {
				//loaded, but failed to load data
				loadingView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);
				break;
			}
		}
	}

	private void fetchSkuDetails(final List<SkuDetails> totalList, final List<String> skuList,
								 final String skuType) {
		// The result arrives in the QueryInventoryFinishedListener below, whose handled paths end
		// in setState(1) or setState(2).
		purchaseHost.getBillingHelper().a(true, null, skuList,
				new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.d()) {
					setState(2);
				} else {
					try {
						Map<String, g> skuDetailsMap = inventory.c();
						if (skuDetailsMap != null && !skuDetailsMap.isEmpty()) {
							// When c("subs") yields ids, only those entries are added, flagged
							// true; otherwise every map entry whose b() equals "subs" ignoring
							// case is added, flagged false. Example: a map of three entries with
							// one listed id gives a one-item list marked purchased.
							List<String> skusOwnedList = inventory.c("subs");
							if (!skusOwnedList.isEmpty()) {
								for (String skuId : skusOwnedList) {
									g skuDetails = skuDetailsMap.get(skuId); //Sku is already owned
									if(skuDetails.b().equalsIgnoreCase("subs")) {
										totalList.add(
												new SkuDetails(skuDetails, true, skuType));
									}
								}
							} else {
								for (g skuDetails : skuDetailsMap.values()) {
									Log.i(TAG, "Adding sku: " + skuDetails);
									/** available sub models*/
									if(skuDetails.b().equalsIgnoreCase("subs")) {
										totalList.add(
												new SkuDetails(skuDetails, false, skuType));
									}
								}
							}
						}
						Context context = getActivity();
						if (!totalList.isEmpty() && context != null) {
							// The adapter check adds the decoration and layout manager only once,
							// so a reload does not stack extra spacing.
							if (recyclerView.getAdapter() == null) {
								recyclerView.setAdapter(adapter);
								Resources res = context.getResources();
								recyclerView.addItemDecoration(new SpacingItemDecoration(
										(int) res.getDimension(R.dimen.header_gap),
										(int) res.getDimension(R.dimen.row_gap)));
								recyclerView.setLayoutManager(new LinearLayoutManager(context));
							}
							// Replaces the adapter items with the collected list; an empty list or
							// a vanished activity shows the error view instead.
							adapter.setItems(totalList);
							setState(1);
						} else {
							setState(2);
						}
					} catch (IllegalStateException e) {
						setState(2);
					}
				}
			}
		});
	}

	/**
	 * Requires the host activity to implement PurchaseHandler.Refreshable and throws
	 * UnsupportedOperationException otherwise.
	 */
	private SkuAdapter createSkuAdapter(DelegatingAdapter adapter, PurchaseHost hostProvider) {
		Activity activity = getActivity();
		if (activity instanceof PurchaseHandler.Refreshable) {
			return new SkuAdapter(adapter, hostProvider, (PurchaseHandler.Refreshable)activity);
		} else {
			throw new UnsupportedOperationException();
		}
	}
}
