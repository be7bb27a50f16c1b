package kd.sihc.soehrr.business.domain.quickfill;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 快速填报规则服务
 */
public class RapidAccessService extends HRBaseServiceHelper {

    private static final RapidAccessService INSTANCE = new RapidAccessService();

    private RapidAccessService() {
        super("soehrr_rapidaccess");
    }

    public static RapidAccessService ins() {
        return INSTANCE;
    }
}
