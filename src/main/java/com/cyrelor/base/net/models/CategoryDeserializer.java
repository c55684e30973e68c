/*
 * Builds a Category from a JSON object. Each entry of its "objects" array becomes a Link, Video or
 * plain Item according to its "type" value, and "layout" becomes a Layout. The rest of the fields
 * are read as an Item and wrapped in the Category. Nested parsing uses a fresh Gson that has no
 * custom deserializers registered.
 */
package com.cyrelor.base.net.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CategoryDeserializer implements JsonDeserializer<Category> {

    @Override
    public Category deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Null or JSON null input gives an empty Category rather than null.
        if (json == null || json.isJsonNull())
            return new Category();

        Gson gson = new Gson();

        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement objectsElement = jsonObject.get("objects");
        List<Item> objects = new ArrayList<Item>();
        if (objectsElement != null && !objectsElement.isJsonNull()) {

            JsonArray objectsArray = objectsElement.getAsJsonArray();
            for (int i = 0; i < objectsArray.size(); i++) {
                JsonElement jsonElement = objectsArray.get(i);
                JsonObject object = null;
                String type = null;
                // A JSON null array element leaves type null, so that element is skipped below.
                if (jsonElement != null && !jsonElement.isJsonNull()) {
                    object = jsonElement.getAsJsonObject();
                    JsonElement jsonType = object.get("type");
                    // An entry without a type falls back to a plain Item below.
                    type = jsonType != null && !jsonType.isJsonNull() ? jsonType.getAsString() : "";
                }

                if (type != null && !object.isJsonNull()) {
                    // Matching ignores case, so "Video" or "VIDEO" gives a Video; any other value,
                    // including "" from a missing type, gives a plain Item.
                    if (type.equalsIgnoreCase("link")) {
                        objects.add(gson.fromJson(object, Link.class));
                    } else if (type.equalsIgnoreCase("video")) {
                        objects.add(gson.fromJson(object, Video.class));
                    } else {
                        objects.add(gson.fromJson(object, Item.class));
                    }
                }
            }
        }

        JsonElement layoutElement = jsonObject.get("layout");
        Layout layout = layoutElement != null && !layoutElement.isJsonNull() ?
                gson.fromJson(layoutElement.getAsJsonObject(), Layout.class) : null;

        // The whole object, including its objects array, is read as an Item for the shared fields;
        // the typed objects and layout are then set on the Category.
        Item baseCategory = gson.fromJson(json, Item.class);
        Category cat = new Category(baseCategory);
        cat.objects = objects;
        cat.layout = layout;

        return cat;
    }
}
