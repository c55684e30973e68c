/*
 * Shows the items of one bundle in a list under a bundle header, and drives buying the bundle.
 * Loader 0 (an ItemLoader, with this fragment as callbacks) fetches the bundle. deliverBundle then
 * fills the adapter and header, passes the cover map to the host activity, stores the bundle and
 * its ItemState, and only then starts loader 1, a PurchaseManager. Loader 1's callbacks and onLoad
 * read the stored bundle and ItemState, so they rely on deliverBundle having run first. Purchase
 * requests and activity results both go to loader 1 when it exists.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyrelor.base.ItemState;
import com.cyrelor.base.LoaderObservable;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.notifications.Notifications;
import com.tsunamituna.reader.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class BundleFragment extends BaseBrowseFragment implements ItemState.ItemCallback {

  private static final String TAG = "BundleFragment";

  /**
   * Read in onActivityCreated from saved state or arguments under "extra_id"/"extra_type", and
   * written back under the same keys in onSaveInstanceState.
   */
  private String bundleId;
  private String bundleType;

  private ItemListAdapter adapter;
  private ItemBundle bundle;
  private BundleItemHeaderView headerView;
  /**
   * Replaced on every successful delivery; onLoad and loader 1's onLoadFinished dereference it
   * without a null check.
   */
  private ItemState purchaseHelper;
  private ResultListener listener;

  public interface ResultListener {
    void onResult(Map<String, String> images);
  }

  /**
   * The argument keys here must match the ones read in onActivityCreated.
   */
  public static BundleFragment newInstance(String id, String type) {
    BundleFragment fragment = new BundleFragment();
    Bundle args = new Bundle();
    args.putString("extra_id", id);
    args.putString("extra_type", type);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * From API 23 the framework calls this overload, and super.onAttach(Context) also calls the
   * Activity overload, so binding happens here only.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.M)
  public void onAttach(Context context) {
    super.onAttach(context);

    bindListener(context);
  }

  @Override
  public void onAttach(Activity activity) {
    //noinspection deprecation
    super.onAttach(activity);

    // The SDK check stops a second bind on API 23+, where both onAttach overloads run.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      bindListener(activity);
    }
  }

  /**
   * The check uses getActivity(), not the passed context. It throws IllegalStateException when the
   * host does not implement ResultListener, so a bad host fails at attach time.
   */
  private void bindListener(Context context) {
    Activity a = getActivity();
    if (!(a instanceof ResultListener)) throw new IllegalStateException("Parent must implement " +
        ResultListener.class.getName());
    listener = (ResultListener) a;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Saved state takes priority over the original arguments, so a recreated fragment keeps its
    // last id and type.
    Bundle args = savedInstanceState != null? savedInstanceState: getArguments();
    if (args != null) {
      bundleId = args.getString("extra_id");
      bundleType = args.getString("extra_type");
    }

    // initLoader reuses an existing loader 0 after a configuration change and redelivers its last
    // result instead of fetching again.
    getLoaderManager().initLoader(0, null, this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return createView(inflater, container, savedInstanceState, R.layout.fragment_browse);
  }

  @SuppressLint("InflateParams")
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    Activity context = getActivity();

    // Inflated with a null parent because ListView owns header layout. The header is added before
    // setListAdapter because older ListView versions reject addHeaderView after an adapter is set.
    headerView = (BundleItemHeaderView) LayoutInflater.from(context)
        .inflate(R.layout.fragment_bundle_item_header, null);
    listView.addHeaderView(headerView);

    adapter = new ItemListAdapter(context, false, true, new ItemListAdapter.OnItemSelectedListener() {
      @Override
      public void onItemSelected(Item item, int type, int position) {
        BundleFragment.this.handleItemSelected(item, type, position);
      }
    });
    setListAdapter(adapter);
    // The adapter also gets recycled-view callbacks from the list.
    listView.setRecyclerListener(adapter);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("extra_id", bundleId);
    outState.putString("extra_type", bundleType);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Undoes the silencing done in onResume, so notifications only stay muted while this bundle is
    // on screen.
    Notifications.getInstance().clearSilence();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (bundleId != null) {
      Notifications.getInstance().setSilenced(getActivity(), bundleId);
    }
  }

  @Override
  public Loader<LoadResults.LoadResult> onCreateLoader(int id, Bundle args) {
    // Skips setState when the loading view already shows, to avoid resetting it.
    if(loadingView.getVisibility() != View.VISIBLE) setState(State.LOADING);
    return new ItemLoader(getActivity(), bundleId, bundleType);
  }

  @Override
  public void onLoadFinished(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult loadResult) {
    deliverBundle(loader, loadResult);
  }

  /**
   * On error it shows ERROR and stops. Otherwise it casts the result to BundleResult, so every
   * non-error result must be one. It picks the item list by the current orientation, wires the
   * ItemState callback to this fragment, and binds the header.
   */
  public void deliverBundle(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult loadResult) {

    Activity a = getActivity();
    Resources resources = a.getResources();
    int orientation = resources.getConfiguration().orientation;
    boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

    if (loadResult.error != null) {
      setState(State.ERROR);
      return;
    }

    adapter.setItems(isPortrait ? loadResult.portraitItems : loadResult.landscapeItems);
    LoadResults.BundleResult bundleResult = (LoadResults.BundleResult) loadResult;
    this.purchaseHelper = bundleResult.itemState;
    purchaseHelper.setCallback(this);
    this.bundle = bundleResult.bundle;
    headerView.bind(bundleResult.bundle, bundleResult.itemState);
    // listener was bound in onAttach; the host receives the bundle's cover map.
    listener.onResult(bundle.cover);
    // Must come after this.bundle is assigned, because loader 1's onCreateLoader reads bundle.
    startIabLoader();

    Activity activity = getActivity();

    if (activity == null) {
      setState(State.ERROR);
      return;
    }

    activity.setTitle(
        FontManager.applyPrimaryNormal(bundleResult.bundle != null ? bundleResult.bundle.name : null)
    );

    // The count comes from portraitItems whatever the orientation: 0 portrait items gives
    // EMPTY_LIST even if landscapeItems is non-empty in landscape.
    int size = loadResult.portraitItems != null?
        loadResult.portraitItems.size() : 0;
    if (size == 0) {
      setState(State.EMPTY_LIST);
      return;
    }

    setState(State.LIST);
  }

  @Override
  public void onLoaderReset(Loader<LoadResults.LoadResult> loader) {
    adapter.setItems(null);
  }

  /**
   * Called through ItemState when a purchase is requested. If loader 1 has not been created yet,
   * the callback fails at once; otherwise PurchaseManager runs the purchase with the bundle id,
   * its SKUs and its free flag.
   */
  @Override
  public void onLoad(ItemState state, final LoaderObservable.LoaderCallbacks callback) {

    ItemBundle itemBundle = purchaseHelper.itemBundle;
    Log.d(TAG, "onPurchase: work.id=" + itemBundle.id);

    PurchaseManager manager = (PurchaseManager) getLoaderManager().getLoader(1);
    if (manager == null) {
      callback.onFailed();
      return;
    }

    manager.purchase(getActivity(), itemBundle.id, itemBundle.skus, callback, itemBundle.isFree());
  }

  /**
   * The ItemState callback for an already-owned bundle; it shows an informational dialog in the
   * app's dialog theme.
   */
  @Override
  public void onReady() {
    Context themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_Cyrelor_Dialog);
    AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
    builder.setTitle(R.string.bundle_owned_title)
        .setMessage(R.string.bundle_owned_message)
        .setPositiveButton(R.string.ok_label, null)
        .create().show();
  }

  private void startIabLoader() {
    LoaderManager manager = getLoaderManager();
    if (manager == null) return;
    // With id 1 already present, initLoader keeps the existing PurchaseManager and does not call
    // onCreateLoader again.
    manager.initLoader(1, null, new LoaderManager.LoaderCallbacks() {
      @Override
      public Loader<PurchaseManager.SkuResult> onCreateLoader(int id, Bundle args) {
        Log.v(TAG, "onCreateIabLoader: id = " + id);
        // Free or unpaid bundles, or a null resolveSku, leave the map empty. Example: skus
        // ["ABC","Def"] with resolveSku returning "ABC" gives {"abc": {"abc","def"}}.
        HashMap<String, HashSet<String>> skusMap = new HashMap<>();
        if (bundle.paid && !bundle.isFree()) {
          String bundleSku = PurchaseManager.resolveSku(bundle.id, bundle.skus);
          if (bundleSku != null) {
            HashSet<String> skus = new HashSet<>();
            for (String sku : bundle.skus) {
              skus.add(sku.toLowerCase(Locale.US));
            }
            skusMap.put(bundleSku.toLowerCase(Locale.US), skus);
          }
        }
        return new PurchaseManager(getActivity(), skusMap);
      }

      @SuppressWarnings("unchecked")
      @Override
      public void onLoadFinished(Loader loader, Object data) {
        Log.v(TAG, "onIabLoadFinished: id=" + bundleId);
        // On success, each bundle SKU is lower-cased before lookup to match the lower-cased keys
        // built above; SKUs missing from the result are skipped.
        PurchaseManager.SkuResult result = (PurchaseManager.SkuResult) data;
        if (result.error == null) {
          for (String sku : purchaseHelper.itemBundle.skus) {
            sku = sku.toLowerCase(Locale.US);
            if (result.skus != null && result.skus.containsKey(sku))
              purchaseHelper.putLoader(sku, result.skus.get(sku));
          }
          return ;
        }

        // On any error the purchase state is reset, and the user sees a long toast.
        purchaseHelper.reset();

        Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
      }

      @Override
      public void onLoaderReset(Loader loader) {
        Log.d(TAG, "onIabLoaderReset: id=" + bundleId);
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Billing results go to PurchaseManager first; super only handles them when loader 1 is absent
    // or PurchaseManager reports the request as not its own.
    Loader loader = getLoaderManager().getLoader(1);
    if(loader == null) {
      super.onActivityResult(requestCode, resultCode, data);
      return ;
    }

    PurchaseManager pm = (PurchaseManager) loader;
    if(pm.onActivityResult(requestCode, resultCode, data)) {
      return ;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

}
