/*
 * Approval form for fill tasks, built on the spreadsheet base plugin. Before binding, the approval
 * record and flow chart are hidden for bill status "A" or "F" and shown otherwise. After binding,
 * a "businessKey" parameter hides the approval record and locks every ordered sheet. Spreadsheet
 * callbacks are ignored.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

/**
 * @description 数据填报任务审批表单插件
 */
public class FillTaskApprovalPlugin extends SihcSpreadBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The status value is converted with toString, so a null billstatus would fail here.
        if (HRStringUtils.equals("A", getModel().getValue("billstatus").toString())
                || HRStringUtils.equals("F", getModel().getValue("billstatus").toString())) {
            // 隐藏审批记录和查看流程图
            this.getView().setVisible(Boolean.FALSE,  new String[]{"apprrecordflex","viewflowchart"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"apprrecordflex","viewflowchart"});
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String bizKey = (String) this.getView().getFormShowParameter().getCustomParam("businessKey");
        // The hiding and sheet locking happen only when the form is opened with a "businessKey"
        // parameter.
        if (null != bizKey) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"apprrecordflex"});
            List<String> orderSheetNames = FillTaskHelper.getOrderSheetNamesByIdAndExeunitId((Long) getModel().getValue("solution"),((DynamicObject)getModel().getValue("exeunit")).getLong("id"));
            // Builds the indexes 0 to n−1 for the ordered sheets; three sheets give [0, 1, 2].
            List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed().collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
            // The indexes are placed in a single-entry map under key "si", which is the argument
            // passed to invokeLockSheetMethod.
            Map<String, List<Integer>> lockSheetMap = Collections.singletonMap( "si", indexNums);
            SpreadClientInvoker.invokeLockSheetMethod(getCliViProxy(), getSpreadKey(), lockSheetMap);
        }
    }

    /**
     * Empty on purpose in effect: spreadsheet callbacks trigger no action on this form.
     */
    @Override
    public void spreadCallBack(SpreadCBackParam param) {
    }
}
