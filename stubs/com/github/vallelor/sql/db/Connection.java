// Stand-in for the renamed vallelor driver's Connection (not served): only the name of the database that
// the connection talks to.
package com.github.vallelor.sql.db;

public class Connection {

    private final String database;

    public Connection(String database) {
        this.database = database;
    }

    public String getDatabase() {
        return database;
    }
}
