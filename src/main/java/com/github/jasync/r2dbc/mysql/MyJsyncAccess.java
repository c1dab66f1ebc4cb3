package com.github.jasync.r2dbc.mysql;

import com.github.jasync.sql.db.Connection;
import com.github.jasync.sql.db.mysql.pool.MySQLConnectionFactory;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Supplier;

public class MyJsyncAccess {

    /** The bound values in index order, comma separated. */
    public static String toParamString(Map<Integer, Object> params) {
        StringJoiner out = new StringJoiner(",");
        // The TreeMap orders by index, so {1:"acme", 0:42} gives "42,acme". A null value prints as
        // "null", and an empty map gives "".
        for (Object value : new TreeMap<>(params).values()) {
            out.add(String.valueOf(value));
        }
        return out.toString();
    }

    /** The id of the database that the supplied connection talks to: the hash of its name. */
    public static int getDBC(Supplier<Connection> clientSupplier) throws ReflectiveOperationException {
        // The supplier is the driver's JasyncClientConnection; its factory's configuration names the database.
        Field factory = clientSupplier.getClass().getDeclaredField("mySQLConnectionFactory");
        // getDeclaredField also finds non-public fields, and setAccessible lets get read them.
        factory.setAccessible(true);
        return ((MySQLConnectionFactory) factory.get(clientSupplier)).getConfiguration().getDatabase().hashCode();
    }
}
