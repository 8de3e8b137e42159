/*
 * Maps standard resource ids to ChromeOS (arc) variants. A static table, filled once when the
 * class loads, pairs each standard dimension, integer, layout or string id with its arc
 * counterpart. mapToArc looks an id up in that table only when running on ChromeOS, and otherwise
 * returns the id it was given.
 */
package com.solbevo.horizon.client.android;

import com.solbevo.horizon.client.android.util.Utility;

import java.util.HashMap;
import java.util.Map;

public class ArcResources {

    // Maps resource ids to their arc variants.
    private static Map<Integer, Integer> arcResourceIds = new HashMap<Integer, Integer>();

    static {
        arcResourceIds.put(R.dimen.image_width, R.dimen.arc_image_width);
        arcResourceIds.put(R.dimen.image_height, R.dimen.arc_image_height);
        arcResourceIds.put(R.dimen.shortcut_width, R.dimen.arc_shortcut_width);
        arcResourceIds.put(R.dimen.shortcut_height, R.dimen.arc_shortcut_height);
        arcResourceIds.put(R.integer.cell_countx, R.integer.arc_cell_countx);
        arcResourceIds.put(R.integer.cell_county, R.integer.arc_cell_county);
        arcResourceIds.put(R.layout.broker_list_item_view, R.layout.broker_list_item_view_arc);
        arcResourceIds.put(R.layout.launch_selector_item_view,
                R.layout.launch_selector_item_view_arc);
        arcResourceIds.put(R.layout.recent_launch_item_view, R.layout.recent_launch_item_view_arc);
        arcResourceIds.put(R.string.view_client_desc, R.string.view_client_arc_desc);
    }

    /**
     * On ChromeOS, R.dimen.shortcut_width comes back as R.dimen.arc_shortcut_width. An id missing
     * from the table, such as R.dimen.item_bg_width, comes back unchanged, as does any id off
     * ChromeOS.
     */
    public static int mapToArc(int id) {
        if (!Utility.isChromeOs()) {
            return id;
        }
        Integer arcId = arcResourceIds.get(id);
        if (arcId == null) {
            return id;
        }
        return arcId.intValue();
    }
}
