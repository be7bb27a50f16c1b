/*
 * Asks the HR permission service which organization dimension values the current user holds for an
 * entity's org field, and returns them as Long ids with the all-organizations flag.
 */
package kd.sihc.soehrr.business.application.report;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;

/**
 * @description 数据采集任务应用服务
 */
public class CollectTaskApplicationService {

    /**
     * 当前用户在实体组织字段维度上可管理的行政组织
     */
    public AuthorizedOrgResult getUserAdminOrgs(String entityNumber, String orgField, String appId) {
        DimValueResult result = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
                "getEntityDimValue", RequestContext.get().getCurrUserId(), appId, entityNumber, "47150e89000000ac", orgField);
        // Each dimension value id goes through Long.valueOf, so the ids must be numeric.
        List<Long> orgIds = result.getDimValueIds().stream().map(Long::valueOf).collect(Collectors.toList());
        return new AuthorizedOrgResult(result.isAll(), orgIds);
    }
}
