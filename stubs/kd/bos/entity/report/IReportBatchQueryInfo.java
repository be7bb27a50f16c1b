/* Stand-in for the platform's batched report query: the batch size, the total and the rows of the batch being queried. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {

    void setCountPerBatch(int countPerBatch);

    void setMaxRowCountCached(int maxRowCountCached);

    List<Row> getCurrentBatchRows();
}
