package utils.common.text;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)\\}");

    /**
     * String.format in English whatever the device's locale: resource names are built with it
     * ("radar_name_%d_0" must keep ASCII digits), and decimals use a point ("2.5 km").
     */
    public static String format(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    /**
     * A value for the analytics: trimmed, lower case, without accents. Null stays null.
     */
    public static String normalize(String value) {
        if (value == null) return null;
        String plain = Normalizer.normalize(value.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT);
    }

    /**
     * Puts the value of each variable "{key}" of the template, for example "radar_{radar_type}_{type}"
     * with radar_type 2 and type 'i' gives "radar_2_i". A key not in the map stays as written; a
     * null template gives null. Values are put in as they are, not replaced again.
     */
    public static String replaceVariables(String template, Map<String, Object> vars) {
        if (template == null) return null;
        Matcher m = VARIABLE.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String value = vars.containsKey(key) ? String.valueOf(vars.get(key)) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
