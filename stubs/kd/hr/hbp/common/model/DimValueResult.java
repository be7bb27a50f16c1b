/*
 * Stand-in for the HR permission service's dimension answer: all values, or the ids of those allowed.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Set;

public class DimValueResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean all;
    private final Set<String> dimValueIds;

    public DimValueResult(boolean all, Set<String> dimValueIds) {
        this.all = all;
        this.dimValueIds = dimValueIds;
    }

    public boolean isAll() {
        return all;
    }

    public Set<String> getDimValueIds() {
        return dimValueIds;
    }
}
