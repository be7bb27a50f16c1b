/*
 * Queries talent report detail rows of soehrr_gzreport for one id, flattened with one entry
 * collection: training or competition.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 人才报表明细（soehrr_gzreport）查询服务
 */
public class GzReportQueryService {

    private static final String ENTITY_ID = "soehrr_gzreport";

    /**
     * 明细行的培训分录，每个分录一行；无分录时一行且 trainentity.id 为 0
     */
    public DynamicObjectCollection queryTrainEntityById(Long gzReportId) {
        // Selecting entry fields flattens the result, so a row with three training entries returns
        // three rows that repeat name, number and filltask.
        return QueryServiceHelper.query(ENTITY_ID, "name,number,filltask,trainentity.id,trainentity.trainproject,trainentity.trainday,"
                + "trainentity.trainclass,trainentity.trainchannel,trainentity.abroadtrain", new QFilter("id", "=", gzReportId).toArray());
    }

    /**
     * 明细行的竞赛分录，每个分录一行；无分录时一行且 competeentity.id 为 0
     */
    public DynamicObjectCollection queryCompeteEntityById(Long gzReportId) {
        // Same shape, for competition entries.
        return QueryServiceHelper.query(ENTITY_ID, "name,number,filltask,competeentity.id,competeentity.competeproject,"
                + "competeentity.competecategory,competeentity.competeaward", new QFilter("id", "=", gzReportId).toArray());
    }
}
