package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.account.ReaderPrefs;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Layout;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.net.models.Work;
import com.tsunamituna.reader.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class CollectionBuilder {
    /**
     * Builds a series section and a single-issue section from the device works. Returns null when
     * neither gets any entries.
     */
    public static Collection buildSeriesCollection(LinkedList<Work> all, Context context, int sortType) {

        Map<String, Series> series = new HashMap<String, Series>();
        Map<String, Work> works = new TreeMap<String, Work>();

        for (Work w : CollectionUtils.orEmpty(all)) {
            if (w.series != null && w.series.id != null) {

                Series s;
                // Series are keyed by sortableName, not id, so two series with the same sortable
                // name merge. The first work seeds the Series and later works are appended.
                if ((s = series.get(w.series.sortableName)) == null) {
                    s = new Series(w);
                } else {
                    s.works.add(w);
                }

                series.put(w.series.sortableName, s);
            } else {
                // Works without a series id are keyed by their own sortableName; a later work with
                // the same name replaces the earlier one.
                works.put(w.sortableName, w);
            }
        }

        Comparator<Item> comparator;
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

        Collection collection = new Collection();
        collection.sections = new LinkedList<>();

        // create category for series
        if (!series.isEmpty()) {
            Category category = new Category();
            // These ids match the ones CloudBooksLoader gives its sections.
            category.id = "my_books_in_cloud_series";
            category.name = context.getString(R.string.work_section_series);
            category.objects = new ArrayList<>();

            // add each series
            for (Map.Entry<String, Series> item : series.entrySet()) {
                Series seri = item.getValue();
                // Tag each entry as a series, so type checks such as openItem's treat it that way.
                seri.type = "series";
                category.objects.add(seri);
            }
            // The comparator replaces the HashMap's arbitrary iteration order.
            Collections.sort(category.objects, comparator);
            collection.sections.add(category);
        }

        // create category for single issue works
        if (!works.isEmpty()) {
            Category category = new Category();
            category.id = "my_books_in_cloud_single_issue_works";
            category.name = context.getString(R.string.single_issue_label);
            category.objects = new ArrayList<>();

            for (Map.Entry<String, Work> entry : works.entrySet()) {
                category.objects.add(entry.getValue());
            }
            Collections.sort(category.objects, comparator);
            collection.sections.add(category);
        }

        return collection.sections.isEmpty() ? null : collection;
    }

    /**
     * Groups the works by their stored series data into one category per series and puts
     * the works without series data into an 'Other' category.
     *
     * @param all -- the work to group.
     * @return the collection
     */
    public static Collection buildGroupedCollection(LinkedList<Work> all, Context context, int sortType) {

        // Empty or null input returns a Collection with sections unset, not null.
        if (all == null || all.size() == 0) {
            return new Collection();
        }

        Comparator<Item> comparator;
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

        // Caches keyed on imageUrls.
        // Series Cache
        Map<String, TreeMap<String, Work>> seriesCache = new TreeMap<String, TreeMap<String, Work>>();
        // Work Cache -- works that appear to not be connected to a series are placed in this bucket.
        Map<String, Work> workCache = new TreeMap<String, Work>();

        // series data by key
        Map<String, ReaderPrefs.SeriesData> seriesDataMap = new HashMap<String, ReaderPrefs.SeriesData>();

        for (Work w : all) {

            // do we have series data?
            if (w.series != null && w.series.id != null) {

                // A work whose series has no stored data goes to the Other group.
                ReaderPrefs.SeriesData seriesData = ReaderPrefs.getInstance(context).getSeriesData(w.series.id);
                if (seriesData  == null) {
                    workCache.put(w.sortableName, w);
                    continue;
                }

                TreeMap<String, Work> bucket;
                if ((bucket = seriesCache.get(seriesData.imageUrl)) == null) {
                    bucket = new TreeMap<String, Work>();
                    seriesCache.put(seriesData.imageUrl, bucket);

                    // store the data for 'prettifying' the collections.
                    seriesDataMap.put(seriesData.imageUrl, seriesData);
                }

                // add the work to its series bucket
                bucket.put(w.sortableName, w);

            } else {
                workCache.put(w.sortableName, w);
            }
        }

        Collection collection = new Collection();
        collection.sections = new LinkedList<>();

        // create categories for series
        for (Map.Entry<String, TreeMap<String, Work> > item : seriesCache.entrySet()) {

            ReaderPrefs.SeriesData seriesData = seriesDataMap.get(item.getKey());
            Category category = new Category();
            category.id = seriesData.seriesId;
            category.name = seriesData.name;
            category.subName = seriesData.slug;
            category.fullName = seriesData.url;
            // Sections are sorted by sortableName, so series categories are ordered by image URL,
            // and Other sorts among them by the string "Other".
            category.sortableName = seriesData.imageUrl;
            category.objects = new ArrayList<>();

            // add each work of the series
            for (Map.Entry<String, Work> work : item.getValue().entrySet()) {
                category.objects.add(work.getValue());
            }

            // add a special layout for the category
            category.layout = buildLayout(category);

            // add the category
            collection.sections.add(category);
        }

        // if we have any works that could be added to the 'Other' group, add it
        if (workCache.size() > 0) {
            Category category = new Category();
            category.id = "Other";
            category.name = "Other";
            category.subName = "Other";
            category.fullName = "Other";
            category.sortableName = "Other";
            category.objects = new ArrayList<>();

            for (Map.Entry<String, Work> entry : workCache.entrySet()) {
                category.objects.add(entry.getValue());
            }

            // add a special layout for the category
            category.layout = buildLayout(category);
            collection.sections.add(category);
        }

        // sort the collection list
        Collections.sort(collection.sections, comparator);

        return collection;
    }

    /**
     * Creates a layout based on the number of objects in the category.
     *
     * @param category the category
     * @return the layout, or null for categories with other than one or two objects
     */
    public static Layout buildLayout(Category category) {

        // category.objects must be non-null. 0.5625 is 9/16 and is passed in every slot.
        switch(category.objects.size()) {
            case 1: {

                ArrayList<Slot> slots = new ArrayList<Slot>(1);
                // One object: the first detail gets one slot with 1.0, the second one slot with
                // 0.5.
                slots.add(new Slot(1.0f, 0.5625f, null));

                ArrayList<Slot> halfSlots = new ArrayList<Slot>(1);
                halfSlots.add(new Slot(0.5f, 0.5625f, null));
                return new Layout(new LayoutDetail(slots, null), new LayoutDetail(halfSlots, null));
            }
            case 2: {

                ArrayList<Slot> slots = new ArrayList<Slot>(2);
                slots.add(new Slot(0.5f, 0.5625f, null));
                slots.add(new Slot(0.5f, 0.5625f, null));
                // Both details share one slots list, so a change to it shows in both.
                return new Layout(new LayoutDetail(slots, null), new LayoutDetail(slots, null));
            }
            default: {
                return null;
            }
        }
    }
}
