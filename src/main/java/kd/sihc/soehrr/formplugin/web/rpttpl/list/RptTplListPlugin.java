/*
 * Adds checks and side effects to list operations on report templates. Delete, audit, unaudit,
 * submit and unsubmit first check the list selection. Before a delete, the service builds cache
 * DTOs for the selected ids, and two things come from them: a list of referencing entities to
 * ignore, and a compressed copy kept in the page cache. The later delete hook needs that cached
 * copy, so the two steps must run as a pair. After a successful delete, the cached DTOs are
 * removed through the service. After an audit, each audited template gets a new current edit entry
 * and is copied to its edit version.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.list;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.common.constants.SoehrrProjectNameConstants;

public class RptTplListPlugin extends HRCoreBaseBillList implements CommonListSelectCheck{
    private static final String AREA_ENTITYS = "soehrr_rpttplarea";
    /**
     * Maps the area entity to itself, so a lookup that returns a non-empty value means the entity
     * may be ignored during delete.
     */
    private static final Map<String, String> IGNORE_ENTITY = MapInitHelper.ofMap(AREA_ENTITYS, AREA_ENTITYS);


    /**
     * These referencing entities are also ignored when a template is deleted, alongside the area
     * entity.
     */
    private static final List<String> IGNORE_LIST = Lists.newArrayList("soehrr_rpttplvar", "soehrr_rpttplverrule",
            "soehrr_rapidaccess", "soehrr_reversecheck", "soehrr_rptabbreviation");
    private RptTplService rptTplService = RptTplService.getInstance();


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if(Lists.newArrayList("delete", "audit", "unaudit", "submit", "unsubmit").contains(operateKey)){
            // 列表操作选中校验
            listSelectCountCheck(this.getView(), args, getSelectedRows());
        }

        // On submit, the option variable "from" is set to "bos_list" so the submit operation can
        // tell it came from the list.
        if("submit".equals(operateKey)){
            OperateOption option = operate.getOption();
            option.setVariableValue("from", "bos_list");
            operate.setOption(option);
        } else if (HRStringUtils.equals(operateKey, "delete")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

            // The service turns the selected primary keys into cache DTOs. The same list feeds
            // both the ignore list and the page cache below.
            List<ReportCacheDto> cacheDtosByIds = rptTplService.setCacheDtosDeleteByIds(primaryKeyValues);
            List<String> ignoresEntity = cacheDtosByIds.stream().map(ReportCacheDto::getEntityId).distinct()
                    .collect(Collectors.toList());
            List<String> realIgnores = Lists.newArrayListWithExpectedSize(ignoresEntity.size());
            // Only entity ids found in IGNORE_ENTITY or IGNORE_LIST are kept; any other entity id
            // is dropped and stays subject to the normal reference check.
            for (String ignore : ignoresEntity) {
                String entityId = IGNORE_ENTITY.get(ignore);
                if (HRStringUtils.isNotEmpty(entityId)) {
                    realIgnores.add(entityId);
                    continue;
                }
                if (IGNORE_LIST.contains(ignore)) {
                    realIgnores.add(ignore);
                }
            }
            if (HRCollUtil.isNotEmpty(realIgnores)) {
                // Joined with commas, for example "soehrr_rpttplarea,soehrr_rpttplvar". It is set
                // only when at least one entity matched.
                operate.getOption().setVariableValue("ignorerefentityids", String.join(",",realIgnores));
            }
            //放缓存
            this.getView().getPageCache().put("delete", GzipTools.toByteSerialized(cacheDtosByIds));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(operateKey, "delete")) {

            // The cached DTOs are removed only when the delete succeeded; on failure, the page
            // cache is left untouched.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                String cacheStr = this.getView().getPageCache().get("delete");
                // An empty cache entry means beforeDoOperation stored nothing, so there is nothing
                // to remove.
                if(HRStringUtils.isNotEmpty(cacheStr)){
                    List<ReportCacheDto> cacheList = (List<ReportCacheDto>)GzipTools.deSerializedBytes(cacheStr);
                    rptTplService.deleteRptTplDtos(cacheList);
                }
            }
        } else if(HRStringUtils.equals(operateKey, "audit")){
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Ids come only from the successful part of the audit. When none succeeded, no
            // template is touched.
            if(HRCollUtil.isEmpty(successPkIds)){
                return;
            }
            // Each successful primary key is cast straight to Long, so the keys must be Long
            // values.
            List<Long> rptTplIds = successPkIds.stream().map(id -> (Long)id).collect(Collectors.toList());
            DynamicObject[] rptTpls = RptTplService.getInstance().queryNowEntryEntityByIds("json_tag", rptTplIds);
            for (DynamicObject rptTpl : rptTpls) {
                // Every audited template gets a new current edit entry first. Only then are all of
                // them copied to the edit version in one call.
                rptTplService.newNowEditEntry(rptTpl);
            }
            rptTplService.copyNewToEditVersion(rptTpls);
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // Toolbar items listed in LIST_OP get the same selection-count check before the click goes
        // ahead.
        if (SoehrrProjectNameConstants.LIST_OP.contains(operationKey)) {
            listSelectCountCheck(this.getView(), evt, getSelectedRows());
        }
    }
}
