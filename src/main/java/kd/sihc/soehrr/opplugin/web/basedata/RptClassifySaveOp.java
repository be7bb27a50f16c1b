/*
 * Inside the save or submit transaction, reads comma-separated quick-fill rule ids from the
 * pengdingIds option. For those rules it turns off isstartcheck on matching reverse checks, sets
 * the status of their templates to A, and finally deletes the rules. The rules are read before any
 * change because their fields drive the other two steps, and an empty option skips everything.
 */
package kd.sihc.soehrr.opplugin.web.basedata;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/**
 * @description 报表分类保存/提交：删除被移除系统取数策略的快速填报规则（pengdingIds），关闭对应反查，模板数据状态改为暂存
 */
public class RptClassifySaveOp extends AbstractOperationServicePlugIn {

    private static final HRBaseServiceHelper REVERSE_CHECK_HELPER = new HRBaseServiceHelper("soehrr_reversecheck");

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String pengdingIds = getOption().getVariableValue("pengdingIds", "");
        if (HRStringUtils.isEmpty(pengdingIds)) {
            return;
        }
        // Each part must be a plain number: input such as 12,,34, or an id with spaces, throws
        // NumberFormatException and stops the operation.
        List<Long> rapidIds = Arrays.stream(pengdingIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
        DynamicObject[] rapids = RapidAccessService.ins().query("datastrategy,reportconfid,repentryid",
                new QFilter("id", "in", rapidIds).toArray());
        // A reverse check is closed only when it matches both the rule's repentryid and its data
        // strategy, so checks of the same entry under other strategies stay on.
        for (DynamicObject rapid : rapids) {
            // 关闭反查
            DynamicObject[] reverseChecks = REVERSE_CHECK_HELPER.query("isstartcheck",
                    new QFilter("repentryid", "=", rapid.getLong("repentryid")).and("datastrategy", "=", rapid.getLong("datastrategy.id")).toArray());
            for (DynamicObject reverseCheck : reverseChecks) {
                reverseCheck.set("isstartcheck", Boolean.FALSE);
            }
            // Runs once per rule, even when the query found nothing.
            REVERSE_CHECK_HELPER.update(reverseChecks);
        }
        // 模板数据状态更新为暂存
        List<Long> rptTplIds = Arrays.stream(rapids).map(rapid -> rapid.getLong("reportconfid.id")).distinct().collect(Collectors.toList());
        // Template ids are deduplicated, so a template shared by several rules is read and updated
        // once.
        DynamicObject[] rptTpls = RptTplService.getInstance().query("status", new QFilter("id", "in", rptTplIds).toArray());
        for (DynamicObject rptTpl : rptTpls) {
            rptTpl.set("status", "A");
        }
        // The rules are deleted only after this update, because their reportconfid, repentryid and
        // data strategy were needed by both earlier steps.
        RptTplService.getInstance().update(rptTpls);
        // 删除快速填报规则
        RapidAccessService.ins().deleteByFilter(new QFilter("id", "in", rapidIds).toArray());
    }
}
