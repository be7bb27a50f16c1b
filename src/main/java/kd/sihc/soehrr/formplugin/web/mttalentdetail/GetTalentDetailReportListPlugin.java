/*
 * Report data plugin for a talent detail report that loads its rows in batches of ids. getColumns
 * turns each display config of the chosen report plan into a typed column, falling back to text
 * when the field cannot be typed. queryBatchBy returns only the full id list as a one-column data
 * set and sets the batch size. query is then called per batch and fetches the real data for that
 * batch's ids. Every entry point calls initParam first, because the plan id, config and query
 * entity come from the query parameters.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sihc.soebs.business.domain.roster.ReportDisplayDomainService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.ReportDetailMaintainer;
import kd.sihc.soehrr.common.constants.MaintainTalentDetailConstants;

/**
 * 人才发展明显表模板 报表定制插件
 */
public class GetTalentDetailReportListPlugin extends AbstractReportListDataPlugin implements MaintainTalentDetailConstants {

    private static final Log LOG = LogFactory.getLog(GetTalentDetailReportListPlugin.class);

    /**
     * Ids handed to query per batch; it also sizes the id set built in getQueryIdList.
     */
    private static final Integer BATCH_COUNT = 1000;

    private Long reportPlanId;

    private QueryEntityType queryEntityType;

    /**
     * Created lazily once per plugin instance, so later calls on the same instance keep the config
     * it was first built with.
     */
    private ReportDetailMaintainer reportDetailMaintainer;

    private MtDetailConfig mtDetailConfig;

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        initParam(this.getQueryParam());
        //主实体所有关联实体
        List<JoinEntity> joinEntityList = queryEntityType.getJoinEntitys();
        //获取所有的关联实体前缀
        Set<String> joinEntityAliasSet = joinEntityList.stream().map(JoinEntity::getAlias).collect(Collectors.toSet());
        //根据报表方案ID过去所有字段配置信息
        Map<String, DynamicObject> reportDisplayConfigMap = ReportDisplayDomainService.getConfigs(reportPlanId);
        //缓存字段对应元数据
        Map<String, EntityMetadata> metaMap = new HashMap<>(reportDisplayConfigMap.size());
        reportDisplayConfigMap.forEach((mapKey, mapValue) -> {
            EntityItem<?> entityItem = ReportMataCommon.getFieldItem(joinEntityAliasSet, mapKey,
                    metaMap, queryEntityType.getEntityName()).item2;
            ReportColumn column = CreateReportColumn.createColumnByType(entityItem, mapKey, mapValue);
            if (column == null) {
                // Fields with no typed builder, or whose item cannot be resolved, become text
                // columns keyed by their map key.
                column = CreateReportColumn.createTextColumn(mapValue, mapKey, mapKey);
            }
            if ("id".equals(mapKey)) {
                // The id column is kept but hidden, so it stays in the data without being shown.
                column.setHide(true);
            }
            columns.add(columns.size(), column);
        });
        return super.getColumns(columns);
    }

    /**
     * 根据查询参数 初始化参数
     *
     * @param queryParam
     */
    private void initParam(ReportQueryParam queryParam) {
        // The plan id comes from the "report" filter value and the maintainer config from the
        // custom parameter "mtDetailConfig"; a missing config fails at the next line.
        reportPlanId = queryParam.getFilter().getLong("report");
        Map<String, Object> customParam = queryParam.getCustomParam();
        mtDetailConfig = (MtDetailConfig) customParam.get("mtDetailConfig");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mtDetailConfig.getQueryEntityName());
        // The cast assumes the configured query entity name resolves to a query entity type.
        queryEntityType = (QueryEntityType) dataEntityType;
        if (reportDetailMaintainer == null) {
            reportDetailMaintainer = new ReportDetailMaintainer(mtDetailConfig);
        }
    }

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        this.initParam(queryParam);
        LOG.info("GetTalentDetailReportListPlugin.queryBatchBy---start");

        long startTime = System.currentTimeMillis();
        DataSet dataSet;
        int size = 0;
        try {
            //查询所有数据ID
            List<Long> ids = reportDetailMaintainer.queryAllPk();
            //构建分页数据
            dataSet = this.buildBatchDataSet(ids);
            size = ids.size();
            IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
            // Setting the cached maximum to the full id count tells the framework how many rows
            // exist, so 2500 ids give three batches of 1000, 1000 and 500.
            byBatchInfo.setCountPerBatch(BATCH_COUNT);
            byBatchInfo.setMaxRowCountCached(size);
        } finally {
            // Logged in finally so the size and time appear even when the id query fails, with
            // size left at 0.
            LOG.info(MessageFormat.format("GetTalentDetailReportListPlugin.queryBatchBy---end maxSize={0},batchSize={1},executeTime={2}",
                    size, BATCH_COUNT, System.currentTimeMillis() - startTime));
        }
        return dataSet;
    }

    /**
     * 根据ID构造分批数据
     *
     * @param ids
     * @return
     */
    private DataSet buildBatchDataSet(List<Long> ids) {
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType)});
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Object id : ids) {
            dataSetBuilder.append(new Object[]{id});
        }
        return dataSetBuilder.build();
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        initParam(queryParam);
        IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
        List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
        if (currentBatchRows == null || currentBatchRows.isEmpty()) {
            LOG.info("GetTalentDetailReportListPlugin.query,not found batch rows");
            // An empty batch returns an empty data set with no fields rather than null.
            return Algo.create(this.getClass().getName()).createDataSetBuilder(new RowMeta(new Field[0])).build();
        }
        LOG.info("GetTalentDetailReportListPlugin.query---begin query");
        long startTime = System.currentTimeMillis();
        Set<Long> matIdsOfCurrentBatch = new HashSet<>(16);
        DataSet dataSet;
        try {
            //查询字段数据集
            Set<Long> queryIdList = this.getQueryIdList(currentBatchRows);
            // The ids pass through a HashSet, so duplicates are dropped and the list passed to
            // queryDataSet does not follow batch row order.
            matIdsOfCurrentBatch.addAll(queryIdList);
            dataSet = reportDetailMaintainer.queryDataSet(new ArrayList<>(matIdsOfCurrentBatch));

        } catch (Exception exception) {
            LOG.error("GetTalentDetailReportListPlugin.query error", exception);
            // The error is logged and rethrown, so the framework still sees the failure.
            throw exception;
        } finally {
            LOG.info(MessageFormat.format("GetTalentDetailReportListPlugin.query---end query by batch,current size={0},executeTime={1} ms.",
                    matIdsOfCurrentBatch.size(), (System.currentTimeMillis() - startTime)));
        }

        return dataSet;

    }

    /**
     * 获取入参
     *
     * @param currentBatchRows
     * @return
     */
    private Set<Long> getQueryIdList(List<Row> currentBatchRows) {
        Set<Long> matIdsOfCurrentBatch = Sets.newHashSetWithExpectedSize(BATCH_COUNT);
        for (Row currentBatchRow : currentBatchRows) {
            // Column 0 is the single id column built in buildBatchDataSet.
            Long matId = currentBatchRow.getLong(0);
            matIdsOfCurrentBatch.add(matId);
        }
        return matIdsOfCurrentBatch;
    }

}
