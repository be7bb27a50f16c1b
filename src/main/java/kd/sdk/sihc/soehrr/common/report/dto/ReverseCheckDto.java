/*
 * Holds the reverse-check setting of a template version: an enable flag, a report classify key, a
 * data strategy key and the fields to show with their display names. dyConvert2Dto reads these
 * from a record, forcing the entity id to ENTITY_ID, and convertDynamicObject writes them back,
 * turning keys into references through ref. The no-argument constructor leaves the entity id
 * unset, so setEntityId is needed before writing such an instance.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @description 反查设置（soehrr_reversecheck）：是否启用及反查显示字段
 */
public class ReverseCheckDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_ID = "soehrr_reversecheck";

    private boolean enable;
    private long reportClassify;
    private long datastrategy;
    private final List<FieldMapping> fieldMappings = new ArrayList<>();

    public ReverseCheckDto() {
    }

    public ReverseCheckDto(DynamicObject reverseCheck) {
        dyConvert2Dto(reverseCheck);
    }

    public void dyConvert2Dto(DynamicObject reverseCheck) {
        readHead(reverseCheck);
        // Replaces the entity id that readHead took from the record's type.
        setEntityId(ENTITY_ID);
        this.enable = reverseCheck.getBoolean("isstartcheck");
        this.reportClassify = reverseCheck.getLong("reportclassify");
        this.datastrategy = reverseCheck.getLong("datastrategy");
        // Mappings are appended to the final list, so a second call adds to those already held.
        for (DynamicObject row : reverseCheck.getDynamicObjectCollection("entryentity")) {
            fieldMappings.add(new FieldMapping(row.getDynamicObject("reportfield"), row.getString("fieldalias")));
        }
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setDatastrategy(long datastrategy) {
        this.datastrategy = datastrategy;
    }

    public List<FieldMapping> getFieldMappings() {
        return fieldMappings;
    }

    @Override
    public DynamicObject convertDynamicObject() {
        DynamicObject reverseCheck = newDynamicObject();
        reverseCheck.set("isstartcheck", enable);
        // Key 0 turns into an empty reference through ref, for both classify and strategy.
        reverseCheck.set("reportclassify", ref("soehrr_reportclassify", reportClassify));
        reverseCheck.set("datastrategy", ref("soehrr_datastrategy", datastrategy));
        DynamicObjectCollection rows = reverseCheck.getDynamicObjectCollection("entryentity");
        for (FieldMapping mapping : fieldMappings) {
            DynamicObject row = rows.addNew();
            // The reference object read at load time is written back as it is.
            row.set("reportfield", mapping.getReportField());
            row.set("fieldalias", mapping.getFieldAlias());
        }
        return reverseCheck;
    }

    /**
     * 反查显示字段及其显示名称
     */
    public static class FieldMapping implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Kept as the loaded reference object, not as a key, and never replaced after
         * construction.
         */
        private final DynamicObject reportField;
        private final String fieldAlias;

        public FieldMapping(DynamicObject reportField, String fieldAlias) {
            this.reportField = reportField;
            this.fieldAlias = fieldAlias;
        }

        public DynamicObject getReportField() {
            return reportField;
        }

        public String getFieldAlias() {
            return fieldAlias;
        }
    }
}
