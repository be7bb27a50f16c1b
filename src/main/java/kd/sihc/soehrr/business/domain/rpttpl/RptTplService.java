package kd.sihc.soehrr.business.domain.rpttpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 报表模板服务
 */
public class RptTplService extends HRBaseServiceHelper {

    private static final RptTplService INSTANCE = new RptTplService();

    private RptTplService() {
        super("soehrr_rpttpl");
    }

    public static RptTplService getInstance() {
        return INSTANCE;
    }

    /**
     * 当前编辑的版本分录，没有则返回null
     */
    public DynamicObject getCurrentEntry(DynamicObject rptTpl) {
        return rptTpl.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> entry.getBoolean("isnowedit")).findFirst().orElse(null);
    }
}
