/*
 * After the form binds its data, locks every sheet of the spread control so the fill task can only
 * be viewed. The sheet names come from FillTaskHelper, looked up by the form's solution and
 * exeunit values, and only their count is used to build the indexes sent to the client.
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
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

/**
 * <p>
 * 填报任务查看插件，绑定数据后锁定全部表页 <br>
 * 参数 solution为套账，exeunit为执行单元
 * <p>
 */
public class FillTaskViewPlugin extends SihcSpreadBasePlugin {


    @Override
    public void spreadCallBack(SpreadCBackParam param) {

    }
    @Override
    public void afterBindData(EventObject eventObject){
        super.afterBindData(eventObject);
        // Both model values must be set: solution is cast to Long, and exeunit must be a
        // DynamicObject whose id is read.
        List<String> orderSheetNames = FillTaskHelper.getOrderSheetNamesByIdAndExeunitId((Long)this.getModel().getValue("solution"),((DynamicObject)this.getModel().getValue("exeunit")).getLong("id"));
        // Builds the indexes 0 to size-1, one per sheet, so three names give [0, 1, 2] and no
        // sheets give an empty list.
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed().collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
        SpreadClientInvoker.invokeLockSheetMethod(getCliViProxy(),getSpreadKey(),lockSheetMap);
    }

}
