/*
 * Stand-in for the platform's preinstall data script builder. It reads the rows of a table from the
 * stand-in store (the entity, or the entity's entry, whose metadata names the table; columns "F" and
 * the field's name in capitals, FID for the entity's id and FENTRYID for an entry row's), keeps those
 * the where clause selects and writes "DELETE FROM table WHERE ...;" and one
 * "INSERT INTO table(columns) VALUES (values);" per row, the table's primary key column first. Long texts (the *_TAG
 * columns) are written as NULL and handed over as XML, one file per table, under "xml". The where
 * clause is read as the scripts use it: conditions "COLUMN in (values)" and "COLUMN in (select
 * COLUMN from TABLE where ...)" joined by "and".
 */
package kd.bos.sqlscript;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.stub.DataStore;
import kd.bos.stub.EntityMeta;

public class PreInsDataScriptBuilder {

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[(),]|[^\\s(),']+)");

    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where, String orderBy, String filter) {
        List<String> columns = new ArrayList<>();
        for (String field : fields.split(",")) {
            columns.add(field.trim().toUpperCase(Locale.ROOT));
        }
        String primaryKey = EntityMeta.ofTable(table)[1] == null ? "FID" : "FENTRYID";
        if (!columns.contains(primaryKey)) {
            columns.add(0, primaryKey);
        }
        StringBuilder sql = new StringBuilder("DELETE FROM " + table + " WHERE " + where + ";\n");
        StringBuilder xml = new StringBuilder();
        for (Map<String, Object> row : select(table, where)) {
            List<String> values = new ArrayList<>();
            StringBuilder longTexts = new StringBuilder();
            for (String column : columns) {
                Object value = row.get(column);
                if (column.endsWith("_TAG")) {
                    values.add("NULL");
                    if (value != null) {
                        longTexts.append("    <").append(column).append("><![CDATA[").append(value).append("]]></").append(column).append(">\n");
                    }
                } else {
                    values.add(literal(value));
                }
            }
            sql.append("INSERT INTO ").append(table).append("(").append(String.join(",", columns)).append(") VALUES (")
                    .append(String.join(",", values)).append(");\n");
            if (longTexts.length() > 0) {
                xml.append("  <row ").append(primaryKey).append("=\"").append(row.get(primaryKey)).append("\">\n").append(longTexts).append("  </row>\n");
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sql", sql.toString());
        if (xml.length() > 0) {
            StringWriter file = new StringWriter();
            file.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<table name=\"" + table + "\">\n" + xml + "</table>\n");
            result.put("xml", Map.of(table + ".xml", file));
        }
        return result;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "'1'" : "'0'";
        }
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    /** The table's rows as columns and values. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String table) {
        String[] owner = EntityMeta.ofTable(table);
        if (owner == null) {
            throw new IllegalArgumentException("no entity keeps its rows in " + table);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.loadAll(owner[0])) {
            Map<String, Object> stored = DataStore.toRow(obj);
            if (owner[1] == null) {
                rows.add(columns(stored, "FID"));
            } else {
                for (Map<String, Object> entryRow : (List<Map<String, Object>>) stored.getOrDefault(owner[1], List.of())) {
                    Map<String, Object> row = columns(entryRow, "FENTRYID");
                    row.put("FID", stored.get("id"));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static Map<String, Object> columns(Map<String, Object> stored, String primaryKey) {
        Map<String, Object> row = new LinkedHashMap<>();
        stored.forEach((field, value) -> {
            if (!(value instanceof List)) {
                row.put("id".equals(field) ? primaryKey : "F" + field.toUpperCase(Locale.ROOT), value);
            }
        });
        return row;
    }

    private static List<Map<String, Object>> select(String table, String where) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(where);
        while (m.find()) {
            tokens.add(m.group(1));
        }
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> row : rows(table)) {
            Condition condition = new Condition(tokens);
            if (condition.matches(row)) {
                selected.add(row);
            }
        }
        return selected;
    }

    /** A where clause read token by token against one row. */
    private static final class Condition {

        private final List<String> tokens;
        private int at;

        Condition(List<String> tokens) {
            this.tokens = tokens;
        }

        private String next() {
            if (at >= tokens.size()) {
                throw new IllegalArgumentException("where clause ends early: " + tokens);
            }
            return tokens.get(at++);
        }

        private void expect(String word) {
            String token = next();
            if (!token.equalsIgnoreCase(word)) {
                throw new IllegalArgumentException("where clause: " + word + " expected, not " + token + " in " + tokens);
            }
        }

        boolean matches(Map<String, Object> row) {
            boolean all = term(row);
            while (at < tokens.size() && "and".equalsIgnoreCase(tokens.get(at))) {
                at++;
                all &= term(row);
            }
            return all;
        }

        private boolean term(Map<String, Object> row) {
            if ("(".equals(tokens.get(at))) {
                at++;
                boolean inner = matches(row);
                expect(")");
                return inner;
            }
            String column = next().toUpperCase(Locale.ROOT);
            expect("in");
            expect("(");
            Set<String> values = new HashSet<>();
            if ("select".equalsIgnoreCase(tokens.get(at))) {
                at++;
                String selectColumn = next().toUpperCase(Locale.ROOT);
                expect("from");
                String from = next();
                expect("where");
                int start = at;
                int depth = 0;
                while (depth > 0 || !")".equals(tokens.get(at))) {
                    depth += "(".equals(tokens.get(at)) ? 1 : ")".equals(tokens.get(at)) ? -1 : 0;
                    at++;
                }
                for (Map<String, Object> selected : select(from, String.join(" ", tokens.subList(start, at)))) {
                    values.add(String.valueOf(selected.get(selectColumn)));
                }
            } else {
                for (String token = next(); !")".equals(token); token = next()) {
                    if (!",".equals(token)) {
                        values.add(token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token);
                    }
                }
                at--;
            }
            expect(")");
            return values.contains(String.valueOf(row.get(column)));
        }
    }
}
