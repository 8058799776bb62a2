package fr.c3t.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Strings {
    private Strings() {
    }

    /**
     * Splits on the separator and trims each item; empty items are dropped and null gives an
     * empty list.
     */
    public static List<String> parseList(String string, String separator) {
        List<String> list = new LinkedList<String>();
        if (string != null) {
            // Pattern.quote makes the separator literal, so "." or "|" split on that character and
            // are not read as a regex.
            for (String item : string.split(Pattern.quote(separator))) {
                // Blank items trim to empty and are dropped: "a, ,b" with "," gives [a, b].
                if (!isEmpty(item.trim())) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Keeps the digits only, e.g. "+33 (1) 23" gives "33123".
     */
    public static String extractNumber(String string) {
        // A null string throws a NullPointerException.
        return string.replaceAll("[^0-9]", "");
    }

    /**
     * Joins the entries as key=value, in the map's order.
     */
    public static String mapToString(Map<String, ?> map, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<? extends Map.Entry<String, ?>> i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, ?> entry = i.next();
            sb.append(entry.getKey()).append('=').append(entry.getValue());
            // The separator goes between entries only: a=1 and b=2 with ";" give "a=1;b=2", and an
            // empty map gives "".
            if (i.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
