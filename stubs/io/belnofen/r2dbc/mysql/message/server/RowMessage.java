// Stand-in for the renamed belnofen driver's RowMessage (not served): a server message of one row.
package io.belnofen.r2dbc.mysql.message.server;

public class RowMessage implements ServerMessage {
}
