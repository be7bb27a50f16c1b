/*
 * Stand-in for the sibling roster app's message template form helpers: the variable labels and the
 * slide-in preview are client parts, recorded in the run's log; the preview shows what the
 * application cache "cache_soebs_msgtemplate" holds.
 */
package kd.sihc.soebs.business.formservice;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;

public class MsgTemplateFormService {

    private static final String[] PREVIEW_KEYS = {"emailtemplate", "smstemplate", "systemplate", "msgtemplate", "pagenumber"};

    public static void setSlidePreviewForm(IFormView view) {
        FormView.client(view, "slidepreview", "ready");
    }

    public static void showSlidePreviewForm(IFormView view) {
        IAppCache cache = AppCache.get("cache_soebs_msgtemplate");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soebs_msgpreview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Arrays.stream(PREVIEW_KEYS).forEach(key -> parameter.setCustomParam(key, String.valueOf(cache.get(key, Object.class))));
        view.showForm(parameter);
    }

    public static void clearMsgTempVariablesLabelData(IFormView view) {
        FormView.client(view, "variablelabels", "clear");
    }

    public static void updateMsgTempVariablesLabel(IFormView view, DynamicObject useScene) {
        Object sceneId = useScene == null ? null : useScene.getPkValue();
        String names = Arrays.stream(BusinessDataServiceHelper.load("soebs_tempvariable", "name", new QFilter("usescene", "=", sceneId).toArray()))
                .map(variable -> variable.getString("name")).collect(Collectors.joining(","));
        FormView.client(view, "variablelabels", "show " + names);
    }
}
