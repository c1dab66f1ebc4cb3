// Stand-in for the valvadex agent's StringKeyLinkedMap (a host, not here): a linked map keyed by String
// that keeps the newest `max` entries; intern() makes a missing value with create().
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringKeyLinkedMap<V> extends LinkedHashMap<String, V> {

    private int max = Integer.MAX_VALUE;

    protected V create(String key) {
        return null;
    }

    public synchronized V intern(String key) {
        return computeIfAbsent(key, this::create);
    }

    public StringKeyLinkedMap<V> setMax(int max) {
        this.max = max;
        return this;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
        return size() > max;
    }
}
