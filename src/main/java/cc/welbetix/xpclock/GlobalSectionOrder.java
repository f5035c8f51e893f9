/*
 * Orders dashboard section ids by the saved order, dropping unknown ids and duplicates, then
 * appends available ids not yet saved; for example, saved [places, markets] with no places yields
 * [markets].
 */
package cc.welbetix.xpclock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GlobalSectionOrder {
    public static List<String> resolve(List<String> saved, boolean hasPlaces) {
        List<String> available = new ArrayList<>(Arrays.asList("markets"));
        if (hasPlaces) available.add("places");
        List<String> result = new ArrayList<>();
        for (String id : saved) if (available.contains(id) && !result.contains(id)) result.add(id);
        for (String id : available) if (!result.contains(id)) result.add(id);
        return result;
    }
    private GlobalSectionOrder() {}
}
