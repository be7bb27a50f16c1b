/*
 * An import plugin for person detail rows that handles rows without a person number.
 * beforeValidate gives a blank number a placeholder of "wbimport#" plus the fill task id, so the
 * row has a number while it is validated. afterValidate then undoes that and sets each row's
 * source. For example, with filltask 42 a blank number becomes "wbimport#42"; afterValidate then
 * resets it to "" and sets persource "1". A real number gives persource "0" and a lookup of the
 * employee by that number. Every row also gets fillbusinessstatus "B", and the non-zero
 * collecttask and filltask ids from the ext params.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.sihc.soebs.business.domain.appointeditor.AppointExternalService;

import org.apache.commons.lang3.StringUtils;

public class PersonDetailImportEdit implements HRImportPlugin {

    private static final Log LOG = LogFactory.getLog(PersonDetailImportEdit.class);

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        String extParams = args.getExtParams();

        long filltask = getFilltask(extParams);

        args.getBillDatas().forEach(data -> {
            JSONObject obj = data.getData();
            String number = obj.getJSONObject(data.getMainEntityId()).getString("number");
            // Only blank numbers, meaning null, empty or whitespace, are replaced. When the ext
            // params have no filltask, the placeholder is "wbimport#0".
            if (StringUtils.isBlank(number)) {
                obj.getJSONObject(data.getMainEntityId()).put("number", "wbimport#" + filltask);
            }
        });
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    @Override
    public void afterValidate(AfterValidateEventArgs args) {
        // 覆写上传数据方法，把非导入侧的字段值填充回去
        String extParams = args.getExtParams();
        Map map = JSONObject.parseObject(extParams, Map.class);
        long collecttask = Long.parseLong((String) map.getOrDefault("collecttask", "0"));
        long filltask = Long.parseLong((String) map.getOrDefault("filltask", "0"));

        LOG.info("afterValidate collecttask : {} filltask  :{}", collecttask, filltask);

        List<ImportBillData> billDatas = args.getBillDatas();
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();
            JSONObject gzData = data.getJSONObject(billData.getMainEntityId());
            String number = gzData.getString("number");
            // Both an empty number and any number starting with the placeholder prefix count as
            // "no person". That includes a file value that happens to start with "wbimport#".
            if (StringUtils.isEmpty(number) || number.startsWith("wbimport#")) {
                gzData.put("number", "");
                gzData.put("persource", "1");
            } else {
                gzData.put("persource", "0");
                // 按工号查询人员
                DynamicObject person = AppointExternalService.getPersonBaseInfoByNumber(number);
                // When no person matches, the row keeps persource "0" without an employee id, and
                // the only record is the log line.
                if (!HRObjectUtils.isEmpty(person)) {
                    gzData.put("employee", person.getLong("id"));
                } else {
                    LOG.info("afterValidate number:{} not found employee", number);
                }
            }
            gzData.put("fillbusinessstatus", "B");
            if (collecttask != 0L) {
                gzData.put("collecttask", collecttask);
            }
            if (filltask != 0L) {
                gzData.put("filltask", filltask);
            }
        }

    }

    /**
     * Reads "filltask" the same way afterValidate does: a missing key gives 0, and a non-numeric
     * string makes Long.parseLong throw.
     */
    private long getFilltask(String extParams) {
        Map map = JSONObject.parseObject(extParams, Map.class);
        return Long.parseLong((String) map.getOrDefault("filltask", "0"));
    }

}
