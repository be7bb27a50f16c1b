/*
 * Holds one pending field change awaiting confirmation and moves it through the page cache.
 * cacheByView stores the object serialized by GzipTools under a fixed key, getByPage reads it back
 * or returns null, and remove clears it. Because the key is fixed, a page holds at most one
 * pending change, and caching a new one replaces the old.
 */
package kd.sihc.soehrr.common.entity;

import java.io.Serializable;

import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * @description 待确认的字段修改：确认前缓存于页面，取消时据此恢复旧值，并区分恢复引起的值变化
 */
public class PropChangeEnsure implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String CACHE_KEY = "cache_prop_change_ensure";

    /**
     * Typed as Object so a previous value of any field type can be kept for restoring.
     */
    private final Object oldValue;
    private final String newValue;
    private final String fieldName;
    private final boolean confirmed;

    public PropChangeEnsure(Object oldValue, String newValue, String fieldName, boolean confirmed) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.fieldName = fieldName;
        this.confirmed = confirmed;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void cacheByView(IFormView view) {
        view.getPageCache().put(CACHE_KEY, GzipTools.toByteSerialized(this));
    }

    public void remove(IFormView view) {
        view.getPageCache().remove(CACHE_KEY);
    }

    /**
     * 页面缓存的待确认修改，没有时为null
     */
    public static PropChangeEnsure getByPage(IFormView view) {
        String cache = view.getPageCache().get(CACHE_KEY);
        // The cast assumes the cached string was written by cacheByView.
        return cache == null ? null : (PropChangeEnsure) GzipTools.deSerializedBytes(cache);
    }
}
