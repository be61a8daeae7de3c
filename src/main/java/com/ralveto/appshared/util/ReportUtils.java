/*
 * Renders a ReportLine's items as a CSV row, an HTML table row or a JSON-like object. All three go
 * through toString(item), which formats each value by its type, so they show the same text.
 * Padding means something different for each type: the header width in HTML, adding the weekday
 * for dates, zero-fill width for integers, decimal places for currency, and a formatting argument
 * for other floats.
 */
package com.ralveto.appshared.util;

import android.text.format.DateFormat;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.type.MutableFloat;
import com.ralveto.type.MutableInt;
import com.ralveto.type.ReportLine;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;

import java.util.Collection;
import java.util.Date;

public class ReportUtils {

  public static String toCsv(ReportLine line) {
    StringBuilder str = new StringBuilder();
    for (int i = 0; i < line.getItems().size(); i++) {
      if (i > 0) {
        str.append(",");
      }
      // Each cell is escaped through StringUtils.toCsv before the commas are joined.
      str.append(StringUtils.toCsv(toString((ReportLine.ReportItem) line.getItems().get(i))));
    }
    return str.toString();
  }

  public static String toHtml(ReportLine line, boolean isHeader) {
    StringBuilder html = new StringBuilder();
    html.append("<tr>");
    for (int i = 0; i < line.getItems().size(); i++) {
      ReportLine.ReportItem item = (ReportLine.ReportItem) line.getItems().get(i);
      html.append(isHeader ? "<th" : "<td");
      if (isHeader) {
        // Header cells get the sortable_string class.
        html.append(" class='sortable_string'");
      }
      if (isHeader && item.getPadding() != null) {
        // Header cells take their width from the padding.
        html.append(" width='" + item.getPadding() + "px'");
      }
      // Cell text is HTML-escaped before it is placed between the tags.
      String value = StringUtils.toHtml(toString(item));
      html.append('>').append(value).append(isHeader ? "</th>" : "</td>");
    }
    html.append("</tr>");
    return html.toString();
  }

  public static String toJson(ReportLine line) {
    StringBuilder str = new StringBuilder("{");
    for (int i = 0; i < line.getItems().size(); i++) {
      if (i > 0) {
        str.append(',');
      }
      // Name each field with a lowercase letter by its index; values are single-quoted.
      str.append((char) ('a' + i)).append(":'").append(StringUtils.escapeQuote(toString((ReportLine.ReportItem) line.getItems().get(i)))).append('\'');
    }
    str.append('}');
    return str.toString();
  }

  static String toString(ReportLine.ReportItem item) {
    Object value = item.getValue();
    Number padding = item.getPadding();

    String str;
    if (value == null) {
      str = "";
    } else if (value instanceof Boolean) {
      // Only true yields "Yes"; false gives an empty cell.
      str = ObjectUtils.isTrue((Boolean) value) ? "Yes" : "";
    } else if (value instanceof Date) {
      String dateFormat = Constants.SHORT_DATE_FORMAT;
      str = DateFormat.format(dateFormat, (Date) value).toString();
      if (padding != null) {
        // If padded, add the day of the week too.
        str += " " + DateFormat.format("EEE", (Date) value);
      }
    } else if (value instanceof Integer || value instanceof MutableInt) {
      str = value.toString();

      if (padding != null) {
        // Padding is a zero-fill width here, so 7 with padding 3 becomes "007".
        str = StringUtils.leftPad(str, padding.intValue(), '0');
      }

    } else if (value instanceof Float || value instanceof MutableFloat) {
      Number number = (Number) value;

      // The sign is removed and shown as parentheses instead, so -12.5 is rendered as "(12.5)".
      boolean isNegative = NumberUtils.isNegative(number);
      Number absValue = NumberUtils.abs(number);
      if (item.isCurrency()) {
        // For currency, padding means decimal places, with a default of 2.
        int decimalPlaces = padding == null ? 2 : padding.intValue();
        str = CommonPreferences.currencyString(absValue.floatValue(), decimalPlaces);
      } else if (padding == null) {
        str = String.valueOf(absValue.floatValue());
      } else {
        // For plain floats, padding is passed as the second argument to NumberUtils.toString.
        str = NumberUtils.toString(absValue.floatValue(), padding.intValue());
      }
      str = isNegative ? "(" + str + ")" : str;
    } else if (value instanceof Collection) {
      // Collection elements are joined with ", ".
      str = StringUtils.join((Collection) value, ", ");
    } else {
      str = value.toString();
    }

    return str;
  }
}
