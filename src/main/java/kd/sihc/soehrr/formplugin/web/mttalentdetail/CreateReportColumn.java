/*
 * Builds report grid column definitions from a form field's metadata and a display-config record.
 * createColumnByType picks a column type from the field's class and returns null for any field
 * class it does not handle. Every typed builder first calls setReportColumnValue, which applies
 * the shared key, caption, freeze and alignment settings, and then adds the settings for its own
 * type.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.constants.report.enums.AlignTypeEnum;

/**
 * @Description 根据map生成reportcolumn
 * 创建列类型
 */
public class CreateReportColumn {

    public static ReportColumn createColumnByType(EntityItem<?> item, String mapKey, DynamicObject mapValue) {
        // A null item also yields null, so callers need a fallback such as createTextColumn.
        if (item == null) {
            return null;
        }
        ReportColumn column = null;
        if (item instanceof ComboField) {
            ComboField comboField = (ComboField) item;
            List<ComboItem> comboItemList = comboField.getItems();
            column = createComboColumn(mapValue, mapKey, comboItemList);
        } else if (item instanceof CheckBoxField) {
            column = createCheckBoxColumn(mapValue, mapKey);
        } else if (item instanceof BasedataField) {
            String basePage = MetadataDao.getNumberById(((BasedataField) item).getBaseEntityId());
            column = createBasedataColumn(mapValue, mapKey, basePage);
        } else if (item instanceof DateField) {
            column = createDateColumn(mapValue, mapKey);
        } else if (item instanceof PictureField) {
            column = createPictureColumn(mapValue, mapKey);
        } else if (item instanceof AdminDivisionField) {
            column = createAdminDivisionColumn(mapValue, mapKey);
        } else if (item instanceof DecimalField) {
            // Integer fields are matched inside the decimal branch, so they get an integer column
            // instead of a one-place decimal column.
            if (item instanceof IntegerField) {
                column = createIntegerColumn(mapValue, mapKey);
            } else {
                column = createDecimalColumn(mapValue, mapKey);
            }
        }
        return column;
    }

    /**
     * @param column
     * @param columnDy 自定义列dy
     * @param fieldKey 列key
     */
    public static void setReportColumnValue(ReportColumn column, DynamicObject columnDy, String fieldKey) {
        column.setFieldKey(fieldKey);
        // With no config record the caption falls back to "id" and no freeze or alignment is
        // applied.
        if (columnDy == null) {
            column.setCaption(new LocaleString("id"));
            return;
        }
        // 显示别名 === 系统别名
        String disName = columnDy.getString("displayalias");
        // A non-empty display alias takes precedence; otherwise the system alias is shown even if
        // it is empty.
        if (!HRStringUtils.isEmpty(disName)) {
            column.setCaption(new LocaleString(disName));
        } else {
            column.setCaption(new LocaleString(columnDy.getString("systemalias")));
        }

        // 冻结
        boolean freeze = columnDy.getBoolean("freeze");
        // Freeze is only ever switched on here, never explicitly off.
        if (freeze) {
            column.setFreeze(true);
        }

        // 对齐类型
        AlignTypeEnum alignType = AlignTypeEnum.TYPE_CACHE.get(columnDy.getString("aligntype"));
        if (alignType != null) {
            ColumnStyle style = new ColumnStyle();
            style.setTextAlign(alignType.getStyle());
            column.setStyle(style);
        }
    }

    /**
     * The entity id is passed separately from the field key; the report list plugin passes the
     * same key for both.
     */
    public static ReportColumn createTextColumn(DynamicObject columnDy, String fieldKey, String id) {
        ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("text");
        column.setEntityId(id);
        return column;
    }

    public static ReportColumn createCheckBoxColumn(DynamicObject columnDy, String fieldKey) {
        ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("checkbox");
        column.setCheckBoxReportShowStyle(1);
        return column;
    }

    public static ReportColumn createDateColumn(DynamicObject columnDy, String fieldKey) {
        ReportColumn column = new DateTimeReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("date");
        return column;
    }

    public static ReportColumn createAdminDivisionColumn(DynamicObject columnDy, String fieldKey) {
        ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("text");
        // The column keeps the plain "text" type, and the attached admin-division property carries
        // the field's meaning.
        AdminDivisionProp adminDivisionProp = new AdminDivisionProp();
        column.setFieldProperty(adminDivisionProp);
        return column;
    }

    public static ReportColumn createPictureColumn(DynamicObject columnDy, String fieldKey) {
        ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setPicture(true);
        column.setFieldType("picture");
        PictureProp pictureProp = new PictureProp();
        column.setFieldProperty(pictureProp);
        return column;
    }

    public static ReportColumn createDecimalColumn(DynamicObject columnDy, String fieldKey) {
        ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("decimal");
        // Decimal columns always show one digit after the point, whatever the source field's
        // precision.
        column.setScale(1);
        return column;
    }

    public static ReportColumn createIntegerColumn(DynamicObject columnDy, String fieldKey) {
        ReportColumn column = new ReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("integer");
        return column;
    }

    /**
     * Returns the specific combo type because it needs setComboItems, which is not used on plain
     * ReportColumn.
     */
    public static ComboReportColumn createComboColumn(DynamicObject columnDy, String fieldKey, List<ComboItem> comboItemList) {
        ComboReportColumn column = new ComboReportColumn();
        setReportColumnValue(column, columnDy, fieldKey);
        column.setComboShowStyle(0);
        column.setFieldType("combofield");
        List<ValueMapItem> comboItems = new ArrayList<>(comboItemList.size());
        // Each combo option's caption and value are copied into a ValueMapItem, keeping the option
        // order.
        for (ComboItem item : comboItemList) {
            ValueMapItem valueItem = new ValueMapItem();
            valueItem.setName(item.getCaption());
            valueItem.setValue(item.getValue());
            comboItems.add(valueItem);
        }
        column.setComboItems(comboItems);
        return column;
    }

    public static ReportColumn createBasedataColumn(DynamicObject columnDy, String fieldKey, String entity) {
        // The basedata factory sets the key and target entity first, and the shared settings are
        // applied afterwards.
        ReportColumn column = ReportColumn.createBaseDataColumn(fieldKey, entity);
        setReportColumnValue(column, columnDy, fieldKey);
        column.setFieldType("basedata");
        return column;
    }
}
