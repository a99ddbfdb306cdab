package com.obnefen.p4.presentation;

public class TextPadding {
  /**
   * Pads with &nbsp; for HTML. Truncation keeps width-3 characters, so "abcdef" at width 5 becomes
   * "ab...".
   */
  public static String padOrTruncate(String s, int width) {
    if (s.length() > width) {
      return s.substring(0, width - 3) + "...";
    } else {
      StringBuffer result = new StringBuffer(s);
      for (int x = s.length(); x < width; x++) {
        result.append("&nbsp;");
      }
      return result.toString();
    }
  }
}
