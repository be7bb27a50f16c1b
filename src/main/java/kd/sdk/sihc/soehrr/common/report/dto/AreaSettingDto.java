/*
 * Holds one template area: its type and its position text, persisted as the areasetting code and
 * areapoint, plus the owning template's type and number, which stay in memory only because
 * convertDynamicObject never writes them. convert2Selector turns the position into a
 * SpreadSelector for range work.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * @description 报表区域设置（soehrr_rpttplarea）：区域类型与区域位置
 */
public class AreaSettingDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_ID = "soehrr_rpttplarea";

    private AreaSettingEnum areaSetting;
    private String areaPoint;
    private RptTypeEnum rptTplType;
    private String rptTplNumber;

    /**
     * A new area keeps id 0 until one is assigned, e.g. by CacheObjInvoker.add, and report and
     * version ids 0 until set.
     */
    public AreaSettingDto(AreaSettingEnum areaSetting, String areaPoint) {
        setEntityId(ENTITY_ID);
        this.areaSetting = areaSetting;
        this.areaPoint = areaPoint;
    }

    public AreaSettingDto(DynamicObject area) {
        readHead(area);
        // An unknown stored code gives a null areaSetting through AreaSettingEnum.of.
        this.areaSetting = AreaSettingEnum.of(area.getString("areasetting"));
        this.areaPoint = area.getString("areapoint");
    }

    public AreaSettingEnum getAreaSetting() {
        return areaSetting;
    }

    public void setAreaSetting(AreaSettingEnum areaSetting) {
        this.areaSetting = areaSetting;
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public void setAreaPoint(String areaPoint) {
        this.areaPoint = areaPoint;
    }

    /**
     * 所属报表模板的类型（填报任务载入缓存时设置）
     */
    public RptTypeEnum getRptTplType() {
        return rptTplType;
    }

    public void setRptTplType(RptTypeEnum rptTplType) {
        this.rptTplType = rptTplType;
    }

    /**
     * 所属报表模板的编码（填报任务载入缓存时设置）
     */
    public String getRptTplNumber() {
        return rptTplNumber;
    }

    public void setRptTplNumber(String rptTplNumber) {
        this.rptTplNumber = rptTplNumber;
    }

    public SpreadSelector convert2Selector() {
        // Builds a new selector on every call, so changes to the returned selector do not alter
        // areaPoint.
        return new SpreadSelector(areaPoint);
    }

    @Override
    public DynamicObject convertDynamicObject() {
        DynamicObject area = newDynamicObject();
        // areaSetting must be set here, since its code is read from the constant; an area loaded
        // with an unknown code has none.
        area.set("areasetting", areaSetting.getValue());
        area.set("areapoint", areaPoint);
        return area;
    }
}
