/*
 * Checks RequestReact against a real loopback request and against mocked requests that differ only
 * in their URI, covering how the query string is split into parameters.
 */
package valvadex.http.reactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.example.Example;

class RequestReactTest {

    @Test
    void requestIsReadOnALoopbackServer() {
        List<String> lines = Example.request("/orders?id=7&sort=asc").lines().toList();

        // The URI and the URL both give /orders, without the query, which comes back separately as
        // line four.
        assertEquals(List.of("GET", "/orders", "/orders", "id=7&sort=asc"), lines.subList(0, 4));
        // Parameters are compared as a set, so their order does not matter.
        assertEquals(Set.of("id=7", "sort=asc"), Set.of(lines.get(4).split(" ")));
        // Line five, the header names, is skipped; lines six to eight are the content type, the
        // remote address and the attribute.
        assertEquals(List.of("text/plain", "127.0.0.1", "route=orders"), lines.subList(6, 9));
    }

    private static RequestReact parse(String uri) {
        HttpServerRequest req = mock(HttpServerRequest.class);
        when(req.uri()).thenReturn(uri);
        return new RequestReact(req);
    }

    @Test
    void queryParsingRules() {
        // No query, a query on an empty path, and a query holding no '=' each give no parameters.
        for (String uri : new String[] {"/orders", "?id=7", "/orders?abc"}) {
            assertFalse(parse(uri).getParameterNames().hasMoreElements(), uri);
        }
        // For a repeated name the later value wins.
        assertEquals("2", parse("/orders?id=1&id=2").getParameter("id"));
        // A trailing bare name, an empty trailing pair and a leading bare flag each leave a=1
        // readable.
        for (String uri : new String[] {"/orders?a=1&b", "/orders?a=1&", "/orders?flag&a=1"}) {
            assertEquals("1", parse(uri).getParameter("a"), uri);
        }
    }
}
