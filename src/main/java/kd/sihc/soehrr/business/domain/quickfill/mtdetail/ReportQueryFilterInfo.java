/*
 * Holds the query-bar conditions of a person query and turns them into JSON text and back, so they
 * can be stored as text and parsed later; the date is carried as epoch milliseconds.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * @description 人员查询的查询栏条件：查询日期、报表方案、行政组织
 */
public class ReportQueryFilterInfo {

    private Date queryDate;
    private Long reportPlanId;
    private Long adminOrgId;

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Long getReportPlanId() {
        return reportPlanId;
    }

    /**
     * Takes a primitive long, so through the setters a plan or org id can be set but never cleared
     * to null; only convertToObj leaves these fields null.
     */
    public void setReportPlanId(long reportPlanId) {
        this.reportPlanId = reportPlanId;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public void setAdminOrgId(long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    /**
     * 转为JSON文本（日期为毫秒数）
     */
    public static String convertToStr(ReportQueryFilterInfo filterInfo) {
        JSONObject json = new JSONObject();
        // A null date stays null instead of becoming a number, and convertToObj maps it back to a
        // null Date.
        json.put("queryDate", filterInfo.queryDate == null ? null : filterInfo.queryDate.getTime());
        json.put("reportPlanId", filterInfo.reportPlanId);
        json.put("adminOrgId", filterInfo.adminOrgId);
        return json.toJSONString();
    }

    public static ReportQueryFilterInfo convertToObj(String text) {
        JSONObject json = JSON.parseObject(text);
        ReportQueryFilterInfo filterInfo = new ReportQueryFilterInfo();
        // getLong gives null for a missing or null key, so a field that was null before conversion
        // comes back null, while an id of 0 comes back as 0.
        Long queryDate = json.getLong("queryDate");
        filterInfo.queryDate = queryDate == null ? null : new Date(queryDate);
        filterInfo.reportPlanId = json.getLong("reportPlanId");
        filterInfo.adminOrgId = json.getLong("adminOrgId");
        return filterInfo;
    }
}
