// Stand-in for the valvadex agent's SqlStepX (a host, not here): a recorded SQL step's database id and SQL
// hash.
package valvadex.lang.step;

public class SqlStepX {

    public final int dbc;
    public final int hash;

    public SqlStepX(int dbc, int hash) {
        this.dbc = dbc;
        this.hash = hash;
    }
}
