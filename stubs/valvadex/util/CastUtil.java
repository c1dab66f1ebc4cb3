// Stand-in for the valvadex agent's CastUtil (a host, not here).
package valvadex.util;

public class CastUtil {

    /** The number that the text gives, or 0 for what does not parse. */
    public static long clong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
