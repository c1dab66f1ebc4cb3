// Stand-in for the renamed belnofen driver's Codecs (not served): only passed along.
package io.belnofen.r2dbc.mysql.codec;

public interface Codecs {
}
