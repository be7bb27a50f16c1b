/*
 * Runs the save checks for the quick-access setup page and returns true when the save must be
 * blocked, after showing a tip. A statistics report checks its column entries twice, in order.
 * First, at least one column must hold a non-empty filter rule. Second, every sum-type column must
 * have a sum field. A detail report needs at least one detail row with a value field. Each check
 * stops at its first failure, so the user sees only one tip at a time.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.common.constants.RapidaccessConstants;

/**
 * 设置快速方案页面校验
 */
public interface SetQuickAccessFormCheckPlugin extends RapidaccessConstants {





    /**
     * Returns true to block the save, false to allow it; a type that is neither STATISTICS nor
     * DETAIL always returns false. The entities are read with getDataEntity(true), so every entry
     * row is loaded before it is checked.
     */
    default boolean saveCheck(String rptType, IFormView view){

        if(RptTypeEnum.STATISTICS.getType().equals(rptType)){
            DynamicObjectCollection colEntryEntity = view.getModel().getDataEntity(true).getDynamicObjectCollection("colentryentity");
            // The rule check runs first; if it fails, the sum check is skipped and only one tip
            // shows.
            if(leastOneCheck(colEntryEntity, view)){
                return true;
            }
            if(sumFieldMustInput(colEntryEntity, view)){
                return true;
            }
        }
        if(RptTypeEnum.DETAIL.getType().equals(rptType)){
            DynamicObjectCollection detailColEntryEntity = view.getModel().getDataEntity(true).getDynamicObjectCollection("detailcolentryentity");
            // Only one detail row with a non-empty detailfield is needed to pass; an empty
            // collection fails and shows the tip.
            boolean isDetailFieldHasValue = false;
            for (DynamicObject detailCol : detailColEntryEntity) {
                String detailField = detailCol.getString("detailfield");
                if (HRStringUtils.isNotEmpty(detailField)) {
                    isDetailFieldHasValue = true;
                    break;
                }
            }
            if (!isDetailFieldHasValue) {
                view.showTipNotification(ResManager.loadKDString("请按要求设置“取值字段”。", "SetQuickAccessFormCheckPlugin_3", "sihc-soehrr-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }


    /**
     * Collects every failing column rather than stopping at the first one, so a single tip lists
     * them all. For example, sum columns 2 and 5 with no colv give one message naming both, joined
     * by "、".
     */
    static boolean sumFieldMustInput(DynamicObjectCollection colEntryEntity, IFormView view){
        List<String> colNameList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject colEntry : colEntryEntity) {
            // 计算方式为求和时校验
            if(HRStringUtils.equals(colEntry.getString("caltype"), "1")){
                if(Objects.isNull(colEntry.getDynamicObject("colv"))){
                    // The column number from col is passed through ExcelUtils.int2pos before it is
                    // put into the label.
                    String colName = String.format(ResManager.loadKDString("“%s列”", "SetQuickAccessFormCheckPlugin_1", "sihc-soebs-formplugin", new Object[0]), ExcelUtils.int2pos(colEntry.getInt("col")));
                    colNameList.add(colName);
                }
            }

        }
        if(CollectionUtils.isNotEmpty(colNameList)){
            String colNames = colNameList.stream().collect(Collectors.joining("、"));
            String sumTip = String.format(ResManager.loadKDString("列号%s未设置“求和字段”，请按规则填写“求和字段”。", "SetQuickAccessFormCheckPlugin_2", "sihc-soebs-formplugin", new Object[0]), colNames);
            view.showTipNotification(sumTip);
            return true;
        }
        return false;
    }


    /**
     * Passes when any column's colcondition_tag parses to a FilterCondition with at least one
     * filter row; rows with an empty tag are skipped, and an empty collection fails.
     */
    static boolean leastOneCheck(DynamicObjectCollection colEntryEntity, IFormView view){
        boolean isLeastOne = false;
        for (DynamicObject colEntry : colEntryEntity) {
            String colCondition = colEntry.getString("colcondition_tag");
            if(!HRStringUtils.isNotEmpty(colCondition)){
                continue;
            }
            // The tag holds a FilterCondition serialized as JSON; a tag that holds no filter rows
            // does not count toward the rule.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(colCondition, FilterCondition.class);
            if(CollectionUtils.isNotEmpty(filterCondition.getFilterRow())){
                isLeastOne = true;
                break;
            }
        }
        if(!isLeastOne){
            view.showTipNotification(ResManager.loadKDString("请按要求设置“列规则数据”。", "SetQuickAccessFormCheckPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

}
