// Stand-in for the valvadex agent's OriginMethod (a host, not here): call() runs the original registered
// with set() for the calling method's name, or returns null where none is.
package valvadex.agent.api.weaving;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class OriginMethod {

    private static final Map<String, Supplier<?>> originals = new ConcurrentHashMap<>();

    public static void set(String method, Supplier<?> original) {
        originals.put(method, original);
    }

    @SuppressWarnings("unchecked")
    public static <T> T call() {
        String caller = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()).get().getMethodName();
        Supplier<?> original = originals.get(caller);
        return original == null ? null : (T) original.get();
    }
}
