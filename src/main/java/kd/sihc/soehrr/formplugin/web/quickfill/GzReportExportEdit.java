/*
 * An export plugin that names the downloaded file after the fill task's execution unit.
 * beforeShowConfirmMessage takes the name cached by the list page and passes it on as ext params.
 * afterInitContext builds the file name from it: name, then the localized "_明细数据信息_" suffix, then
 * a 14-digit yyyyMMddHHmmss timestamp.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.expt.common.plugin.AfterInitContextArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

public class GzReportExportEdit implements HRExportPlugin {
    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {

        DistributeSessionlessCache cache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String exeunit = cache.get("gzreport_exeunit" + args.getPageId());
        args.setExtParams(exeunit);
        // The entry is removed after one read, so each export needs the list page to cache it
        // again first.
        cache.remove("gzreport_exeunit" + args.getPageId());
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        String fileName =
                args.getExtParams() + ResManager.loadKDString("_明细数据信息_", "GzReportExport_0",
                        "sihc-soehrr-formplugin", new Object[0]) + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        args.setFileName(fileName);
    }

}
