/*
 * Fetches the signed-in user's purchased cloud items over REST and hands them to the loader's
 * listener as a sectioned collection. loadData checks the session first. When the user is signed
 * out, or the response map is empty, it delivers a result with a null collection and builds
 * nothing. On success, buildCollection sorts the "series", "works" and "bundles" lists from the
 * response by sortable name, in the direction set by sortType, and wraps each non-empty list in
 * its own section. Failures are logged and passed to deliverError.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.Log;

import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.tsunamituna.reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loader for the books the user has purchased in the cloud.
 */
public class CloudBooksLoader extends BaseDataLoader {
    private static final String TAG = "CloudBooksLoader";

    /**
     * Fixed at construction: 1 sorts sortable names descending and any other value sorts them
     * ascending, both ignoring case.
     */
    private int sortType;

    /**
     * Instantiates a new cloud books loader.
     *
     * @param context the context
     */
    public CloudBooksLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    @Override
    protected void loadData() {
        // A signed-out user gets the same null-collection result as an empty response, so the
        // caller sees no books rather than an error.
        if (UserSession.getInstance(getContext()).isLoggedIn()) {
            // make the rest call
            ApiFactory.getApiClient(getContext()).cloudPurchased(new Callback<Map<String, List<Item>>>() {
                @Override
                public void success(Map<String, List<Item>> items, Response response) {
                    // Only a completely empty map is caught here. A map with none of the three
                    // expected keys still reaches buildCollection, which returns null and so gives
                    // the same null-collection result.
                    if (items.isEmpty()) {
                        // deliver an empty result
                        deliverResult(LoadResults.create(null, true));
                    } else {
                        // create the collection
                        Collection collection = buildCollection(items);
                        deliverResult(LoadResults.create(collection, true));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.i(TAG, "error = " + error);
                    // The failure is not wrapped in a LoadResult; it goes out through
                    // deliverError.
                    deliverError(error);
                }
            });
        } else {
            deliverResult(LoadResults.create(null, true));
        }
    }

    /**
     * Sorts the purchased series, works and bundles and puts each non-empty list into its own section.
     *
     * @param results the results
     * @return the collection, or null when there are no sections
     */
    private Collection buildCollection(Map<String, List<Item>> results) {

        // Keys other than "series", "works" and "bundles" are ignored, and a missing key gives
        // null, which skips that section.
        List<Item> seriesItems = results.get("series");
        Comparator<Item> comparator;
        // Example: names "beta" and "Alpha" come out as Alpha, beta for sortType 0, or any value
        // but 1, and as beta, Alpha for sortType 1.
        if (sortType != 1) {
            comparator = new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
                }
            };
        } else {
            comparator = new Comparator<Item>() {
                @Override
                public int compare(Item lhs, Item rhs) {
                    return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
                }
            };
        }

        if (seriesItems != null && seriesItems.size() > 0) {
            // Collections.sort reorders the list held in the response map in place.
            Collections.sort(seriesItems, comparator);
        }
        List<Item> singleIssueWorks = results.get("works");
        if (singleIssueWorks != null && singleIssueWorks.size() > 0) {
            Collections.sort(singleIssueWorks, comparator);
        }
        List<Item> bundles = results.get("bundles");
        if (bundles != null && !bundles.isEmpty()) {
            Collections.sort(bundles, comparator);
        }

        // Sections are appended in a fixed order (series, single works, bundles), so sorting only
        // orders items within each section.
        Collection collection = new Collection();
        collection.sections = new LinkedList<>();

        if (seriesItems != null && seriesItems.size() > 0) {
            Category category = new Category();
            category.id = "my_books_in_cloud_series";
            category.name = getContext().getString(R.string.work_section_series);
            category.objects = new ArrayList<>();

            for (int i = 0; i < seriesItems.size(); ++i) {
                Item item = seriesItems.get(i);
                category.objects.add(item);
            }
            collection.sections.add(category);
        }

        // create category for single issue works
        if (singleIssueWorks != null && singleIssueWorks.size() > 0) {
            Category category = new Category();
            category.id = "my_books_in_cloud_single_issue_works";
            category.name = getContext().getString(R.string.single_issue_label);
            category.objects = new ArrayList<>();

            for (int i = 0; i < singleIssueWorks.size(); ++i) {
                Item item = singleIssueWorks.get(i);
                category.objects.add(item);
            }
            collection.sections.add(category);
        }

        // create category for bundles
        if (bundles != null && !bundles.isEmpty()) {
            Category category = new Category();
            category.id = "my_books_in_cloud_bundles";
            category.name = getContext().getString(R.string.bundles_label);
            category.objects = new ArrayList<>();

            for (int i = 0; i < bundles.size(); ++i) {
                Item item = bundles.get(i);
                category.objects.add(item);
            }
            collection.sections.add(category);
        }

        // A response with no usable lists gives null rather than a collection with no sections,
        // matching the null result loadData sends for an empty map.
        if (collection.sections.size() == 0) {
            return null;
        }

        return collection;
    }
}
