/*
 * Turns a collection into list rows twice, once with each section's portrait layout and once with
 * its landscape layout. fill walks the sections, skips empty ones and calls addRows for each
 * orientation. addRows emits a header, an optional carousel and then rows of slots whose widths
 * add up to at most one. BundleResult also carries the bundle and an ItemState built from it.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.os.Handler;

import com.cyrelor.base.ItemState;
import com.cyrelor.base.net.models.AbstractSlot;
import com.cyrelor.base.net.models.CarouselSlot;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Slot;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of the browse loaders: the rows of a collection for both orientations, built from each
 * section's layout.
 */
public class LoadResults {

    /** Cells of a row without a layout: three covers of 3:4. */
    private static final Slot DEFAULT_SLOT = new Slot(1f / 3, 4f / 3, null);

    public static class LoadResult {
        /**
         * Null on success; results built by create and fromBundle always have it null.
         */
        public final Throwable error;
        /** The loaded collection, or null. */
        public Item item;
        /** Rows ({@link BaseDataLoader.Details}) for each orientation; empty, never null. */
        public List<Item> portraitItems = new ArrayList<>();
        public List<Item> landscapeItems = new ArrayList<>();

        public LoadResult(Throwable error) {
            this.error = error;
        }
    }

    public static class BundleResult extends LoadResult {
        public ItemBundle bundle;
        public ItemState itemState;

        public BundleResult() {
            super(null);
        }
    }

    /**
     * Builds the rows of a collection, which may be null. With addCheckToken the cells can be
     * checked in edit mode.
     */
    public static LoadResult create(Collection collection, boolean addCheckToken) {
        return fill(new LoadResult(null), collection, addCheckToken);
    }

    public static BundleResult fromBundle(Context context, Handler handler, ItemBundle bundle, boolean addCheckToken) {
        BundleResult result = new BundleResult();
        result.bundle = bundle;
        result.itemState = new ItemState(handler, bundle);
        fill(result, bundle.sections != null ? new Collection(bundle) : null, addCheckToken);
        // fill set item to the wrapping Collection or to null, so the bundle itself replaces it
        // here.
        result.item = bundle;
        return result;
    }

    private static <T extends LoadResult> T fill(T result, Collection collection, boolean addCheckToken) {
        result.item = collection;
        if (collection == null || collection.sections == null) {
            return result;
        }
        for (Category category : collection.sections) {
            // A null or empty section adds nothing, not even its header.
            if (category == null || category.objects == null || category.objects.isEmpty()) {
                continue;
            }
            // Without a layout, both orientations get a null detail, so all their cells use
            // DEFAULT_SLOT.
            boolean hasLayout = category.layout != null;
            addRows(result.portraitItems, category, hasLayout ? category.layout.portraitDetail : null, addCheckToken);
            addRows(result.landscapeItems, category, hasLayout ? category.layout.landscapeDetail : null, addCheckToken);
        }
        return result;
    }

    /**
     * A header row, then a carousel row if the detail has one, then rows of slots: the detail's
     * slots in order, then copies of its default slot, each row at most the full width.
     */
    private static void addRows(List<Item> rows, Category category, LayoutDetail detail, boolean addCheckToken) {
        if (category.name != null && !category.name.isEmpty()) {
            BaseDataLoader.Details header = new BaseDataLoader.Details(null, addCheckToken);
            header.id = category.id;
            header.name = category.name;
            header.subName = category.subName;
            rows.add(header);
        }
        List<Item> objects = category.objects;
        int next = 0;
        if (detail != null && detail.carousel != null && detail.carousel.defaultSlot != null) {
            CarouselSlot carousel = new CarouselSlot(detail.carousel);
            // A count of 0 or less puts every object in the carousel. With 10 objects and
            // numberOfItems 4, objects 0 to 3 go to the carousel, and next starts the grid at 4.
            int count = detail.carousel.numberOfItems > 0 ? detail.carousel.numberOfItems : objects.size();
            for (; next < objects.size() && next < count; next++) {
                carousel.addItem(objects.get(next));
            }
            List<AbstractSlot> slots = new ArrayList<>();
            slots.add(carousel);
            rows.add(new BaseDataLoader.Details(slots, addCheckToken));
        }
        List<Slot> pattern = detail != null && detail.slots != null ? detail.slots : new ArrayList<Slot>();
        Slot fallback = detail != null && detail.defaultSlot != null ? detail.defaultSlot : DEFAULT_SLOT;
        List<AbstractSlot> row = null;
        float width = 0;
        // i restarts at 0 after the carousel, so the pattern applies from the first grid object,
        // while next continues through the section's objects.
        for (int i = 0; next < objects.size(); i++, next++) {
            // addItem is called on the result of copy(), never on the layout's slot or on
            // DEFAULT_SLOT itself.
            AbstractSlot slot = (i < pattern.size() ? pattern.get(i) : fallback).copy();
            slot.addItem(objects.get(next));
            // The 0.001 margin keeps three 1/3-wide slots in one row, even if their float sum
            // rounds just above 1. A fourth slot would reach about 1.33 and starts a new row, so 7
            // default cells give rows of 3, 3 and 1. A slot wider than 1 still gets a row of its
            // own.
            if (row == null || width + slot.width > 1.001f) {
                row = new ArrayList<>();
                rows.add(new BaseDataLoader.Details(row, addCheckToken));
                width = 0;
            }
            row.add(slot);
            width += slot.width;
        }
    }
}
