/*
 * Lists the items of a collection, category or bundle, and loads them in two stages. Loader 1, a
 * SubscriptionLoader, runs first. A null result starts loader 0, an ItemLoader whose callbacks are
 * this fragment. A non-null result is treated as an error and shown as ERROR. The id and type come
 * from saved state or arguments. Notifications for the id are silenced between onResume and
 * onPause.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.loaders.SubscriptionLoader;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.notifications.Notifications;
import com.tsunamituna.reader.R;


public class ItemListFragment extends BaseBrowseFragment {

  private static final String TAG = "ItemListFragment";
  /**
   * Loader callbacks take a parameter also named id, so onCreateLoader reads this field as
   * this.id.
   */
  private String id;
  private String type;
  private ItemListAdapter adapter;

  public static ItemListFragment newInstance(String id, String type) {
    ItemListFragment fragment = new ItemListFragment();
    Bundle args = new Bundle();
    args.putString("id", id);
    args.putString("type", type);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return createView(inflater, container, savedInstanceState, R.layout.fragment_browse);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Activity context = getActivity();
    // Built here, not in onViewCreated; listView must already exist from createView.
    adapter = new ItemListAdapter(context, false, true, new ItemListAdapter.OnItemSelectedListener() {
      @Override
      public void onItemSelected(Item item, int type, int position) {
        ItemListFragment.this.handleItemSelected(item, type, position);
      }
    });
    setListAdapter(adapter);
    listView.setRecyclerListener(adapter);

    Bundle args = getArguments();
    // Saved state takes priority over arguments, and both use the keys "id" and "type".
    if (savedInstanceState != null) {
      id = savedInstanceState.getString("id");
      type = savedInstanceState.getString("type");
    } else if (args != null) {
      id = args.getString("id");
      type = args.getString("type");
    }

    final LoaderManager manager = getLoaderManager();
    // Captured because inside the anonymous callbacks "this" is the callbacks object, not the
    // fragment that must receive loader 0's results.
    final ItemListFragment parent = this;
    manager.initLoader(1, null, new LoaderManager.LoaderCallbacks() {

      @Override
      public Loader<PurchaseManager.SkuResult> onCreateLoader(int id, Bundle args) {
        // The loading state starts with the subscription check, before any item request.
        if(loadingView.getVisibility() != View.VISIBLE) setState(State.LOADING);
        return new SubscriptionLoader(getActivity());
      }

      @Override
      public void onLoadFinished(Loader loader, Object data) {
        PurchaseManager.SkuResult result = (PurchaseManager.SkuResult)data;
        // A null SkuResult is the signal to go on and load the items; any non-null result has its
        // error logged and ends in ERROR.
        if(result == null) {
          manager.initLoader(0, null, parent);
        } else {
          Log.w(TAG, result.error);
          setState(State.ERROR);
        }
      }

      @Override
      public void onLoaderReset(Loader loader) {
        adapter.setItems(null);
      }
    });
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("id", id);
    outState.putString("type", type);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onPause() {
    super.onPause();
    Notifications.getInstance().clearSilence();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (id != null) {
      Notifications.getInstance().setSilenced(getActivity(), id);
    }
  }

  @Override
  public Loader<LoadResults.LoadResult> onCreateLoader(int id, Bundle args) {
    // The id parameter is the loader id; the item id comes from the field.
    return new ItemLoader(getActivity(), this.id, type);
  }

  @Override
  public void onLoadFinished(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult data) {
    showLoaderResult(loader, data);
  }

  /**
   * It follows the same steps as BundleFragment.deliverBundle without purchases. ERROR is set on a
   * failed load, items are chosen by orientation, the title comes from loadResult.item, and the
   * portrait count decides EMPTY_LIST or LIST.
   */
  public void showLoaderResult(Loader<LoadResults.LoadResult> loader, LoadResults.LoadResult loadResult) {

    Activity a = getActivity();
    Resources resources = a.getResources();
    int orientation = resources.getConfiguration().orientation;
    boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

    if (loadResult.error != null) {
      setState(State.ERROR);
      return;
    }

    adapter.setItems(isPortrait ? loadResult.portraitItems : loadResult.landscapeItems);

    Activity activity = getActivity();

    if (activity == null) {
      setState(State.ERROR);
      return;
    }

    activity.setTitle(FontManager.applyPrimaryNormal(loadResult.item != null ? loadResult.item.name : null));

    // Example: 0 portrait items gives EMPTY_LIST even when landscape items exist.
    int size = loadResult.portraitItems != null ?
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

}
