/*
 * Finds the persons a data strategy selects and writes one detail record per person for a fill
 * task. queryAllPk combines the strategy's condition with the fill task's last saved query-bar
 * conditions to get person ids. queryDataSet reads those persons' query fields into an in-memory
 * DataSet. generateReportInfo clears the fill task's existing details and sets quick fill to
 * generating, and saveReportInfo maps DataSet columns onto new detail records. Every method reads
 * the fill task, strategy and entity names from the shared config.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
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
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sihc.soehrr.business.application.fastautofill.FastAutoFillService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.ReportQueryFilterInfo;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter.MtDetailReportFilterService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;

/**
 * @description 明细数据维护器：按系统取数策略与上次查询条件查询人员，并按字段映射生成填报任务的明细数据
 */
public class ReportDetailMaintainer {

    /**
     * 人员查询对象中任职的行政组织及任职开始、结束日期
     */
    private static final String ADMIN_ORG = "hrpi_empposorgrel.adminorg";
    private static final String START_DATE = "hrpi_empposorgrel.startdate";
    private static final String END_DATE = "hrpi_empposorgrel.enddate";

    private final MtDetailConfig config;

    public ReportDetailMaintainer(MtDetailConfig config) {
        this.config = config;
    }

    /**
     * 满足取数策略条件及上次查询条件（筛选、行政组织含下级、查询日期在职，包含离职人员时或满足离职条件）的人员
     */
    public List<Long> queryAllPk() {
        // The strategy's condition_tag becomes the first filter; it and the other parsed tags can
        // come back null, which is why nulls are dropped before the query.
        DynamicObject dataStrategy = DataStrategyService.ins().queryOne(config.getDataStrategyId());
        List<QFilter> filters = new ArrayList<>();
        filters.add(FastAutoFillService.toQFilter(dataStrategy.getString("condition_tag")));
        // Without a saved query-bar record, only the strategy condition applies.
        DynamicObject reportFilter = new MtDetailReportFilterService().queryByFillTaskId(config.getFillTaskId(), config.getDataStrategyId());
        if (reportFilter != null) {
            filters.add(FastAutoFillService.toQFilter(reportFilter.getString("commonfilter_tag")));
            ReportQueryFilterInfo filterInfo = ReportQueryFilterInfo.convertToObj(reportFilter.getString("queryfilter_tag"));
            // An org id of 0 is treated like no org, so no org filter is added.
            if (filterInfo.getAdminOrgId() != null && filterInfo.getAdminOrgId() != 0L) {
                filters.add(new QFilter(ADMIN_ORG, "in", withSubOrgs(filterInfo.getAdminOrgId())));
            }
            if (filterInfo.getQueryDate() != null) {
                // A person is in service on the query date when the job started on or before it
                // and either has no end date or ends on or after it, so a job ending on the query
                // date still counts.
                QFilter inService = new QFilter(START_DATE, "<=", filterInfo.getQueryDate())
                        .and(new QFilter(END_DATE, "is null", null).or(END_DATE, ">=", filterInfo.getQueryDate()));
                QFilter resign = FastAutoFillService.toQFilter(reportFilter.getString("resigncondition_tag"));
                // Resigned persons come in only when includeresign is set and the resign condition
                // parses to a filter; it is or-ed onto the in-service filter, so meeting either
                // condition is enough.
                if (reportFilter.getBoolean("includeresign") && resign != null) {
                    inService.or(resign);
                }
                filters.add(inService);
            }
        }
        // The query applies all remaining filters together and reads only the id column of the
        // strategy's query entity.
        return QueryServiceHelper.query(config.getQueryEntityName(), "id", filters.stream().filter(Objects::nonNull).toArray(QFilter[]::new))
                .stream().map(person -> person.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 人员的查询对象字段（id 及各查询字段）
     */
    public DataSet queryDataSet(List<Long> ids) {
        // id is always the first column, followed by the alias of every select field of the query
        // entity, all typed as generic objects.
        List<String> fields = new ArrayList<>();
        fields.add("id");
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(config.getQueryEntityName());
        queryEntityType.getSelectFields().stream().map(QuerySelectField::getAlias).forEach(fields::add);
        DataSetBuilder builder = Algo.create(getClass().getName())
                .createDataSetBuilder(new RowMeta(fields.stream().map(field -> new Field(field, DataType.ObjectType)).toArray(Field[]::new)));
        // Persons are read again with all those columns and appended row by row, in the same
        // column order as the RowMeta.
        for (DynamicObject person : QueryServiceHelper.query(config.getQueryEntityName(), String.join(",", fields),
                new QFilter("id", "in", ids).toArray())) {
            builder.append(fields.stream().map(person::get).toArray());
        }
        return builder.build();
    }

    /**
     * 生成明细数据前：清除填报任务已有的明细数据，快速填数状态置为明细数据生成中
     */
    public void generateReportInfo() {
        // Removes every detail of this fill task in the business entity, so a later saveReportInfo
        // starts from none instead of adding to old rows.
        DeleteServiceHelper.delete(config.getBizEntityName(), new QFilter("filltask", "=", config.getFillTaskId()).toArray());
        FillTaskService.ins().setFastFillStatusGenerating(config.getFillTaskId());
    }

    /**
     * 按取数策略的字段映射，为人员生成填报任务的明细数据
     */
    public void saveReportInfo(DataSet persons) {
        DynamicObject dataStrategy = DataStrategyService.ins().queryOne(config.getDataStrategyId());
        DynamicObject fillTask = new FillTaskQueryService().queryFillTask(config.getFillTaskId());
        List<DynamicObject> details = new ArrayList<>();
        for (Row person : persons) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(config.getBizEntityName());
            // Each mapping copies the DataSet column named by queryfieldnumber into the detail
            // field named by the mapped report field's number, so that column must be one that
            // queryDataSet builds.
            for (DynamicObject mapping : dataStrategy.getDynamicObjectCollection("fieldsmapping")) {
                detail.set(mapping.getDynamicObject("reportfield").getString("number"), person.get(mapping.getString("queryfieldnumber")));
            }
            // These are set after the mappings, so a mapping onto filltask, collecttask, employee
            // or persource is overwritten.
            detail.set("filltask", config.getFillTaskId());
            detail.set("collecttask", fillTask.getLong("solution"));
            detail.set("employee", person.get("id"));
            detail.set("persource", "0");
            details.add(detail);
        }
        // All details are saved in one call; an empty DataSet saves an empty array.
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /**
     * 行政组织及其全部下级
     */
    private static Set<Long> withSubOrgs(long adminOrgId) {
        // Reads the id and parent of admin orgs with no filter passed, then grows the result from
        // the given org.
        List<DynamicObject> orgs = QueryServiceHelper.query("bos_adminorg", "id,parent", null);
        Set<Long> found = new HashSet<>();
        found.add(adminOrgId);
        boolean grown = true;
        // Each pass adds every org whose parent is already in the set, and reduce ors the add
        // results, so the loop ends after a pass adds nothing; with 2 and 3 under 1 and 4 under 3,
        // starting at 1 gives {1,2,3,4}.
        while (grown) {
            grown = orgs.stream().filter(org -> found.contains(org.getLong("parent"))).map(org -> found.add(org.getLong("id")))
                    .reduce(false, Boolean::logicalOr);
        }
        return found;
    }
}
