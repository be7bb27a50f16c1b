/*
 * Checks imported rows before they are saved and writes a row-level error to the import log for
 * each problem found. A row with a personnel number that does not start with the "wbimport#"
 * prefix is looked up as a person, and an error is logged if no person is found. Every other row
 * is checked for duplicates, keyed by name and company, but only for the two entity ids handled.
 * One set of keys is shared by both entity ids for the whole call, so a key seen in an earlier row
 * of either kind marks a later equal key as a duplicate.
 */
package kd.sihc.soehrr.formplugin.web.quickfill.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sihc.soebs.business.domain.appointeditor.AppointExternalService;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 描述：导入校验，检查工号是否存在及姓名与单位是否重复
 */
@Deprecated
public class GzReportValidateHandler extends AbstractValidateHandler {
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Runs in the BEFORE stage of the import validators.
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(final List<ImportBillData> dataList, final ImportLog importLog) {
        /* 表单间判断唯一性 */
        Set<String> values = new HashSet<>(16);
        for (ImportBillData importBillData : dataList) {
            JSONObject data = importBillData.getData();
            JSONObject jsonObject = data.getJSONObject(importBillData.getMainEntityId());
            // Null, empty or the literal text "null" all become "", so a blank cell and a missing
            // cell give the same value.
            String number = nullToEmpty(jsonObject.getString("number"));

            // An empty number, or one with the "wbimport#" prefix, skips the lookup and goes on to
            // the duplicate checks below.
            if (!StringUtils.isEmpty(number) && !number.startsWith("wbimport#")) {
                /* 有工号_表单 person */
                DynamicObject dynamicObject = AppointExternalService.getPersonBaseInfoByNumber(number);
                if (HRObjectUtils.isEmpty(dynamicObject)) {
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                            importBillData.getEndIndex(),
                            String.format(ResManager.loadKDString("工号“%s”在系统中不存在。","GzReportDelete_2",
                                            "sihc-soehrr-formplugin",
                                            new Object[0]),
                                    number));
                }
                // A row with a number is never checked for duplicate name and company.
                continue;
            }

            if ("soehrr_gzreport".equals(importBillData.getMainEntityId())) {
                /* 无工号_表单 main */
                String name = nullToEmpty(jsonObject.getString("name"));
                String companyStr = nullToEmpty(jsonObject.getString("companystr"));
                // For example, name "Li" with an empty company gives the key "Li_@_". Two rows
                // that both leave these fields blank share the key "_@_" and are reported as
                // duplicates.
                String gzReportKey = name + "_@_" + companyStr;
                if (values.contains(gzReportKey)) {
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                            importBillData.getEndIndex(),
                            String.format(ResManager.loadKDString("姓名“%s”，公司“%s”重复，请检查数据。","GzReportDelete_5",
                                            "sihc-soehrr-formplugin",
                                            new Object[0]),
                                    name,companyStr));
                } else {
                    // Only the first occurrence is stored; every later equal key logs an error.
                    values.add(gzReportKey);
                }
                continue;
            }

            if ("soehrr_gzxcpersonxc".equals(importBillData.getMainEntityId())) {
                /* 无工号_表单 entry */
                String personname = nullToEmpty(jsonObject.getString("personname"));
                // For this entity the company part of the key is read from the "name" field.
                String companyStr = nullToEmpty(jsonObject.getString("name"));
                String gzReportXCKey = personname + "_@_" + companyStr;
                if (values.contains(gzReportXCKey)) {
                    importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                            importBillData.getEndIndex(),
                            String.format(ResManager.loadKDString("姓名“%s”，子企业单位“%s”重复，请检查数据。",
                                            "GzReportDelete_4",
                                            "sihc-soehrr-formplugin",
                                            new Object[0]),
                                    personname,companyStr));
                } else {
                    values.add(gzReportXCKey);
                }
            }
        }
    }

    /**
     * 解析导入模板中的无用的数据值：null 转空字符串
     */
    private String nullToEmpty(String params){
        // Only these three cases are normalised; text made of spaces is returned unchanged.
        if(HRStringUtils.isEmpty(params) || "null".equals(params)){
            params = "";
        }
        return params;
    }
}
