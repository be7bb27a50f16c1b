/* Stand-in for the platform's joined entity of a query object: its alias. */
package kd.bos.entity.list;

public class JoinEntity {

    private final String alias;

    public JoinEntity(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
