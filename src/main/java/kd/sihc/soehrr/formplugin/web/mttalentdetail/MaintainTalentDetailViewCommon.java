/*
 * Static helpers that build the show parameters for the detail-maintenance forms and read their
 * custom params back. The readers come in pairs, taking either a view or a show parameter, and the
 * view form delegates to the other. The id readers parse from whatever type was stored, while the
 * entity-name readers cast to String.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sihc.soehrr.business.domain.quickfill.RapidAccessService;

/**
 * @description：维护明细数据列表界面公共方法
 */

public class MaintainTalentDetailViewCommon {

    /**
     * Repository on soehrr_filltask, used only to read the task name for the caption.
     */
    private static final HRBaseServiceHelper REPOSITORY_FILLTASK = HRBaseServiceHelper.create("soehrr_filltask");


    /**
     * Collects the distinct data strategies of the fill task's cached report templates. Exactly
     * one strategy opens soehrr_mttalentdetail with datastrategyid. Zero or several open
     * soehrr_mttalentmultipe with the whole list. For example, strategies [7, 7, 9] reduce to [7,
     * 9] and go to the multiple form. Both forms open in a new main tab and carry filltaskid and
     * reportclassifyid.
     */
    public static FormShowParameter showMaintainTalentDetailForm(Long reportClassifyId, Long fillTaskId) {
        List<RapidAccessDto> rapidAccessDtos = RapidAccessService.ins().getRptTplCacheByFillTask(fillTaskId);
        List<Long> dataStrategyList = rapidAccessDtos.stream().map(RapidAccessDto::getDatastrategy).distinct().collect(Collectors.toList());
        FormShowParameter showParameter;
        if (dataStrategyList.size() == 1) {
            showParameter = new FormShowParameter();
            showParameter.setFormId("soehrr_mttalentdetail");
            showParameter.setCustomParam("datastrategyid", dataStrategyList.get(0));
        } else {
            showParameter = new FormShowParameter();
            showParameter.setFormId("soehrr_mttalentmultipe");
            showParameter.setCustomParam("datastrategyids", dataStrategyList);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("filltaskid", fillTaskId);
        showParameter.setCustomParam("reportclassifyid", reportClassifyId);
        return showParameter;
    }



    /**
     * 通过视图对象 获取任务ID
     *
     * @param formView
     * @return filltaskid
     */
    public static Long getFillTaskId(IFormView formView) {
        return getFillTaskId(formView.getFormShowParameter());
    }

    public static Long getReportClassifyId(IFormView formView) {
        return getReportClassifyId(formView.getFormShowParameter());
    }

    public static String getPersonBizObj(IFormView formView) {
        return getPersonBizObj(formView.getFormShowParameter());
    }

    public static String getPersonQueryObj(IFormView formView) {
        return getPersonQueryObj(formView.getFormShowParameter());
    }

    /**
     * Parsing through String.valueOf accepts a Long, an Integer or a numeric string; for example,
     * Integer 42 becomes "42" and then 42L. A missing value throws NullPointerException, and
     * non-numeric text throws NumberFormatException.
     */
    public static Long getFillTaskId(FormShowParameter showParameter) {
        Object fillTaskId = showParameter.getCustomParam("filltaskid");
        Objects.requireNonNull(fillTaskId);
        return Long.parseLong(String.valueOf(fillTaskId));
    }

    public static Long getReportClassifyId(FormShowParameter showParameter) {
        Object reportClassifyId = showParameter.getCustomParam("reportclassifyid");
        Objects.requireNonNull(reportClassifyId);
        return Long.parseLong(String.valueOf(reportClassifyId));
    }

    public static Long getDataStrategyId(FormShowParameter showParameter) {
        Object dataStrategyId = showParameter.getCustomParam("datastrategyid");
        Objects.requireNonNull(dataStrategyId);
        return Long.parseLong(String.valueOf(dataStrategyId));
    }

    /**
     * A plain cast that returns null when the param is absent. The value is only present after the
     * plugin's afterCreateNewData has stored it.
     */
    public static String getPersonBizObj(FormShowParameter showParameter) {
        Object personBizObj = showParameter.getCustomParam("personbizobj");
        return (String) personBizObj;
    }

    public static String getPersonQueryObj(FormShowParameter showParameter) {
        Object personQueryObj = showParameter.getCustomParam("personqueryobj");
        return (String) personQueryObj;
    }

    /**
     * 报告展示
     *
     * @param formId String
     * @return ListShowParameter
     */
    public static ListShowParameter showGzReportForm(Long reportClassifyId, Long fillTaskId, String formId) {
        // formId is the entity named by personbizobj. The list is embedded in the "flex_makeup"
        // container and carries the fill task and classify ids.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(formId, true, 0, false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flex_makeup");
        showParameter.setCustomParam("filltaskid", fillTaskId);
        showParameter.setCustomParam("reportclassifyid", reportClassifyId);

        return showParameter;
    }

    public static void setCaptionName(FormShowParameter showParameter, Long fillTaskId) {
        // Loads only the name field and throws if the fill task does not exist. The caption is the
        // fixed text and that name joined by "-".
        DynamicObject fillTaskDO = REPOSITORY_FILLTASK.queryOriginalOne("name", fillTaskId);
        Objects.requireNonNull(fillTaskDO);
        showParameter.setCaption(String.join("-", ResManager.loadKDString("维护明细数据", "MaintainTalentDetailPlugin_0", "sihc-soehrr-formplugin", new Object[0]),
                fillTaskDO.getString("name")));
    }

    public static Long getDataStrategyId(IFormView formView) {
        return getDataStrategyId(formView.getFormShowParameter());
    }
}
