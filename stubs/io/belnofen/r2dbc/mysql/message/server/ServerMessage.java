// Stand-in for the renamed belnofen driver's ServerMessage (not served): a message from the server.
package io.belnofen.r2dbc.mysql.message.server;

public interface ServerMessage {
}
