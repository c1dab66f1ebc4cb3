// Stand-in for the valvadex agent's EmptyEnumeration (a host, not here): an Enumeration of nothing.
package valvadex.agent.api.util;

import java.util.Collections;

public class EmptyEnumeration<T> extends IteratorEnumeration<T> {

    public EmptyEnumeration() {
        super(Collections.emptyIterator());
    }
}
