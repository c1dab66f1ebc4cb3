// Stand-in for the renamed belnofen driver's ConnectionContext (not served): only passed along.
package io.belnofen.r2dbc.mysql;

public class ConnectionContext {
}
