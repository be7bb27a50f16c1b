/*
 * Static helpers for report metadata. One resolves a field name to the entity metadata item that
 * defines it, using a caller-owned map as a metadata cache. The other two take a query entity's
 * select fields and use them to set a FilterGrid's filterable field keys and the captions of its
 * filter columns.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.control.FilterGrid;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class ReportMataCommon {

    /**
     * Returns the entity number that was used together with the matching item, or a null item when
     * no key matches. For example, with "org" in joinEntityAliasSet, "org.name" resolves against
     * entity "org" with key "name"; a field such as "name" is looked up unchanged in page.
     */
    public static Tuple<String, EntityItem<?>> getFieldItem(Set<String> joinEntityAliasSet, String fieldName, Map<String, EntityMetadata> metaMap, String page) {

        // 这里只需要获取一级字段，所以按照.分割后获取第一个元素就是字段对应的实体的别名
        String entityAlias = fieldName.split("\\.")[0];
        if (joinEntityAliasSet.contains(entityAlias)) {
            // 字段属于关联实体，则别名和编码将会不一致
            page = entityAlias;
            // 别名是在编码前添加的，所以需要替换掉别名
            fieldName = fieldName.replaceFirst(page + "\\.", "");
        }

        EntityMetadata metadata = metaMap.get(page);
        // metaMap is filled on a miss, so later calls for the same entity reuse the runtime
        // metadata instead of reading it again.
        if (metadata == null) {
            String id = MetadataDao.getIdByNumber(page, MetaCategory.Entity);
            metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
            metaMap.put(page, metadata);
        }
        List<EntityItem<?>> metadataItems = metadata.getItems();
        EntityItem<?> item = null;
        // Only the entity's own items are compared by exact key, and the first match wins.
        for (EntityItem<?> entityItem : metadataItems) {
            if (fieldName.equals(entityItem.getKey())) {
                item = entityItem;
                break;
            }
        }
        return Tuple.create(page, item);
    }

    public static void setFilterFields(String entityName, FilterGrid filterGrid) {
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(entityName);

        List<QuerySelectField> fields = queryEntityType.getSelectFields();
        // The filterable keys are the select field aliases, kept in select field order.
        ArrayList<String> filterFields = new ArrayList<>(fields.size());
        for (QuerySelectField field : fields) {
            String alias = field.getAlias();
            filterFields.add(alias);
        }
        filterGrid.setFilterFieldKeys(filterFields);
    }

    public static void setDisplayFields(String entityName, FilterGrid filterGrid) {
        List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(entityName);
        List<QuerySelectField> fields = queryEntityType.getSelectFields();
        // The merge function keeps the first display name when two select fields share an alias,
        // so duplicates do not make toMap throw.
        Map<String, String> displayNameMap = fields.stream().collect(Collectors.toMap(QuerySelectField::getAlias, f -> f.getLocaleDisplayName().getLocaleValue(), (key1, key2) -> key1));
        for (Map<String, Object> fieldColumn : fieldColumns) {
            String fieldName = (String) fieldColumn.get("fieldName");
            String localeString = displayNameMap.get(fieldName);
            // Columns whose fieldName is not a select field alias keep the caption they already
            // had.
            if (localeString != null) {
                fieldColumn.put("fieldCaption", localeString);
            }
        }
        filterGrid.setFilterColumns(fieldColumns);
    }

}
