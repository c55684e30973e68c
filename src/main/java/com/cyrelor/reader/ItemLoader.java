/*
 * Fetches a bundle, collection or category through the API client, choosing the endpoint from the
 * type string. Each Retrofit callback answers asynchronously, through deliver on success or
 * deliverError on failure. A category is wrapped as a Collection so both share one delivery path.
 * An unrecognised type starts no request and delivers nothing.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.Log;

import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.ItemBundle;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ItemLoader extends BaseDataLoader {

  /**
   * Both are fixed at construction; a different id or type needs a new loader.
   */
  final String id;
  final String type;

  public ItemLoader(Context context, String id, String type) {
    super(context);
    this.id = id;
    this.type = type;
  }

  @Override
  protected void loadData() {
    // type must not be null: a switch on a null String throws NullPointerException.
    switch (type) {
      case "bundle":
        ApiFactory.getApiClient(getContext()).bundle(id, new Callback<ItemBundle>() {
          @Override
          public void success(ItemBundle bundle, Response response) {
            deliver(bundle, true);
          }

          @Override
          public void failure(RetrofitError error) {
            deliverError(error);
          }
        });
        return;
      case "collection":
        ApiFactory.getApiClient(getContext()).collection(id, new Callback<Collection>() {
          @Override
          public void success(Collection collection, Response response) {
            deliver(collection, false);
          }

          @Override
          public void failure(RetrofitError error) {
            Log.e("CollectionLoader", "collection error = " + error);
            deliverError(error);
          }
        });
        return;
      case "category":
        ApiFactory.getApiClient(getContext()).category(id, new Callback<Category>() {
          @Override
          public void success(Category category, Response response) {
            // Wrapping the category means consumers only ever see collections for the non-bundle
            // types.
            deliver(new Collection(category), false);
          }

          @Override
          public void failure(RetrofitError error) {
            Log.e("CollectionLoader", "category error = " + error);
            deliverError(error);
          }
        });
        return;
      // No request starts and no result is delivered for this load.
      default:
        return;
    }
  }

  /**
   * addCheckToken is true only for the "bundle" case in loadData.
   */
  protected void deliver(ItemBundle bundle, boolean addCheckToken) {
    // The result is built by LoadResults.fromBundle with this loader's handler and then passed to
    // deliverResult.
    deliverResult(LoadResults.fromBundle(getContext(), handler, bundle, addCheckToken));
  }

}
