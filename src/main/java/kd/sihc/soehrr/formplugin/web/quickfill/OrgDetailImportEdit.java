/*
 * An import plugin that, after validation, writes values the import file does not carry into each
 * row's main entity. The ext params are parsed as a JSON map. "collecttask" and "filltask" must be
 * strings and default to "0" when absent. Every row gets fillbusinessstatus "B". The two ids are
 * written only when they are non-zero, so a missing key leaves whatever value the row already had.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class OrgDetailImportEdit implements HRImportPlugin {

    private static final Log LOG = LogFactory.getLog(OrgDetailImportEdit.class);

    @Override
    public void afterValidate(AfterValidateEventArgs args) {
        // 覆写上传数据方法，把非导入侧的字段值填充回去
        String extParams = args.getExtParams();
        Map map = JSONObject.parseObject(extParams, Map.class);
        // The (String) cast needs these values to be JSON strings, matching the String.valueOf
        // entries setCache builds.
        long collecttask = Long.parseLong((String) map.getOrDefault("collecttask", "0"));
        long filltask = Long.parseLong((String) map.getOrDefault("filltask", "0"));

        LOG.info("afterValidate collecttask : {} filltask  :{}", collecttask, filltask);

        List<ImportBillData> billDatas = args.getBillDatas();
        for (ImportBillData billData : billDatas) {
            JSONObject data = billData.getData();
            JSONObject gzData = data.getJSONObject(billData.getMainEntityId());
            gzData.put("fillbusinessstatus", "B");
            if (collecttask != 0L) {
                gzData.put("collecttask", collecttask);
            }
            if (filltask != 0L) {
                gzData.put("filltask", filltask);
            }
        }

    }

}
