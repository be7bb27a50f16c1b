/*
 * Service for the report template entity "soehrr_rpttpl". It finds the editing version entry and
 * the latest other version entry. It gathers each version's configuration rows from six
 * configuration services and writes ReportCacheDto rows to the database according to their operate
 * flag. When a new version is created, newNowEditEntry first turns the current entry into history
 * and appends a copy. copyNewToEditVersion then saves and copies the previous entry's rows onto
 * the new one, and updRelationData runs these in that order.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;

/**
 * @description 报表模板服务
 */
public class RptTplService extends HRBaseServiceHelper {

    private static final RptTplService INSTANCE = new RptTplService();

    /**
     * 模板版本分录下的各类配置
     */
    private static final List<QueryInitCache> CONF_SERVICES = Arrays.asList(RptTplAreaService.ins(),
            RptTplValidatorService.getInstance(), RptTplVarService.getInstance(), RapidAccessService.ins(), ReverseCheckService.ins(),
            RptAbbreviationService.INSTANCE);

    private RptTplService() {
        super("soehrr_rpttpl");
    }

    public static RptTplService getInstance() {
        return INSTANCE;
    }

    /**
     * 当前编辑的版本分录，没有（或没有模板）则返回null
     */
    public DynamicObject getCurrentEntry(DynamicObject rptTpl) {
        // Returns the first entry flagged isnowedit. If several entries were flagged, the later
        // ones would be ignored.
        return rptTpl == null ? null : rptTpl.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> entry.getBoolean("isnowedit")).findFirst().orElse(null);
    }

    /**
     * 最新的已审核版本（当前编辑版本之外最后一个版本分录），没有（或没有模板）则返回null
     */
    public DynamicObject getNewVersionEntry(DynamicObject rptTpl) {
        // Collection order decides the result. For entries [v1, v2, editing] this returns v2, and
        // an entry placed after the editing one would win.
        DynamicObject newVersion = null;
        for (DynamicObject entry : rptTpl == null ? List.<DynamicObject>of() : rptTpl.getDynamicObjectCollection("entryentity")) {
            if (!entry.getBoolean("isnowedit")) {
                newVersion = entry;
            }
        }
        return newVersion;
    }

    /**
     * 版本分录下的全部配置
     */
    public List<ReportCacheDto> queryConfByEntryIds(List<Long> entryIds) {
        List<ReportCacheDto> confs = new ArrayList<>();
        // An empty id list returns an empty list without querying any service.
        if (!entryIds.isEmpty()) {
            CONF_SERVICES.forEach(service -> confs.addAll(service.queryRptTplConfByEntryIds(entryIds)));
        }
        return confs;
    }

    /**
     * 待删除模板的全部配置，记为待删除
     */
    public List<ReportCacheDto> setCacheDtosDeleteByIds(Object[] pks) {
        List<Long> entryIds = new ArrayList<>();
        // The rows are only marked for deletion here. Nothing is deleted until deleteRptTplDtos
        // commits them.
        for (DynamicObject rptTpl : loadDynamicObjectArray(new QFilter("id", "in", Arrays.asList(pks)).toArray())) {
            rptTpl.getDynamicObjectCollection("entryentity").forEach(entry -> entryIds.add(entry.getLong("id")));
        }
        List<ReportCacheDto> confs = queryConfByEntryIds(entryIds);
        confs.forEach(conf -> conf.setOperate(OperateEnum.DELETE));
        return confs;
    }

    public void deleteRptTplDtos(List<ReportCacheDto> confs) {
        commit(confs);
    }

    public DynamicObject[] queryNowEntryEntityByIds(String selectFields, List<Long> ids) {
        // selectFields is appended directly after the "entryentity." prefix.
        return query("id,number,entryentity.isnowedit,entryentity." + selectFields, new QFilter("id", "in", ids).toArray());
    }

    /**
     * 当前版本记为历史版本，并复制为新的当前编辑版本
     */
    public void newNowEditEntry(DynamicObject rptTpl) {
        DynamicObject current = getCurrentEntry(rptTpl);
        // The new entry is appended at the end of the collection with no id and without being
        // saved. copyNewToEditVersion relies on it directly following the previous current entry.
        DynamicObject newEntry = rptTpl.getDynamicObjectCollection("entryentity").addNew();
        newEntry.set("isnowedit", Boolean.TRUE);
        if (current != null) {
            current.set("isnowedit", Boolean.FALSE);
            newEntry.set("json_tag", current.get("json_tag"));
            newEntry.set("samplejson_tag", current.get("samplejson_tag"));
        }
    }

    /**
     * 保存模板，并把上一版本的配置复制到新的当前编辑版本
     */
    public void copyNewToEditVersion(DynamicObject[] rptTpls) {
        // Saving first gives the new entry its id, which the copied rows need as their repEntryId.
        SaveServiceHelper.save(rptTpls);
        for (DynamicObject rptTpl : rptTpls) {
            DynamicObjectCollection entries = rptTpl.getDynamicObjectCollection("entryentity");
            DynamicObject newEntry = getCurrentEntry(rptTpl);
            int index = entries.indexOf(newEntry);
            // An index of -1 (no editing entry) or 0 (the first entry has no predecessor) leaves
            // nothing to copy.
            if (index < 1) {
                continue;
            }
            List<ReportCacheDto> confs = queryConfByEntryIds(List.of(entries.get(index - 1).getLong("id")));
            for (ReportCacheDto conf : confs) {
                // An id of 0 with the ADD flag makes commit insert fresh rows, so the previous
                // version's rows stay untouched.
                conf.setId(0L);
                conf.setRepEntryId(newEntry.getLong("id"));
                conf.setOperate(OperateEnum.ADD);
            }
            commit(confs);
        }
    }

    /**
     * 保存后：提交各工作表缓存的配置，返回重新标识区域的指令
     */
    public List<SpreadCommand> afterSaveBillCommands(SheetManager sheetManager) {
        // getAll is committed, not only enabled rows, so rows marked for deletion are removed as
        // well. Only the active sheet's areas get style commands.
        sheetManager.getDataTableManagers().forEach(table -> commit(table.getInvoker().getAll()));
        DataTableManager active = sheetManager.getActiveDataTableManager();
        List<AreaSettingDto> areas = active.getInvoker().getAllEnableByEntityId(AreaSettingDto.ENTITY_ID);
        return areas.stream().map(area -> RptTplAreaService.styleCommand(area, true)).collect(Collectors.toList());
    }

    /**
     * 审核后更新关联数据：生成新的当前编辑版本并复制配置；isReload为1时按新版本重新加载表样
     */
    public void updRelationData(SpreadModelParam spreadParam, DynamicObject rptTpl, String isReload) {
        newNowEditEntry(rptTpl);
        copyNewToEditVersion(new DynamicObject[]{rptTpl});
        // Only "1" reloads the sheet. Any other value leaves the current display unchanged.
        if ("1".equals(isReload)) {
            RptTplFormHelper.initEntrySpreadData(spreadParam);
        }
    }

    /**
     * 提交配置：新增、修改的保存（主键不变则覆盖），待删除的删除
     */
    public void commit(List<ReportCacheDto> confs) {
        // DELETE rows are removed by id and rows with a null flag are skipped; all other rows are
        // saved. The saved id is written back so the row then refers to the stored record.
        for (ReportCacheDto conf : confs) {
            if (conf.getOperate() == OperateEnum.DELETE) {
                DeleteServiceHelper.delete(conf.getEntityId(), new QFilter("id", "=", conf.getId()).toArray());
            } else if (conf.getOperate() != null) {
                DynamicObject obj = conf.convertDynamicObject();
                SaveServiceHelper.save(new DynamicObject[]{obj});
                conf.setId(obj.getLong("id"));
            }
        }
    }
}
