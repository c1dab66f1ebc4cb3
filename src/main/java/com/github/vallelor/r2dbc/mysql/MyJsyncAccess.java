package com.github.vallelor.r2dbc.mysql;

import com.github.vallelor.sql.db.Connection;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Supplier;

public class MyJsyncAccess {

    /** The bound values in index order, comma separated. */
    public static String toParamString(Map<Integer, Object> params) {
        StringJoiner out = new StringJoiner(",");
        for (Object value : new TreeMap<>(params).values()) {
            out.add(String.valueOf(value));
        }
        return out.toString();
    }

    /** The id of the database that the supplied connection talks to: the hash of its name. */
    public static int getDBC(Supplier<Connection> clientSupplier) {
        return clientSupplier.get().getDatabase().hashCode();
    }
}
