/* Stand-in for the platform's database route: the one in-memory store answers every route. */
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
