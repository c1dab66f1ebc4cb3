// Stand-in for the valvadex agent's INT (a host, not here): a mutable int.
package valvadex.lang.ref;

public class INT {

    public int value;
}
