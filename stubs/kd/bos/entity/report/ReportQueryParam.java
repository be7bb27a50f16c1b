/* Stand-in for the platform's report query parameter: the filter, the custom params a form plugin hands the data plugin, and the batch info. */
package kd.bos.entity.report;

import java.util.Map;

public class ReportQueryParam {

    private final FilterInfo filter;
    private Map<String, Object> customParam;
    private final ReportBatchQueryInfo batchInfo = new ReportBatchQueryInfo();

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}
