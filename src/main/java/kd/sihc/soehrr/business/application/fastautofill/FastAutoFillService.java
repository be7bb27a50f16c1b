/*
 * Applies quick-fill rules, each made of a data range, per-row conditions and per-column
 * conditions over a data source. One path turns selected cells into an id filter over the matching
 * detail records; the other computes the value of a single fill-area cell through
 * FastAutoFillTask. Both decode stored FilterCondition JSON into QFilter through toQFilter.
 */
package kd.sihc.soehrr.business.application.fastautofill;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.business.task.FastAutoFillTask;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;

/**
 * @description 快速填数服务
 */
public class FastAutoFillService {

    private static final FastAutoFillService INSTANCE = new FastAutoFillService();

    private FastAutoFillService() {
    }

    public static FastAutoFillService ins() {
        return INSTANCE;
    }

    /**
     * 反查单元格的数据源明细：填报任务的明细数据中，满足数据范围、所选行的行条件及所选列的列条件的数据，按id过滤
     */
    public QFilter getReverseCheckDataFilters(List<Long> fillTaskIds, RapidAccessDto rapidAccess, int[] rowNums, int[] colNums) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("filltask", "in", fillTaskIds));
        // Blank conditions come back as null and are added as is; anyOf gives null when no row or
        // column matches or one of them is unconditioned.
        filters.add(toQFilter(rapidAccess.getRangeCondition()));
        filters.add(anyOf(rapidAccess.getRowDims().stream().filter(rowDim -> ArrayUtils.contains(rowNums, rowDim.getRow()))
                .map(rowDim -> toQFilter(rowDim.getRowCondition())).collect(Collectors.toList())));
        filters.add(anyOf(rapidAccess.getColIndexs().stream().filter(colIndex -> ArrayUtils.contains(colNums, colIndex.getCol()))
                .map(colIndex -> toQFilter(colIndex.getColCondition())).collect(Collectors.toList())));
        // The conditions are resolved now into concrete ids, so the returned filter is id in that
        // list, empty when nothing matches.
        ArrayList<Long> ids = QueryServiceHelper.query(rapidAccess.getDataSource(), "id", filters.toArray(new QFilter[0])).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toCollection(ArrayList::new));
        return new QFilter("id", "in", ids);
    }

    /**
     * 填报任务填报区内一个单元格按快速填报规则（所在行、列的条件）取得的值；不在填报区或没有其规则时为null
     */
    public String fastFillCellQueryData(RapidAccessDto rapidAccess, RptInfoByFillTask rptInfo, long fillTaskId, int[] rows, int[] cols) {
        // Only the first selected row and column are used, so rows and cols must be non-empty.
        if (!new SpreadSelector(rptInfo.getFillArea()).contains(rows[0], cols[0])) {
            return null;
        }
        // The first row rule for that row and the first column rule for that column are used; if
        // either is missing the result is null.
        return rapidAccess.getRowDims().stream().filter(rowDim -> rowDim.getRow() == rows[0]).findFirst()
                .flatMap(rowDim -> rapidAccess.getColIndexs().stream().filter(colIndex -> colIndex.getCol() == cols[0]).findFirst()
                        .map(colIndex -> String.valueOf(FastAutoFillTask.cellValue(fillTaskId, rapidAccess, rowDim, colIndex))))
                .orElse(null);
    }

    /**
     * 多个行（列）条件任一满足；其中有无条件者则不限
     */
    private static QFilter anyOf(List<QFilter> conditions) {
        // One unconditioned entry lifts the restriction for the whole axis: [A, null] gives null,
        // [A, B, C] gives A or B or C.
        if (conditions.isEmpty() || conditions.contains(null)) {
            return null;
        }
        QFilter any = conditions.get(0);
        conditions.stream().skip(1).forEach(any::or);
        return any;
    }

    /**
     * 过滤条件（FilterCondition JSON）的过滤；无条件为 null
     */
    public static QFilter toQFilter(String condition) {
        // Null, empty or whitespace-only text means no condition.
        if (StringUtils.isBlank(condition)) {
            return null;
        }
        return new FilterBuilder(SerializationUtils.fromJsonString(condition, FilterCondition.class)).getQFilter();
    }
}
