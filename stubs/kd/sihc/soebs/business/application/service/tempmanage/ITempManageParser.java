/*
 * Stand-in for the sibling roster app's message template parser: each "{variable}" of a template
 * text is replaced by its value, found under the variable's field (label name -> field) or its name.
 */
package kd.sihc.soebs.business.application.service.tempmanage;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface ITempManageParser {

    default String parseMessage(String template, Map<String, Object> params, Map<String, String> labelFields, Map<String, Object> extParams) {
        if (template == null) {
            return "";
        }
        Matcher m = Pattern.compile("\\{([^{}]+)}").matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String field = labelFields == null ? null : labelFields.get(m.group(1));
            Object value = params.get(field != null ? field : m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
        }
        m.appendTail(out);
        return out.toString();
    }
}
