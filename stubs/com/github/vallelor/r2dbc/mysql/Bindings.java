// Stand-in for the renamed vallelor driver's Bindings (not served): the parameters being bound, index to
// value.
package com.github.vallelor.r2dbc.mysql;

import java.util.HashMap;
import java.util.Map;

public class Bindings {

    private Map<Integer, Object> current;

    public Map<Integer, Object> current() {
        if (current == null) {
            current = new HashMap<>();
        }
        return current;
    }
}
