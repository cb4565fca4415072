/*
 * Turns the setup sections into one text fingerprint and compares it with a stored baseline to
 * decide whether setup must be uploaded; uploadsUsers reports that order-taking devices leave the
 * users section out.
 */
package com.seltezo.orderprinter;

import java.util.Objects;

final class SetupBaseline {
  static final String[] SECTIONS = {
      "users", "categories", "products", "shop_tables", "table_pages", "printers", "settings"
  };

  private SetupBaseline() {}

  static String fingerprint(SectionSource source, boolean includeUsers) {
    StringBuilder result = new StringBuilder();
    for (String name : SECTIONS) {
      if (!includeUsers && "users".equals(name)) continue;
      result.append(name).append('=').append(source.section(name)).append(';');
    }
    return result.toString();
  }

  static boolean needsUpload(String baseline, String current) {
    return !Objects.equals(baseline, current);
  }

  /**
   * Moves the baseline to what was sent only if nothing changed in the meantime: when current
   * differs from sent, the old baseline is kept, so later edits still count as needing an upload.
   */
  static String afterServerConfirmedChange(String baseline, String current, String sent) {
    return needsUpload(current, sent) ? baseline : sent;
  }

  static boolean uploadsUsers(boolean orderTaker) {
    return !orderTaker;
  }

  interface SectionSource { String section(String name); }
}
