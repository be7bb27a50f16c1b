/*
 * Evaluates a check formula by recursive descent over the text with spaces removed, with all steps
 * advancing the shared cursor pos. sum handles + and -, term handles * and /, and factor reads
 * unary minus, bracketed sums, number literals and cell references. test parses one sum, an
 * optional comparator and a second sum, then compares them. Cell values come from the sheets JSON
 * through ExcelUtils.getCellValue.
 */
package kd.sihc.soehrr.business.domain.rpttplvalidatort;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.sihc.soehrr.common.util.ExcelUtils;

/**
 * @description 校验公式求值：单元格引用（T01!C3，省略工作表时为规则所在工作表）、数字、+ - * /、括号，
 * 及一个比较（>= <= > < = <>）；空单元格按0，含非数值单元格的比较不成立
 */
final class ValidatorExpression {

    private final String text;
    private final JSONObject sheets;
    private final String sheetName;
    /**
     * Index of the next unread character; each parse step moves it forward, so calls must follow
     * the grammar order.
     */
    private int pos;

    private ValidatorExpression(String text, JSONObject sheets, String sheetName) {
        // Spaces are dropped once here, so the parser never skips them; "C3 >= 10" becomes
        // "C3>=10".
        this.text = text.replace(" ", "");
        this.sheets = sheets;
        this.sheetName = sheetName;
    }

    /**
     * 公式在工作簿上是否成立；无比较时值非0即成立
     */
    static boolean test(String expression, JSONObject sheets, String sheetName) {
        ValidatorExpression parser = new ValidatorExpression(expression, sheets, sheetName);
        double left = parser.sum();
        String op = parser.comparator();
        if (op == null) {
            // Without a comparator the whole text is one sum, e.g. "C3-C4" holds unless C3 equals
            // C4.
            return left != 0;
        }
        double right = parser.sum();
        // A NaN side, coming from a non-numeric cell, makes every comparison fail, "<>" included.
        if (Double.isNaN(left) || Double.isNaN(right)) {
            return false;
        }
        switch (op) {
            case ">=":
                return left >= right;
            case "<=":
                return left <= right;
            case ">":
                return left > right;
            case "<":
                return left < right;
            case "<>":
            case "!=":
                return left != right;
            // Reached for "=" and "=="; the doubles are compared exactly.
            default:
                return left == right;
        }
    }

    /**
     * 单元格引用（T01!C3）的“行:列”
     */
    static String rowCol(String ref) {
        // Example: "T01!AB12" keeps "AB12"; the letters give col 1*26+2 = 28 and the row is 12, so
        // the result is "11:27". Without "!" the whole text is the cell.
        String cell = ref.substring(ref.indexOf('!') + 1);
        int split = 0;
        int col = 0;
        while (Character.isLetter(cell.charAt(split))) {
            col = col * 26 + Character.toUpperCase(cell.charAt(split++)) - 'A' + 1;
        }
        return (Integer.parseInt(cell.substring(split)) - 1) + ":" + (col - 1);
    }

    private String comparator() {
        // Two-character operators are tried before their one-character prefixes, so ">=" is not
        // read as ">" followed by "=".
        for (String op : new String[]{">=", "<=", "<>", "!=", "==", ">", "<", "="}) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private double sum() {
        double value = term();
        while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
            // Operators apply left to right, so "10-3-2" is (10-3)-2 = 5.
            value = text.charAt(pos++) == '+' ? value + term() : value - term();
        }
        return value;
    }

    private double term() {
        double value = factor();
        while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
            // Division by zero, for example by an empty cell, yields an infinite or NaN double,
            // not an exception.
            value = text.charAt(pos++) == '*' ? value * factor() : value / factor();
        }
        return value;
    }

    private double factor() {
        char c = text.charAt(pos);
        if (c == '-') {
            pos++;
            return -factor();
        }
        if (c == '(') {
            pos++;
            double value = sum();
            // Steps past the closing bracket after the inner sum.
            pos++;
            return value;
        }
        int start = pos;
        if (Character.isDigit(c) || c == '.') {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return Double.parseDouble(text.substring(start, pos));
        }
        // A reference runs over letters, digits, "!" and "_", such as "T01!C3" or "C3".
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '!' || text.charAt(pos) == '_')) {
            pos++;
        }
        String ref = text.substring(start, pos);
        String[] rowCol = rowCol(ref).split(":");
        // The part before "!" names the sheet; otherwise the rule's own sheet is used.
        Object value = ExcelUtils.getCellValue(sheets.getJSONObject(ref.contains("!") ? ref.substring(0, ref.indexOf('!')) : sheetName),
                Integer.parseInt(rowCol[0]), Integer.parseInt(rowCol[1]));
        if (value == null || "".equals(value)) {
            return 0;
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            // NaN carries through later arithmetic, so a comparison using it fails in test.
            return Double.NaN;
        }
    }
}
