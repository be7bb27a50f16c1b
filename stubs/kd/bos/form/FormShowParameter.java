/*
 * Stand-in for the platform's FormShowParameter: the form to show, its custom params, caption,
 * page id, open style, close callback and the plugins a caller adds to those of the form.
 */
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private String caption;
    private String appId;
    private String checkRightAppId;
    private String parentFormId;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private boolean hasRight;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private final List<String> custPlugins = new ArrayList<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return appId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId != null ? checkRightAppId : appId;
    }

    /**
     * This stub always returns ADDNEW and has no setter, while the platform's FormShowParameter
     * returns whatever status was set through its setStatus.
     */
    public OperationStatus getStatus() {
        return OperationStatus.ADDNEW;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** Adds a plugin (class name) that the shown form runs after those its metadata registers. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    @Override
    public String toString() {
        return formId + " " + openStyle + (caption == null ? "" : " \"" + caption + "\"") + " params=" + customParams
                + (closeCallBack == null ? "" : " callback=" + closeCallBack.getActionId());
    }
}
