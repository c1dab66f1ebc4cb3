// Stand-in for the valvadex agent's Logger (a host, not here): prints to standard output; println(id,
// every, msg) prints at most once in `every` seconds for one id.
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {

    private static final Map<String, Long> lastPrinted = new ConcurrentHashMap<>();

    public static void println(String msg) {
        System.out.println("[valvadex] " + msg);
    }

    public static void println(String id, String msg) {
        println(id + " " + msg);
    }

    public static void println(String id, String msg, Throwable thr) {
        println(id + " " + msg + " " + thr);
    }

    public static void println(String id, int every, String msg) {
        long now = System.currentTimeMillis();
        if (now - lastPrinted.getOrDefault(id, 0L) >= every * 1000L) {
            lastPrinted.put(id, now);
            println(id, msg);
        }
    }
}
