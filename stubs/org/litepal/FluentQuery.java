// Stand-in for LitePal's FluentQuery (org.litepal): the chained where/order query of the LitePal
// ORM stand-in. Clauses are SQL as given; values are selection arguments.
package org.litepal;

import java.util.List;

public class FluentQuery {

    private String where;
    private String[] args;
    private String order;

    /** conditions: a where clause followed by its arguments. */
    public FluentQuery where(String... conditions) {
        where = LitePal.clause(conditions);
        args = LitePal.args(conditions);
        return this;
    }

    public FluentQuery order(String column) {
        order = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return LitePal.query(modelClass, where, args, order, null);
    }

    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = LitePal.query(modelClass, where, args, order == null ? "id" : order, "1");
        return list.isEmpty() ? null : list.get(0);
    }
}
