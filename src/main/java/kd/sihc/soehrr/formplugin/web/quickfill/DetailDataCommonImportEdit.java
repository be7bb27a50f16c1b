/*
 * Import plugin that carries report context through an import. When the start page loads, the
 * values stored in the distributed cache under "gzreport_" plus the page id become the import's
 * JSON ext params, and the cache entry is then removed. After entities are loaded, only rows whose
 * filltask matches the filltask ext param are kept. Once the import completes, the service update
 * runs for the fill task, report classify and entity id taken from the same ext params.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.sihc.soehrr.business.domain.quickfill.GzReportService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class DetailDataCommonImportEdit implements HRImportPlugin {

    private static final Log LOG = LogFactory.getLog(DetailDataCommonImportEdit.class);

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs afterLoadStartPageEvent) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        Map<String, String> map = cache.getAll("gzreport_" + afterLoadStartPageEvent.getPageId());
        afterLoadStartPageEvent.setExtParams(JSONObject.toJSONString(map));
        // The entry is removed right after it is read, so the cached values are handed to the
        // import only once per page id.
        cache.remove("gzreport_" + afterLoadStartPageEvent.getPageId());
    }

    @Override
    public void afterLoadEntity(AfterLoadEntityEventArgs afterLoadEntityEventArgs) {
        // Without a filltask param the id is 0, so only rows whose filltask is 0 survive the
        // filter.
        long filltaskId = getFilltask(afterLoadEntityEventArgs.getExtParams());
        LOG.info("afterLoadEntity filltask param :{}", filltaskId);
        List<DynamicObject[]> listDys = afterLoadEntityEventArgs.getListDys();
        List<DynamicObject[]> result = Lists.newArrayListWithCapacity(1);
        // keep only rows of the current fill task, one row per array
        for (DynamicObject[] listDy : listDys) {
            List<DynamicObject> collect = Arrays.stream(listDy).filter(dy -> dy.getLong("filltask") == filltaskId).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                // Each matching row is wrapped in its own one-element array. For example, an array
                // of three rows with two matches becomes two single-row arrays, and arrays with no
                // match are dropped.
                collect.stream().map(dynamicObject -> new DynamicObject[]{dynamicObject}).forEach(result::add);
            }
        }
        afterLoadEntityEventArgs.setListDys(result);
    }

    @Override
    public void afterImportComplete(AfterImportCompleteArgs afterImportCompleteArgs) {
        String extParams = afterImportCompleteArgs.getExtParams();
        if (StringUtils.isNotEmpty(extParams)) {
            Map map = JSONObject.parseObject(extParams, Map.class);
            GzReportService service = ServiceFactory.getService(GzReportService.class);
            // Values are cast to String, and missing keys default to "0" or "", so an absent
            // report classify becomes 0.
            Long reportClassifyId = Long.valueOf((String) map.getOrDefault("reportclassify", "0"));
            Long fillTaskId = Long.valueOf((String) map.getOrDefault("filltask", "0"));
            String entityId = (String) map.getOrDefault("entityId", "");
            // If any of the three values is missing, the update is skipped and only a warning is
            // logged.
            if (reportClassifyId == 0 || fillTaskId == 0 || HRStringUtils.isEmpty(entityId)) {
                LOG.warn("cant found correct param ,reportClassifyId:{},fillTaskId:{},entityId:{}", reportClassifyId, fillTaskId, entityId);
                return;
            }
            service.update(fillTaskId, reportClassifyId, entityId);
        }
    }


    /**
     * Reads filltask from the JSON ext params as a string; for example {"filltask":"123"} gives
     * 123, and a missing key gives 0.
     */
    private long getFilltask(String extParams) {
        Map map = JSONObject.parseObject(extParams, Map.class);
        return Long.parseLong((String) map.getOrDefault("filltask", "0"));
    }
}
