/*
 * Reads and writes the quick fill rule in the current sheet's cached configuration, and keeps the
 * sheet's reverse check rule consistent when the rule's data strategy changes.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;

/**
 * @description 快速填报规则表单工具
 */
public class AutoGetNumFormHelper {

    /**
     * 工作表缓存中的快速填报规则，没有时为null
     */
    public static RapidAccessDto getRapidAccessByCache(CacheObjInvoker invoker) {
        List<RapidAccessDto> rapidAccesses = invoker.getAllEnableByEntityId(RapidAccessDto.ENTITY_ID);
        // When several enabled rules exist, the first one returned is used.
        return rapidAccesses.isEmpty() ? null : rapidAccesses.get(0);
    }

    /**
     * 快速填报规则设置界面返回的规则（data）写入当前工作表缓存；修改了取数策略（cache_UpdateDatastrategy为1）时关闭反查，
     * 反查改用新的取数策略并清空原策略的反查显示字段
     */
    public static void setRapidAccess(Map<String, Object> returnData, SpreadModelParam spreadParam) {
        RapidAccessDto rapidAccess = new RapidAccessDto((DynamicObject) returnData.get("data"));
        // Replaces the sheet's cached rule with the one returned by the settings form.
        RepCacheService.ins().replaceConf(spreadParam, rapidAccess);
        ReverseCheckDto reverseCheck = ReverseCheckService.ins().getReverseCheckByCache(spreadParam.getSheetManager().getInvoker());
        // Runs only when the strategy changed and the sheet has a reverse check; otherwise the
        // reverse check is left as it is.
        if ("1".equals(returnData.get("cache_UpdateDatastrategy")) && reverseCheck != null) {
            reverseCheck.setEnable(false);
            reverseCheck.setDatastrategy(rapidAccess.getDatastrategy());
            reverseCheck.getFieldMappings().clear();
            // Updates the invoker's reverse check, then refreshes the view's sheet cache so the
            // page holds the changed rule.
            spreadParam.getSheetManager().getInvoker().update(reverseCheck);
            spreadParam.getSheetManager().setSheetCache(spreadParam.getView());
        }
    }
}
