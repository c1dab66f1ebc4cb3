// Stand-in for the renamed belnofen driver's OperatorUtils (not served).
package io.belnofen.r2dbc.mysql.internal.util;

import reactor.core.publisher.Flux;

public class OperatorUtils {

    /** Hands the messages on. */
    public static <T> Flux<T> discardOnCancel(Flux<T> source) {
        return source;
    }
}
