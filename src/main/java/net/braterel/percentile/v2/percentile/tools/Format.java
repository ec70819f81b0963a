/*
 * Converts between numbers, dates and text for display and input, giving "" or null instead of
 * throwing on missing or unparseable input.
 */
package net.braterel.percentile.v2.percentile.tools;

import ch.elexis.core.ui.util.Log;
import ch.rgw.tools.TimeTool;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Date;

public class Format {
    private static Log log = Log.get("Format"); //$NON-NLS-1$

    public static String toString(Number value) {
        if (value == null) return ""; //$NON-NLS-1$
        DecimalFormat df = new DecimalFormat("#"); //$NON-NLS-1$
        // Floating-point values keep at most two decimals, 16.5289 becoming "16.53"; other numbers
        // are rounded to whole digits.
        if (value instanceof Double || value instanceof Float) df = new DecimalFormat("#.##"); //$NON-NLS-1$
        return df.format(value);
    }

    public static Double getDouble(String doubleStr) {
        Double value = null;
        if (doubleStr != null && doubleStr.length() > 0) {
            try {
                // Apostrophes used as thousands separators are removed and a comma becomes a
                // point, so "1'250,5" gives 1250.5. Failures are logged and give null.
                value = Double.parseDouble(doubleStr.replace("'", "").replace(",", ".")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } catch (NumberFormatException e) {
                log.log(e, MessageFormat.format("Could not parse double {0}!", doubleStr), 3); //$NON-NLS-1$

            }
        }
        return value;

    }

    public static Integer getInteger(String intStr) {
        Integer value = null;
        Double doubleValue = getDouble(intStr);
        if (doubleValue != null) {
            // Truncates toward zero, so "3.9" gives 3.
            value = doubleValue.intValue();
        }
        return value;
    }

    public static Date getDate(String dateStr) {
        Date date = null;
        if (dateStr != null && dateStr.length() > 0) {
            TimeTool tool = new TimeTool();
            // TimeTool decides which formats are accepted; a string it rejects gives null.
            if (tool.setDate(dateStr)) {
                date = tool.getTime();
            }

        }
        return date;

    }
}
