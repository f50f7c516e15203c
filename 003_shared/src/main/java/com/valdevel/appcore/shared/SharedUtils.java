/*
 * Static helpers for random ids, escaping and parsing of delimited text, and camel-case
 * conversion. The list and table functions share one scheme: a delimiter inside a value is written
 * with a preceding backslash. The parsers also accept a value wrapped in single or double quotes
 * that starts right after a delimiter. Each parser walks the input once; mode is 0 outside quotes
 * and otherwise holds the opening quote character.
 */
package com.valdevel.appcore.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public class SharedUtils {
  private final static String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  private static final int ID_DEFAULT_LENGTH = 20;
  private static final Random rand = new Random(System.currentTimeMillis());

  public static String generateId() {
    // A 13-digit millisecond clock adds 8 digits, so default ids have 28 characters.
    return generateId(ID_DEFAULT_LENGTH, true);
  }

  public static String generateId(int length) {
    return generateId(length, false);
  }

  public static String generateId(int length, boolean appendTimestamp) {
    StringBuffer id = new StringBuffer();
    // Each character comes from the 62 in chars; a length of 0 or less gives no random part.
    for (int i = 0; i < length; ++i) {
      id.append(chars.charAt(rand.nextInt(chars.length())));
    }
    if (appendTimestamp) {
      // Drops the first five clock digits and keeps the fast-changing tail; those 8 digits repeat
      // every 100,000,000 ms.
      id.append(String.valueOf(System.currentTimeMillis()).substring(5));
    }
    return id.toString();
  }

  public static String toCSV(Collection<String> values) {
    return toCSV(values, ',');
  }

  public static String toCSV(Collection<String> values, char delimiter) {
    StringBuilder sb = new StringBuilder();
    if (values != null) {
      boolean first = true;
      for (String value : values) {
        if (!first) {
          sb.append(delimiter);
        }
        first = false;
        if (value != null) {
          // Only the delimiter is escaped: "a,b", null, "c" becomes a\,b,,c, with the null written
          // as an empty field.
          sb.append(value.replace("" + delimiter, "\\" + delimiter));
        }
      }
    }
    return sb.toString();
  }

  /**
   * Splits on unescaped delimiters and unescapes each value: x,'a,b',c gives "x", "a,b" and "c",
   * because the comma inside the quotes is kept while quoted.
   */
  public static List<String> fromCSV(String csv, char delimiter) {
    List<String> values = new ArrayList<>();
    if (csv == null || csv.isEmpty()) {
      return values;
    }
    char mode = 0;
    StringBuffer value = new StringBuffer();
    for (int i = 0; i < csv.length(); ++i) {
      char currentChar = csv.charAt(i);
      char lastChar = i == 0 ? 0 : csv.charAt(i - 1);
      char nextChar = i == csv.length() - 1 ? 0 : csv.charAt(i + 1);
      if (mode == 0) {
        // A backslash before the delimiter keeps it in the value; the backslash disappears only in
        // the replace when the value is stored.
        if (currentChar == delimiter && lastChar != '\\') {
          values.add(value.toString().replace("\\" + delimiter,
              delimiter + ""));
          value = new StringBuffer();
        } else if ((lastChar == 0 || lastChar == delimiter)
            && (currentChar == '\'' || currentChar == '\"')) {
          // A quote opens quoted mode only at the very start or right after a delimiter, and the
          // quote itself is not kept.
          mode = currentChar;
        } else {
          value.append(currentChar);
        }
      } else {
        // mode either ' or ": the quote ends before a delimiter or at the end
        if (currentChar == mode && (nextChar == delimiter || i == csv.length() - 1)) {
          mode = 0;
        } else {
          // Any other character, including a delimiter or a quote not followed by one, is kept
          // while quoted.
          value.append(currentChar);
        }
      }
    }
    // The last value is always added, so "a," gives "a" and "", while null or empty input returns
    // an empty list.
    values.add(value.toString().replace("\\" + delimiter, delimiter + ""));
    return values;
  }

  public static String toSCSV(List<List<String>> rows) {
    return toTable(rows, ',', ';');
  }

  /**
   * Joins rows with rowDelimiter and cells with columnDelimiter, escaping both delimiters in each
   * cell; a null row becomes an empty stretch between row delimiters.
   */
  public static String toTable(List<List<String>> rows, char columnDelimiter,
      char rowDelimiter) {
    StringBuilder sb = new StringBuilder();
    if (rows != null) {
      boolean firstRow = true;
      for (Collection<String> columns : rows) {
        if (!firstRow) {
          sb.append(rowDelimiter);
        }
        firstRow = false;
        if (columns != null) {
          boolean firstColumn = true;
          for (String column : columns) {
            if (!firstColumn) {
              sb.append(columnDelimiter);
            }
            firstColumn = false;
            if (column != null) {
              column = column.replace("" + columnDelimiter, "\\"
                  + columnDelimiter);
              column = column.replace("" + rowDelimiter, "\\" + rowDelimiter);
              sb.append(column);
            }
          }
        }
      }
    }
    return sb.toString();
  }

  public static List<List<String>> fromSCSV(String csv) {
    return fromTable(csv, ',', ';');
  }

  public static List<List<String>> fromTable(String csv, char columnDelimiter,
      char rowDelimiter) {
    List<List<String>> rows = new ArrayList<List<String>>();
    List<String> columns = new ArrayList<String>();

    if (csv == null || csv.isEmpty()) {
      return rows;
    }
    char mode = 0;
    // Set only when the last character read was an unescaped row delimiter, so a trailing one adds
    // no empty final row.
    boolean endsWithRowDelimiter = false;
    StringBuffer column = new StringBuffer();
    for (int i = 0; i < csv.length(); ++i) {
      endsWithRowDelimiter = false;
      char currentChar = csv.charAt(i);
      char lastChar = i == 0 ? 0 : csv.charAt(i - 1);
      char nextChar = i == csv.length() - 1 ? 0 : csv.charAt(i + 1);
      if (mode == 0) {
        if (currentChar == columnDelimiter && lastChar != '\\') {
          columns.add(replaceDelimiters(column, columnDelimiter, rowDelimiter));
          column = new StringBuffer();
        } else if (currentChar == rowDelimiter && lastChar != '\\') {
          endsWithRowDelimiter = true;
          columns.add(replaceDelimiters(column, columnDelimiter, rowDelimiter));
          column = new StringBuffer();
          rows.add(columns);
          columns = new ArrayList<String>();
        } else if ((lastChar == 0 || lastChar == columnDelimiter || lastChar == rowDelimiter)
            && (currentChar == '\'' || currentChar == '\"')) {
          mode = currentChar;
        } else {
          column.append(currentChar);
        }
      } else {
        // mode either ' or ": the quote ends before a column or row delimiter or at the end
        if (currentChar == mode
            && (nextChar == columnDelimiter || nextChar == rowDelimiter || i == csv.length() - 1)) {
          mode = 0;
        } else {
          column.append(currentChar);
        }
      }
    }
    // For a,b;c the semicolon closes the row "a", "b"; then c is added here as the only cell of a
    // second row.
    if (!endsWithRowDelimiter) {
      columns.add(replaceDelimiters(column, columnDelimiter, rowDelimiter));
    }
    if (columns.size() > 0) {
      rows.add(columns);
    }
    return rows;
  }

  public static List<String> fromCSV(String csv) {
    return fromCSV(csv, ',');
  }

  /**
   * Unescapes both delimiters, so an escaped row delimiter inside a cell comes back as plain text.
   */
  private static String replaceDelimiters(StringBuffer buffer,
      char columnDelimiter, char rowDelimiter) {
    return buffer.toString()
        .replace("\\" + columnDelimiter, columnDelimiter + "")
        .replace("\\" + rowDelimiter, rowDelimiter + "");
  }
  
  /**
   * Converts the string to camel case. The first letter of the string is not capitalized.
   * @param s the string to convert 
   * @param delimiter is a regular expression
   * @param separator is the string to use to insert between words, usually "" 
   * @return the camel case string
   */
  public static String toCamelCase(String s, String delimiter, String separator) {
    // Keeps each part's own case: foo_barBaz with delimiter _ gives fooBarBaz.
    return toCamelCase(s, delimiter, separator, false, true); 
  }

  public static String toCamelCase(String s, String delimiter, String separator, boolean firstLetterUppercase) {
    // Lower-cases the parts first: MY_FIELD with _, an empty separator and true gives MyField.
    return toCamelCase(s, delimiter, separator, firstLetterUppercase, false); 
  }

  public static String toCamelCase(String s, String delimiter, String separator, boolean firstLetterUppercase, boolean keepUppercaseLetters) {
    // split takes a regular expression, so . or | must be escaped, and a null s throws
    // NullPointerException.
    String[] parts = s.split(delimiter);
    boolean first = true;

    StringBuilder camelCaseString = new StringBuilder();
    for (String part : parts) {
      // Empty parts from leading or doubled delimiters are skipped, so _a__b gives the same result
      // as a_b.
      if(part == null || part.isEmpty()) {
        continue;
      }
      if (!first) {
        camelCaseString.append(separator);
      }
      String segment = part;
      if (!keepUppercaseLetters) {
        segment = segment.toLowerCase();
      }
      if (firstLetterUppercase || !first) {        
        // substring(0, 1) always has a character here, since empty parts were skipped above.
        segment = segment.substring(0, 1).toUpperCase() + segment.substring(1);
      }
      camelCaseString.append(segment);
      first = false;
    }
    return camelCaseString.toString();
  }

}
