/*
 * Serves test-supplied theme values through an activity's resources. open fills the shared static
 * map and builds the activity. getResources then fixes the key order once and numbers the keys
 * from a base id. It answers identifier, string, color and integer lookups from the map for those
 * ids and falls back to the real resources for all others.
 */
package com.ixvora.ixvora.ui;

import android.app.Activity;
import android.content.res.Resources;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An activity whose resources also hold the theme values a test gives ("string/name" to a String,
 * "color/name" or "integer/name" to an Integer), as a host app's own res would.
 */
public class Themed extends Activity {
    public static final Map<String, Object> VALUES = new LinkedHashMap<>();
    /**
     * Each key's id is FIRST_ID plus its insertion index; the second name given gets 0x7f7f0001.
     */
    private static final int FIRST_ID = 0x7f7f0000;
    private Resources resources;

    /**
     * Opens the activity with these values: name, value, name, value...
     */
    public static Themed open(Object... values) {
        // Clearing first keeps values from an earlier open out of this activity.
        VALUES.clear();
        for (int i = 0; i < values.length; i += 2) {
            VALUES.put((String) values[i], values[i + 1]);
        }
        return Robolectric.buildActivity(Themed.class).setup().get();
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources base = super.getResources();
            // The key list is copied only on the first call, so names added to VALUES later get no
            // id.
            final List<String> names = new ArrayList<>(VALUES.keySet());
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String type, String defPackage) {
                    int index = names.indexOf(type + "/" + name);
                    return index >= 0 ? FIRST_ID + index : super.getIdentifier(name, type, defPackage);
                }

                private Object value(int id) {
                    int index = id - FIRST_ID;
                    // Ids outside the range, or a name mapped to null, return null, so the getters
                    // below defer to the base resources.
                    return index >= 0 && index < names.size() ? VALUES.get(names.get(index)) : null;
                }

                @Override
                public String getString(int id) {
                    // A value of another type than the getter expects throws ClassCastException
                    // here.
                    return value(id) != null ? (String) value(id) : super.getString(id);
                }

                @Override
                public int getColor(int id) {
                    return value(id) != null ? (Integer) value(id) : super.getColor(id);
                }

                @Override
                public int getInteger(int id) {
                    return value(id) != null ? (Integer) value(id) : super.getInteger(id);
                }
            };
        }
        return resources;
    }
}
