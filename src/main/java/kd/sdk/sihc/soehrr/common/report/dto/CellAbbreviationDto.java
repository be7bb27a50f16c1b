/*
 * Holds the short names given to cells of one template version as a list of row, column and text
 * entries, read from and written to the entryentity rows of a record. It defines no entity id of
 * its own, so an instance built with the no-argument constructor needs setEntityId before
 * convertDynamicObject, while a loaded one takes the id from the record through readHead.
 */
package kd.sdk.sihc.soehrr.common.report.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * @description 单元格简称（soehrr_rptabbreviation）：填报区各单元格的简称
 */
public class CellAbbreviationDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    /**
     * List order is the row order written back; entries with the same row and column count as
     * equal for contains or remove even when their texts differ, yet the list does not stop both
     * being added.
     */
    private List<CellAbbrevEntry> cellAbbrevEntries = new ArrayList<>();

    public CellAbbreviationDto() {
    }

    public CellAbbreviationDto(DynamicObject abbreviation) {
        readHead(abbreviation);
        for (DynamicObject row : abbreviation.getDynamicObjectCollection("entryentity")) {
            CellAbbrevEntry entry = new CellAbbrevEntry();
            entry.setRow(row.getInt("row"));
            entry.setCol(row.getInt("col"));
            // The text is written as a LocaleString, so it is read as a plain Object and turned to
            // text with toString, keeping null as null instead of the text null.
            Object text = row.get("abbreviation");
            entry.setAbbreviation(text == null ? null : text.toString());
            cellAbbrevEntries.add(entry);
        }
    }

    public List<CellAbbrevEntry> getCellAbbrevEntries() {
        return cellAbbrevEntries;
    }

    public void setCellAbbrevEntries(List<CellAbbrevEntry> cellAbbrevEntries) {
        this.cellAbbrevEntries = cellAbbrevEntries;
    }

    @Override
    public DynamicObject convertDynamicObject() {
        DynamicObject abbreviation = newDynamicObject();
        // Each addNew appends a row, so rows follow the list order.
        DynamicObjectCollection rows = abbreviation.getDynamicObjectCollection("entryentity");
        for (CellAbbrevEntry entry : cellAbbrevEntries) {
            DynamicObject row = rows.addNew();
            row.set("row", entry.getRow());
            row.set("col", entry.getCol());
            row.set("abbreviation", entry.getAbbreviation() == null ? null : new LocaleString(entry.getAbbreviation()));
        }
        return abbreviation;
    }

    /**
     * 单元格（行、列）及其简称，以行列判断相同
     */
    public static class CellAbbrevEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        private Integer row;
        private Integer col;
        private String abbreviation;

        public Integer getRow() {
            return row;
        }

        public void setRow(Integer row) {
            this.row = row;
        }

        public Integer getCol() {
            return col;
        }

        public void setCol(Integer col) {
            this.col = col;
        }

        public String getAbbreviation() {
            return abbreviation;
        }

        public void setAbbreviation(String abbreviation) {
            this.abbreviation = abbreviation;
        }

        @Override
        public boolean equals(Object o) {
            // Compares row and column only, with null equal to null; e.g. (3, 4, "A") equals (3,
            // 4, "B").
            if (!(o instanceof CellAbbrevEntry)) {
                return false;
            }
            CellAbbrevEntry other = (CellAbbrevEntry) o;
            return Objects.equals(row, other.row) && Objects.equals(col, other.col);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields as equals, so equal entries share a hash in sets and
            // maps.
            return Objects.hash(row, col);
        }
    }
}
