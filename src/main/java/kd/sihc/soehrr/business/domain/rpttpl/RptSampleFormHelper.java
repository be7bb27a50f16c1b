/*
 * Helpers for the report sample form: number validation, the area legend, step tabs and sheet
 * locking. Two tabs form the steps, firstpage for designing the sample and secondpage for area
 * setting. changeTab moves between them, locking the sample sheet going forward and unlocking it
 * going back. arriveActiveTab records the current tab in the page cache so lockOrUnLockPage can
 * return to it after unlocking.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * @description 报表样表表单工具
 */
public class RptSampleFormHelper {

    /**
     * 编码用于生成工作表名称和跨表计算，不可包含中文及特殊字符 +-*\:?/[]<>=!
     */
    private static final Pattern INVALID_NUMBER = Pattern.compile("[\\u4e00-\\u9fa5+\\-*\\\\:?/\\[\\]<>=!]");

    private static final String SPREAD_KEY = "spreadap";
    private static final String TAB_KEY = "tabap";
    private static final String FIRST_PAGE = "firstpage";
    private static final String SECOND_PAGE = "secondpage";

    /**
     * 校验编码，不合法时提示并返回true
     */
    public static boolean validateNumber(String number, IFormView view) {
        // find matches one bad character anywhere, so "A-1" is rejected while "AB12" passes; a
        // null number counts as valid, and true means invalid.
        if (number == null || !INVALID_NUMBER.matcher(number).find()) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("编码字段用于生成工作表名称和跨表计算，不可包含中文及以下特殊字符：+-*\\:?/[]<>=!，请重新录入。",
                "RptSampleFormHelper_0", "sihc-soehrr-business"));
        return true;
    }

    /**
     * 图例：各区域的名称及底色；报表分类系统取数时含快速填报规则
     */
    public static void loadLegend(IFormView view, DynamicObject rptClassify) {
        // Each area entry is its name, a space and its back color; entries are joined with a
        // full-width semicolon.
        List<String> items = Arrays.stream(AreaSettingEnum.values())
                .map(area -> area.getName() + " " + area.getBackColor()).collect(Collectors.toList());
        if (rptClassify != null && rptClassify.getBoolean("issysgetdata")) {
            items.add(ResManager.loadKDString("快速填报规则", "RptSampleFormHelper_1", "sihc-soehrr-business"));
        }
        String legend = String.join("；", items);
        // The text is kept in the page cache under legend as well as shown in legendap.
        view.getPageCache().put("legend", legend);
        view.<Label>getControl("legendap").setText(legend);
    }

    /**
     * 填报任务的图例：各区域的名称及底色
     */
    public static void loadLegend4FillTask(IFormView view) {
        // Passing null leaves out the quick-fill rule entry.
        loadLegend(view, null);
    }

    /**
     * 切换到指定步骤页签，并显示该步骤的按钮
     */
    public static void arriveActiveTab(String tabKey, SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        view.<Tab>getControl(TAB_KEY).activeTab(tabKey);
        // The tab key is cached so lockOrUnLockPage can restore the same tab later.
        view.getPageCache().put("cache_tab_name", tabKey);
        boolean first = FIRST_PAGE.equals(tabKey);
        // The first page shows only next; any other tab shows previous and modify and hides next.
        view.setVisible(first, "nextstep");
        view.setVisible(!first, "prevstep", "rpt_modify");
    }

    /**
     * 按报表类型显示汇总方式
     */
    public static void showCollectType(IFormView view, String rptType) {
        boolean detail = RptTypeEnum.DETAIL.getType().equals(rptType);
        // Detail reports show collecttypedet and hide collecttype; other types do the reverse.
        view.setVisible(!detail, "collecttype");
        view.setVisible(detail, "collecttypedet");
    }

    /**
     * 解锁表样，可修改样表
     */
    public static void unLockSampleByRpt(IFormView view) {
        view.getModel().setValue("islocksample", Boolean.FALSE);
        // Uses the view's client proxy and the fixed spreadap key rather than a SpreadModelParam,
        // with the si list holding only 0.
        SpreadClientInvoker.invokeUnLockSheetMethod(view.getService(IClientViewProxy.class), SPREAD_KEY,
                Collections.singletonMap("si", Collections.singletonList(0)));
        view.setVisible(true, "nextstep");
    }

    /**
     * 锁定（提交后）或解锁页面
     */
    public static void lockOrUnLockPage(SpreadModelParam spreadParam, boolean lock, String opKey) {
        IFormView view = spreadParam.getView();
        if (lock) {
            SpreadClientInvoker.invokeLockSheetMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(),
                    Collections.singletonMap("si", Collections.singletonList(0)));
            view.setVisible(false, "nextstep", "prevstep", "rpt_modify");
        } else {
            // The sheet is unlocked only when the sample is not locked, so a sample locked by
            // changeTab stays locked after the page is unlocked.
            if (!view.getModel().getDataEntity().getBoolean("islocksample")) {
                SpreadClientInvoker.invokeUnLockSheetMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(),
                        Collections.singletonMap("si", Collections.singletonList(0)));
            }
            // Restores the tab from cache_tab_name, which needs an earlier arriveActiveTab on this
            // page; this also shows again the buttons hidden during locking.
            arriveActiveTab(view.getPageCache().get("cache_tab_name"), spreadParam);
        }
        // Header fields are editable exactly when the page is unlocked.
        view.setEnable(!lock, "number", "name", "reportclassify", "rpttype", "collecttype", "collecttypedet");
    }

    /**
     * 上一步回到样表设计；下一步取回样表（样表锁定）进入区域设置
     */
    public static void changeTab(String opKey, SpreadModelParam spreadParam, OperateOption option) {
        IFormView view = spreadParam.getView();
        // Any opKey other than prevstep is treated as next.
        if ("prevstep".equals(opKey)) {
            unLockSampleByRpt(view);
            arriveActiveTab(FIRST_PAGE, spreadParam);
        } else {
            // Asks the client for the spread JSON with the RECEIVE_SAMPLE callback, then marks and
            // locks the sample before showing the area setting tab.
            new GetSpreadJsonCommand(CallBackEnum.RECEIVE_SAMPLE.getM()).invokeMethod(spreadParam);
            view.getModel().setValue("islocksample", Boolean.TRUE);
            SpreadClientInvoker.invokeLockSheetMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(),
                    Collections.singletonMap("si", Collections.singletonList(0)));
            arriveActiveTab(SECOND_PAGE, spreadParam);
        }
    }
}
