/*
 * Holds extra drawer entries parsed by Gson from the config; each entry names a title, a target
 * type and the id to open.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * Extra drawer entries from the app config.
 */
public class Navigation {
    public List<ExtraItem> extraItems;

    public static class ExtraItem {
        public String title;
        /** collection, category, series or work */
        public String type;
        public String id;
    }
}
