/*
 * Base for detail report spreadsheet forms: installs DetailRptSpreadAction and requires subclasses
 * to provide the row limit check it calls by reflection and a handler for returned file data.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import java.util.List;

import kd.bos.form.spread.event.ISpreadAction;
import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

public abstract class DetailRptSpreadBasePlugin extends SihcSpreadBasePlugin {
    @Override
    protected ISpreadAction getSpreadActionService() {
        return new DetailRptSpreadAction(this);
    }

    public abstract void returnFileData(List<DetailFileData> fileData);
    public abstract boolean isMoreThanMaxRowNum(int sheetIndex);
}
