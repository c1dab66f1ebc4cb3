/*
 * Adapts a Reactor Netty server request to the agent's Request interface. The constructor splits
 * the URI's query string once into a parameter map, which the parameter getters then read.
 * Headers, method, path and remote address are read from the wrapped request on each call.
 * Attributes are not held per instance: they go into a static map shared by all instances, keyed
 * by the request id.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.util.StringKeyLinkedMap;

public class RequestReact implements Request {
    HttpServerRequest req;
    String queryString;
    Map<String,String> m;
    /**
     * Shared by all instances and counted down once per parse failure, so only the first 10
     * failures are logged (10 down to 1 pass the check).
     */
    static int cnt = 10;
    public RequestReact(HttpServerRequest req){
        this.req=req;
        String uri = this.req.uri();

        int questionIndex = uri.indexOf("?");
        queryString = null;
        // A '?' at index 0 is not taken as a query start. For example "/a?x=1" gives "x=1", while
        // a URI with no '?' leaves queryString null.
        if (questionIndex > 0 ) {
            queryString =  uri.substring(questionIndex + 1);
        }
        try {
            // m is still null while the constructor runs, so in practice this only checks that a
            // query string exists.
            if (queryString != null && (this.m == null || this.m.size() == 0)) {
                // Split the query string into key/value pairs: '=' ends a key, '&' ends a pair
                Map<String, String> m = new HashMap<>();
                char[] x = queryString.toCharArray();
                StringBuilder sb = new StringBuilder();
                boolean isKey = true;
                String key = null, val = null;
                // "a=1&b=2" gives {a=1, b=2}; a name without '=' is dropped. Values are not
                // URL-decoded, and a repeated key keeps its last value.
                for (int i = 0; i < x.length; i++) {
                    switch (x[i]) {
                            case '&' :
                            case '=':
                                if (isKey) {
                                    key = sb.toString();
                                    sb = new StringBuilder();
                                } else {
                                    val = sb.toString();
                                    sb = new StringBuilder();
                                    m.put(key, val);
                                }
                                isKey = !isKey;
                                // An '&' always starts a new key, so a bare name is discarded. For
                                // example "a&b=1" sets key to "a", then resets it at '&', leaving
                                // only {b=1}.
                                if (x[i] == '&') { key = null; isKey = true; }
                                break;
                            default:
                                sb.append(x[i]);
                            break;
                    }
                }
                // toString never returns null, so this block always runs.
                if (sb.toString() != null) {
                    val = sb.toString();
                    // The text after the last '=' is the final value. With none after the last
                    // '&', such as "abc", key stays null and nothing is added.
                    if (key != null && val != null) m.put(key, val);
                }

                this.m = m;
            }
        } catch(Throwable t) {
            // Catching Throwable means a malformed query never fails construction; m stays null,
            // as it does with no query.
            if (cnt-- > 0) Logger.println("Spring Boot 3", "queryString parsing error", t);
        }
    }

    @Override
    public Enumeration getHeaderNames() {
        Set<String> names = req.requestHeaders().names();
        return new IteratorEnumeration(names.iterator());
    }

    @Override
    public Enumeration getParameterNames() {
        // m is null when there was no query string or parsing threw.
        if(m==null) {
            return new EmptyEnumeration();
        }else {
            return	new IteratorEnumeration(m.keySet().iterator());
        }        
    }

    @Override
    public String getHeader(String key) {
        return req.requestHeaders().get(key);
    }

    @Override
    public String getParameter(String key) {
        if(m!=null) {
            return m.get(key);
        }

        return null;
    }

    @Override
    public String getRequestURI() {
        // Built from path() alone, so the query string is never included; getRequestURL returns
        // the same text.
        return "/"+req.path();
    }

    @Override
    public StringBuffer getRequestURL() {
        return new StringBuffer("/"+req.path());
    }

    @Override
    public String getMethod() {
        return req.method().name();
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    @Override
    public String getRemoteAddr() {
        InetSocketAddress addr = req.remoteAddress();
        return addr==null?"0.0.0.0":addr.getAddress().getHostAddress();
    }

    @Override
    public void setCharacterEncoding(String enc) {
    }

    @Override
    public boolean isSupportAttr() {
        return false;
    }

    @Override
    public Object getAttribute(String key) {
        // Without a request id there is no key into reqmap, so no attribute can be found.
        String reqid = req.requestId();
        if(reqid==null) {
            return null;
        }else {
            return reqmap.intern(reqid).get(key);
        }
    }
    /**
     * Static and shared by all requests. create supplies a new empty HashMap as an attribute map,
     * and setMax(500) is applied to the map.
     */
    static StringKeyLinkedMap<Map<String,Object>> reqmap  = new StringKeyLinkedMap<Map<String,Object>>() {
        @Override
        protected java.util.Map<String,Object> create(String key){
            return new HashMap<String,Object>();
        };
    }.setMax(500);

    @Override
    public void setAttribute(String key, Object value) {
        String reqid = req.requestId();
        // With no request id the value is dropped without error.
        if(reqid==null) {

        }else {
            reqmap.intern(reqid).put(key, value);
        }
    }

}
