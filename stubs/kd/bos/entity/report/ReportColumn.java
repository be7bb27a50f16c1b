/* Stand-in for the platform's report column: the field it shows, caption, type and display settings, as its client gets them. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;
    private LocaleString caption;
    private String fieldType;
    private String entityId;
    private boolean freeze;
    private boolean hide;
    private boolean picture;
    private int scale = -1;
    private int checkBoxReportShowStyle;
    private ColumnStyle style;
    private Object fieldProperty;

    public static ReportColumn createBaseDataColumn(String fieldKey, String entity) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setEntityId(entity);
        return column;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setPicture(boolean picture) {
        this.picture = picture;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public void setFieldProperty(Object fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    @Override
    public String toString() {
        return fieldKey + " \"" + caption + "\" " + fieldType + (entityId == null ? "" : " of " + entityId) + (freeze ? " frozen" : "")
                + (hide ? " hidden" : "") + (picture ? " picture" : "") + (scale >= 0 ? " scale " + scale : "")
                + (checkBoxReportShowStyle > 0 ? " checkbox style " + checkBoxReportShowStyle : "") + (style == null ? "" : " " + style)
                + (fieldProperty == null ? "" : " " + fieldProperty.getClass().getSimpleName());
    }
}
