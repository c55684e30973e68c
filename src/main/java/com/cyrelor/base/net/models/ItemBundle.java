/*
 * Adds the bundle's sections, each a Category, to the Item fields; Gson fills them.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * A bundle sold as one item (skus, paid) whose contents come in sections.
 */
public class ItemBundle extends Item {
    public List<Category> sections;
}
