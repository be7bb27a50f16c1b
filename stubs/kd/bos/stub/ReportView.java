/*
 * Stand-in for the platform's report form view: a form over its filter fields whose query (the user's
 * search) tells the form plugins before and after, and runs the report's data plugin (the metadata's
 * "reportplugin"): its columns, the rows' keys, then the rows of each batch, which it shows.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {

    private final AbstractReportListModel reportModel = new AbstractReportListModel();
    /** The rows the last query showed, by column key. */
    public final List<Map<String, Object>> rows = new ArrayList<>();

    protected ReportView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    public AbstractReportListModel getReportModel() {
        return reportModel;
    }

    public void addCustomControls(String... keys) {
        FormView.LOG.add("[" + getEntityId() + "] custom controls " + List.of(keys));
    }

    /** The user's search: the query of the report with the filter fields' values. */
    public void query() {
        ReportQueryParam param = new ReportQueryParam(new FilterInfo(getModel().getDataEntity()));
        List<AbstractReportFormPlugin> plugins = new ArrayList<>();
        getPlugins().stream().filter(p -> p instanceof AbstractReportFormPlugin).forEach(p -> plugins.add((AbstractReportFormPlugin) p));
        plugins.forEach(p -> p.beforeQuery(param));
        reportModel.setReportQueryParam(param);
        rows.clear();
        try {
            AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) Class.forName(EntityMeta.of(getEntityId())
                    .getString("reportplugin")).getDeclaredConstructor().newInstance();
            data.setQueryParam(param);
            List<ReportColumn> columns = new ArrayList<>();
            for (AbstractReportColumn column : data.getColumns(new ArrayList<>())) {
                columns.add((ReportColumn) column);
            }
            FormView.LOG.add("[" + getEntityId() + "] columns " + columns);
            ReportBatchQueryInfo batch = (ReportBatchQueryInfo) param.byBatchInfo();
            DataSet keys = data.queryBatchBy(param);
            if (keys == null) {
                show(data.query(param, null), columns);
            } else {
                List<Row> keyRows = new ArrayList<>();
                keys.forEach(keyRows::add);
                int size = Math.max(batch.getCountPerBatch(), 1);
                for (int from = 0; from < keyRows.size(); from += size) {
                    batch.setCurrentBatchRows(keyRows.subList(from, Math.min(keyRows.size(), from + size)));
                    FormView.LOG.add("[" + getEntityId() + "] batch of " + batch.getCurrentBatchRows().size() + " of " + batch.getMaxRowCountCached());
                    show(data.query(param, null), columns);
                }
            }
        } catch (Throwable e) {
            throw new IllegalStateException("report query of " + getEntityId(), e);
        }
        FormView.LOG.add("[" + getEntityId() + "] rows " + rows);
        plugins.forEach(p -> p.afterQuery(param));
    }

    private void show(DataSet data, List<ReportColumn> columns) {
        for (Row row : data) {
            Map<String, Object> shown = new LinkedHashMap<>();
            columns.stream().filter(c -> !c.isHide()).forEach(c -> shown.put(c.getFieldKey(), row.get(c.getFieldKey())));
            rows.add(shown);
        }
    }
}
