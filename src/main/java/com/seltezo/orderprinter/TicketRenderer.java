/*
 * Turns an order ticket into a white ARGB bitmap, one text row per line, for a receipt printer.
 * render clamps nothing itself: Options clamps widths and scales, then buildTemplateLines turns
 * the ticket into a list of Line rows, each with its own paint and row height. Long text is
 * wrapped by measuring it against the content width with the row's paint. render sums the row
 * heights to size the bitmap, then draws each row top to bottom, with optional right-aligned text
 * such as the order code.
 */
package com.seltezo.orderprinter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TicketRenderer {
  /**
   * Widths below this value count as narrow paper and get the smaller padding; Options.defaults
   * also uses it as the default paper width.
   */
  static final int WIDTH_80MM = 576;
  private static final int PADDING_80MM = 24;
  private static final int PADDING_58MM = 18;

  Bitmap render(OrderTicket ticket) {
    return render(ticket, Options.defaults());
  }

  /**
   * A null options falls back to the defaults. Example: at 576 px the padding is 24 and the
   * content width is 576 - 48 = 528; at 384 px the padding is 18 and the content width is 348.
   */
  Bitmap render(OrderTicket ticket, Options options) {
    Options safeOptions = options == null ? Options.defaults() : options;
    int padding = safeOptions.paperWidthPx < WIDTH_80MM ? PADDING_58MM : PADDING_80MM;
    int contentWidth = safeOptions.paperWidthPx - padding * 2;
    List<Line> lines = buildTemplateLines(ticket, safeOptions, contentWidth);

    // Padding is counted above and below the rows. The bitmap is at least 220 px tall even when
    // the rows are few or empty.
    int height = padding * 2;
    for (Line line : lines) {
      height += line.height;
    }

    Bitmap bitmap = Bitmap.createBitmap(safeOptions.paperWidthPx, Math.max(height, 220), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);

    int y = padding;
    for (Line line : lines) {
      // Each row's y advances by ascentOffset + descentOffset. This equals the row height whenever
      // the measured ascent fits inside it, so the drawing matches the summed height.
      int baseline = y + line.ascentOffset;
      canvas.drawText(line.text, padding, baseline, line.paint);
      if (!line.rightText.isEmpty()) {
        // Right text is right-aligned to the padding edge by subtracting its measured width from
        // the paper width, so it shares the left text's baseline.
        float rightX = safeOptions.paperWidthPx - padding - line.rightPaint.measureText(line.rightText);
        canvas.drawText(line.rightText, rightX, baseline, line.rightPaint);
      }
      y = baseline + line.descentOffset;
    }

    return bitmap;
  }

  /**
   * Builds a fixed Greek layout with unscaled row heights and fixed spacers of 26 and 16 px. Only
   * the text sizes follow textScale and detailTextScale.
   */
  private List<Line> buildLines(OrderTicket ticket, Options options, int contentWidth) {
    TextPaint title = paint(42 * options.textScale, true);
    TextPaint table = paint(32 * options.textScale, true);
    TextPaint body = paint(28 * options.textScale, false);
    TextPaint small = paint(24 * options.textScale * options.detailTextScale, false);
    TextPaint noteText = paint(28 * options.textScale * options.detailTextScale, false);

    List<Line> lines = new ArrayList<>();
    String heading = printableTitle(fallback(ticket.title, "ΠΑΡΑΓΓΕΛΙΑ"));
    lines.add(new Line("ΤΡΑΠΕΖΙ: " + fallback(ticket.table, "-"), title, 56, orderCode(ticket), table));
    // The heading is only repeated under the table line when it is not the plain default, because
    // the footer already carries the order wording.
    if (!"ΠΑΡΑΓΓΕΛΙΑ".equals(heading)) {
      addWrapped(lines, heading, table, contentWidth, 42);
    }
    lines.add(new Line("Ώρα: " + ticket.formattedTime(), body, 38));
    if (!ticket.waiter.isEmpty()) {
      lines.add(new Line("Σερβιτόρος: " + ticket.waiter, body, 38));
    }
    addPrinterIdentity(lines, options, contentWidth, body);
    lines.add(new Line("--------------------------------", body, 34));

    for (int index = 0; index < ticket.items.size(); index++) {
      OrderItem item = ticket.items.get(index);
      addWrapped(lines, String.format(Locale.getDefault(), "%dx %s", item.quantity, item.name), table, contentWidth, 42);
      if (!item.notes.isEmpty()) {
        addWrapped(lines, "  - " + item.notes, small, contentWidth, detailLineHeight(32, options));
      }
      if (index < ticket.items.size() - 1) {
        lines.add(new Line("", body, 26));
      } else {
        lines.add(new Line("", body, 16));
      }
    }

    if (!ticket.generalNotes.isEmpty()) {
      lines.add(new Line("--------------------------------", body, 34));
      addWrapped(lines, "Σχόλιο: " + ticket.generalNotes, noteText, contentWidth, detailLineHeight(36, options));
    }

    lines.add(new Line("--------------------------------", body, 34));
    addWrapped(lines, "ΤΕΛΟΣ " + printableFooterTitle(heading), table, contentWidth, 44);

    return lines;
  }

  /**
   * Builds the rows that render draws, driven by Options: which blocks appear, their labels, the
   * item template and the separators. Row heights come from lineHeight or detailLineHeight, so
   * they scale together with the text.
   */
  private List<Line> buildTemplateLines(OrderTicket ticket, Options options, int contentWidth) {
    TextPaint title = paint(42 * options.textScale, true);
    TextPaint table = paint(32 * options.textScale, true);
    TextPaint body = paint(28 * options.textScale, false);
    TextPaint small = paint(24 * options.textScale * options.detailTextScale, false);
    TextPaint noteText = paint(28 * options.textScale * options.detailTextScale, false);
    TextPaint category = paint(28 * options.textScale, true);

    List<Line> lines = new ArrayList<>();
    String eventTitle = printableTitle(fallback(ticket.title, "ΠΑΡΑΓΓΕΛΙΑ"));
    // The order code goes on the right of the first header row only. With eventTitleFirst it moves
    // to the table row when the title row is hidden.
    String headerRight = options.showOrderCode ? orderCode(ticket) : "";

    if (options.eventTitleFirst) {
      if (options.showEventTitle) {
        lines.add(new Line(eventTitle, title, lineHeight(56, options), headerRight, table));
      }
      if (options.showTable) {
        lines.add(new Line(labelValue(options.tableLabel, fallback(ticket.table, "-")), table, lineHeight(42, options),
            options.showEventTitle ? "" : headerRight, table));
      }
    } else {
      // One combined header row: the table label when shown, otherwise the event title. The row is
      // skipped entirely if both it and the order code are empty.
      String headerLeft = "";
      if (options.showTable) {
        headerLeft = labelValue(options.tableLabel, fallback(ticket.table, "-"));
      } else if (options.showEventTitle) {
        headerLeft = eventTitle;
      }
      if (!headerLeft.isEmpty() || !headerRight.isEmpty()) {
        lines.add(new Line(headerLeft, title, lineHeight(56, options), headerRight, table));
      }
      // When both the table and the event title are shown, the title follows on its own wrapped
      // row, unless it is the plain default, which would add nothing.
      if (options.showEventTitle && options.showTable && !"ΠΑΡΑΓΓΕΛΙΑ".equals(eventTitle)) {
        addWrapped(lines, eventTitle, table, contentWidth, lineHeight(42, options));
      }
    }

    if (options.showTime) {
      lines.add(new Line(labelValue(options.timeLabel, ticket.formattedTime()), body, lineHeight(38, options)));
    }
    if (options.showWaiter && !ticket.waiter.isEmpty()) {
      lines.add(new Line(labelValue(options.waiterLabel, ticket.waiter), body, lineHeight(38, options)));
    }
    addPrinterIdentity(lines, options, contentWidth, body);
    if (options.showSeparators) {
      lines.add(new Line(options.separator, body, lineHeight(34, options)));
    }

    // The sentinel values make the first non-empty category always print a header. After that, a
    // header prints when either the sort order or the name changes between consecutive items.
    int previousCategorySort = Integer.MIN_VALUE;
    String previousCategory = "";
    double calculatedTotal = 0.0;
    for (int index = 0; index < ticket.items.size(); index++) {
      OrderItem item = ticket.items.get(index);
      if (options.showCategoryHeaders && !item.categoryName.isEmpty()
          && (item.categorySortOrder != previousCategorySort || !item.categoryName.equals(previousCategory))) {
        addWrapped(lines, item.categoryName, category, contentWidth, lineHeight(38, options));
        previousCategory = item.categoryName;
        previousCategorySort = item.categorySortOrder;
      }

      // Each item contributes its explicit line total when it has one, otherwise quantity times
      // unit price. This sum stands in for the ticket total when the ticket has none.
      calculatedTotal += item.hasLineTotal ? item.lineTotal : item.quantity * item.unitPrice;
      // When the template already embeds {notes}, the row itself holds the notes. It then uses the
      // detail-scaled bold paint and height instead of the plain table paint.
      boolean hasInlineNotes = options.showItemNotes && !item.notes.isEmpty()
          && options.itemTemplate.contains("{notes}");
      TextPaint rowPaint = hasInlineNotes ? paint(32 * options.textScale * options.detailTextScale, true) : table;
      int rowHeight = hasInlineNotes ? detailLineHeight(42, options) : lineHeight(42, options);
      addWrapped(lines, itemRowText(item, options), rowPaint, contentWidth, rowHeight);
      if (options.showItemNotes && !item.notes.isEmpty() && !options.itemTemplate.contains("{notes}")) {
        addWrapped(lines, options.notePrefix + item.notes, small, contentWidth, detailLineHeight(32, options));
      }
      // A spacer row follows each item. The last one is half the spacing but at least 8 px: the
      // default of 26 gives 13, and a spacing of 10 gives 8.
      lines.add(new Line("", body, index < ticket.items.size() - 1 ? options.itemSpacingPx : Math.max(8, options.itemSpacingPx / 2)));
    }

    // Separate note lines take precedence over the single general note; each one is wrapped on its
    // own without a label.
    boolean hasComments = !ticket.noteLines.isEmpty();
    if (options.showGeneralNotes && (hasComments || !ticket.generalNotes.isEmpty())) {
      // No separator goes above the comments when there are no items, since the header separator
      // is already directly above.
      if (options.showSeparators && !ticket.items.isEmpty()) {
        lines.add(new Line(options.separator, body, lineHeight(34, options)));
      }
      if (hasComments) {
        for (String comment : ticket.noteLines) {
          addWrapped(lines, comment, noteText, contentWidth, detailLineHeight(36, options));
        }
      } else {
        addWrapped(lines, labelValue(options.commentLabel, ticket.generalNotes), noteText, contentWidth, detailLineHeight(36, options));
      }
    }

    double total = ticket.hasTotal ? ticket.total : calculatedTotal;
    // The total block appears when the ticket carries a total, even a zero one, or when the summed
    // item prices are positive.
    if (options.showTotal && (ticket.hasTotal || calculatedTotal > 0.0)) {
      if (options.showSeparators) {
        lines.add(new Line(options.separator, body, lineHeight(34, options)));
      }
      addWrapped(lines, labelValue(options.totalLabel, formatMoney(total)), table, contentWidth, lineHeight(42, options));
    }

    if (options.showFooter) {
      if (options.showSeparators) {
        lines.add(new Line(options.separator, body, lineHeight(34, options)));
      }
      addWrapped(lines, options.footerLabel + " " + printableFooterTitle(eventTitle), table, contentWidth, lineHeight(44, options));
    }

    return lines;
  }

  /**
   * Fills the item template's placeholders. Example with the default template "{qty}x {name}",
   * quantity 2, unit price 1.5 and showItemPrice on: the row is "2x <name>", and since the
   * template has no price placeholder it becomes "2x <name>  -  3.00 €".
   */
  private String itemRowText(OrderItem item, Options options) {
    // With an explicit line total, anything under 0.005 counts as no price, because it would
    // format as 0.00.
    boolean hasPrice = item.hasLineTotal
        ? item.lineTotal >= 0.005
        : item.unitPrice > 0.0;
    String lineTotal = formatMoney(item.hasLineTotal ? item.lineTotal : item.quantity * item.unitPrice);
    // {price} is only filled for items priced per unit. Items with an explicit line total leave it
    // empty.
    String unitPrice = !item.hasLineTotal && item.unitPrice > 0.0 ? formatMoney(item.unitPrice) : "";
    String value = options.itemTemplate
        .replace("{qty}", String.valueOf(item.quantity))
        .replace("{name}", item.name)
        .replace("{notes}", options.showItemNotes ? item.notes : "")
        .replace("{price}", unitPrice)
        .replace("{line_total}", hasPrice ? lineTotal : "");
    if (options.showItemPrice && hasPrice && !options.itemTemplate.contains("{price}") && !options.itemTemplate.contains("{line_total}")) {
      value += "  -  " + lineTotal;
    }
    // Trimming removes the gaps left at the ends when placeholders are replaced by empty strings.
    return value.trim();
  }

  /**
   * Both parts are trimmed, and null becomes empty. An empty label yields just the value;
   * otherwise it gives "label: value".
   */
  private String labelValue(String label, String value) {
    String cleanValue = value == null ? "" : value.trim();
    String cleanLabel = label == null ? "" : label.trim();
    return cleanLabel.isEmpty() ? cleanValue : cleanLabel + ": " + cleanValue;
  }

  /**
   * Locale.US fixes the decimal point whatever the device locale. Example: 3.5 becomes "3.50 €".
   */
  private String formatMoney(double amount) {
    return String.format(Locale.US, "%.2f €", amount);
  }

  /**
   * Builds a fixed Greek layout like buildLines, but with scaled row heights, the configured item
   * spacing, eventTitleFirst ordering and an optional footer.
   */
  private List<Line> buildConfiguredLines(OrderTicket ticket, Options options, int contentWidth) {
    TextPaint title = paint(42 * options.textScale, true);
    TextPaint table = paint(32 * options.textScale, true);
    TextPaint body = paint(28 * options.textScale, false);
    TextPaint small = paint(24 * options.textScale * options.detailTextScale, false);
    TextPaint noteText = paint(28 * options.textScale * options.detailTextScale, false);

    List<Line> lines = new ArrayList<>();
    String eventTitle = printableTitle(fallback(ticket.title, "ΠΑΡΑΓΓΕΛΙΑ"));
    if (options.eventTitleFirst) {
      lines.add(new Line(eventTitle, title, lineHeight(56, options), orderCode(ticket), table));
      lines.add(new Line("ΤΡΑΠΕΖΙ: " + fallback(ticket.table, "-"), table, lineHeight(42, options)));
    } else {
      Line tableLine = new Line("ΤΡΑΠΕΖΙ: " + fallback(ticket.table, "-"), title, lineHeight(56, options), orderCode(ticket), table);
      lines.add(tableLine);
      if (!"ΠΑΡΑΓΓΕΛΙΑ".equals(eventTitle)) {
        addWrapped(lines, eventTitle, table, contentWidth, lineHeight(42, options));
      }
    }
    lines.add(new Line("Ώρα: " + ticket.formattedTime(), body, lineHeight(38, options)));
    if (!ticket.waiter.isEmpty()) {
      lines.add(new Line("Σερβιτόρος: " + ticket.waiter, body, lineHeight(38, options)));
    }
    addPrinterIdentity(lines, options, contentWidth, body);
    lines.add(new Line("--------------------------------", body, lineHeight(34, options)));

    for (int index = 0; index < ticket.items.size(); index++) {
      OrderItem item = ticket.items.get(index);
      addWrapped(lines, String.format(Locale.getDefault(), "%dx %s", item.quantity, item.name), table, contentWidth, lineHeight(42, options));
      if (!item.notes.isEmpty()) {
        addWrapped(lines, "  - " + item.notes, small, contentWidth, detailLineHeight(32, options));
      }
      if (index < ticket.items.size() - 1) {
        lines.add(new Line("", body, options.itemSpacingPx));
      } else {
        lines.add(new Line("", body, Math.max(8, options.itemSpacingPx / 2)));
      }
    }

    if (!ticket.generalNotes.isEmpty()) {
      lines.add(new Line("--------------------------------", body, lineHeight(34, options)));
      addWrapped(lines, "Σχόλιο: " + ticket.generalNotes, noteText, contentWidth, detailLineHeight(36, options));
    }

    if (options.showFooter) {
      lines.add(new Line("--------------------------------", body, lineHeight(34, options)));
      addWrapped(lines, "ΤΕΛΟΣ " + printableFooterTitle(eventTitle), table, contentWidth, lineHeight(44, options));
    }

    return lines;
  }

  /**
   * Scales a base height by textScale, rounds it and keeps it at least 1 px. Example: 42 at scale
   * 1.25 is 52.5, which rounds to 53.
   */
  private int lineHeight(int baseHeight, Options options) {
    return Math.max(1, Math.round(baseHeight * options.textScale));
  }

  /**
   * Like lineHeight, but also multiplied by detailTextScale. Example: 32 × 1.0 × 1.6 = 51.2, which
   * rounds to 51.
   */
  private int detailLineHeight(int baseHeight, Options options) {
    return Math.max(1, Math.round(baseHeight * options.textScale * options.detailTextScale));
  }

  private void addPrinterIdentity(List<Line> lines, Options options, int contentWidth, TextPaint body) {
    // An empty printer label, which Options keeps trimmed, adds no row.
    if (options.printerLabel.isEmpty()) {
      return;
    }
    addWrapped(lines, "Εκτυπωτής: " + options.printerLabel, body, contentWidth, lineHeight(38, options));
  }

  /**
   * Matching uses the upper-cased text, but an unmatched title is returned only trimmed, in its
   * original case. The checks run in order, so a title holding several keywords takes the first
   * match.
   */
  private String printableTitle(String value) {
    String text = value.trim();
    String normalized = text.toUpperCase(Locale.getDefault());
    if (normalized.contains("ΣΥΜΠΛΗΡΩΜΑΤΙΚΗ")) {
      return "ΣΥΜΠΛ. ΠΑΡΑΓΓΕΛΙΑ";
    }
    if (normalized.contains("ΔΙΟΡΘΩΣΗ")) {
      return "ΔΙΟΡΘ. ΠΑΡΑΓΓΕΛΙΑΣ";
    }
    if (normalized.contains("ΑΚΥΡΩΣΗ")) {
      return "ΑΚΥΡΩΣΗ ΠΑΡΑΓΓ.";
    }
    if (normalized.contains("ΑΡΧΙΚΗ")) {
      return "ΠΑΡΑΓΓΕΛΙΑ";
    }
    return text;
  }

  /**
   * Only exact matches against the printable titles are reworded for the footer; any other title
   * is used unchanged.
   */
  private String printableFooterTitle(String title) {
    if ("ΣΥΜΠΛ. ΠΑΡΑΓΓΕΛΙΑ".equals(title)) {
      return "ΣΥΜΠΛ. ΠΑΡΑΓΓ.";
    }
    if ("ΠΑΡΑΓΓΕΛΙΑ".equals(title)) {
      return "ΠΑΡΑΓΓΕΛΙΑΣ";
    }
    if ("ΕΠΑΝΕΚΤΥΠΩΣΗ".equals(title)) {
      return "ΕΠΑΝΕΚΤΥΠΩΣΗΣ";
    }
    if ("ΑΛΛΑΓΗ ΤΡΑΠΕΖΙΟΥ".equals(title)) {
      return "ΑΛΛΑΓΗΣ ΤΡΑΠΕΖΙΟΥ";
    }
    return title;
  }

  /**
   * Packs words greedily into rows no wider than width and rejoins them with single spaces. The
   * split only breaks whitespace that follows a non-space, so leading indentation stays on the
   * first word. Empty text produces no row at all.
   */
  private void addWrapped(List<Line> lines, String text, TextPaint paint, int width, int height) {
    String[] words = text.split("(?<=\\S)\\s+");
    StringBuilder current = new StringBuilder();
    for (String word : words) {
      String candidate = current.length() == 0 ? word : current + " " + word;
      if (paint.measureText(candidate) <= width) {
        current.setLength(0);
        current.append(candidate);
      } else {
        if (current.length() > 0) {
          lines.add(new Line(current.toString(), paint, height));
          current.setLength(0);
        }
        // A word that fits alone starts the next row. A wider word is broken into character rows
        // by splitLongWord, and the words after it start a fresh row.
        if (paint.measureText(word) <= width) {
          current.append(word);
        } else {
          splitLongWord(lines, word, paint, width, height);
        }
      }
    }
    if (current.length() > 0) {
      lines.add(new Line(current.toString(), paint, height));
    }
  }

  /**
   * Adds characters one at a time while the measured width fits and starts a new row when the next
   * one would overflow. A single character wider than width still gets its own row.
   */
  private void splitLongWord(List<Line> lines, String word, TextPaint paint, int width, int height) {
    StringBuilder current = new StringBuilder();
    for (int index = 0; index < word.length(); index++) {
      String candidate = current.toString() + word.charAt(index);
      if (paint.measureText(candidate) <= width) {
        current.append(word.charAt(index));
      } else {
        if (current.length() > 0) {
          lines.add(new Line(current.toString(), paint, height));
          current.setLength(0);
        }
        current.append(word.charAt(index));
      }
    }
    if (current.length() > 0) {
      lines.add(new Line(current.toString(), paint, height));
    }
  }

  /**
   * Each call makes a new anti-aliased black paint. Bold is synthesized with fake bold rather than
   * a bold typeface.
   */
  private TextPaint paint(float textSize, boolean bold) {
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(textSize);
    paint.setFakeBoldText(bold);
    return paint;
  }

  /**
   * The returned value is trimmed, and null or blank values give the fallback.
   */
  private String fallback(String value, String fallback) {
    return value == null || value.trim().isEmpty() ? fallback : value.trim();
  }

  /**
   * Order numbers of zero or below, or a null ticket, show "#--"; for example 17 shows "#17".
   */
  private String orderCode(OrderTicket ticket) {
    return ticket != null && ticket.orderNumber > 0 ? "#" + ticket.orderNumber : "#--";
  }

  /**
   * One drawn row: left text, optional right text sharing its baseline, and the vertical space it
   * takes.
   */
  private static final class Line {
    final String text;
    final TextPaint paint;
    final String rightText;
    final TextPaint rightPaint;
    final int height;
    final int ascentOffset;
    final int descentOffset;

    Line(String text, TextPaint paint, int height) {
      this(text, paint, height, "", paint);
    }

    /**
     * A null right text becomes empty and a null right paint reuses the left paint.
     */
    Line(String text, TextPaint paint, int height, String rightText, TextPaint rightPaint) {
      this.text = text;
      this.paint = paint;
      this.rightText = rightText == null ? "" : rightText;
      this.rightPaint = rightPaint == null ? paint : rightPaint;
      this.height = height;
      Rect bounds = new Rect();
      // Empty text is measured as a single space so spacer rows still get valid bounds.
      paint.getTextBounds(text.isEmpty() ? " " : text, 0, text.isEmpty() ? 1 : text.length(), bounds);
      // The baseline sits at three quarters of the row height, or lower if the text's measured top
      // reaches higher. Example: height 42 gives 31 above and 11 below the baseline.
      this.ascentOffset = Math.max(-bounds.top, (int) (height * 0.75f));
      this.descentOffset = Math.max(0, height - ascentOffset);
    }
  }

  /**
   * Holds the render settings; the constructor clamps the numbers and fills blank labels with
   * Greek defaults.
   */
  static final class Options {
    final int paperWidthPx;
    final float textScale;
    final float detailTextScale;
    final int itemSpacingPx;
    final boolean eventTitleFirst;
    final boolean showFooter;
    final boolean showOrderCode;
    final boolean showTable;
    final boolean showTime;
    final boolean showWaiter;
    final boolean showEventTitle;
    final boolean showItemNotes;
    final boolean showGeneralNotes;
    final boolean showSeparators;
    final boolean showItemPrice;
    final boolean showTotal;
    final boolean showCategoryHeaders;
    final String tableLabel;
    final String timeLabel;
    final String waiterLabel;
    final String commentLabel;
    final String totalLabel;
    final String footerLabel;
    final String notePrefix;
    final String separator;
    final String itemTemplate;
    final String printerLabel;

    /**
     * Short form: detail scale 1, the eight visibility flags from order code through separators
     * on, item price, total and category headers off, default labels and no printer label.
     */
    Options(int paperWidthPx, float textScale, int itemSpacingPx, boolean eventTitleFirst, boolean showFooter) {
      this(paperWidthPx, textScale, 1f, itemSpacingPx, eventTitleFirst, showFooter, true, true, true, true, true, true, true, true, false, false, false,
          "ΤΡΑΠΕΖΙ", "Ώρα", "Σερβιτόρος", "Σχόλιο", "Σύνολο", "ΤΕΛΟΣ", "  - ",
          "--------------------------------", "{qty}x {name}", "");
    }

    Options(int paperWidthPx, float textScale, float detailTextScale, int itemSpacingPx, boolean eventTitleFirst, boolean showFooter,
        boolean showOrderCode, boolean showTable, boolean showTime, boolean showWaiter, boolean showEventTitle, boolean showItemNotes,
        boolean showGeneralNotes, boolean showSeparators, boolean showItemPrice, boolean showTotal, boolean showCategoryHeaders,
        String tableLabel, String timeLabel, String waiterLabel, String commentLabel, String totalLabel, String footerLabel,
        String notePrefix, String separator, String itemTemplate, String printerLabel) {
      // Clamps the inputs: paper width at least 320 px, text scale 0.75 to 1.25, detail scale 0.75
      // to 1.6, and item spacing at least 6 px.
      this.paperWidthPx = Math.max(320, paperWidthPx);
      this.textScale = Math.max(0.75f, Math.min(1.25f, textScale));
      this.detailTextScale = Math.max(0.75f, Math.min(1.6f, detailTextScale));
      this.itemSpacingPx = Math.max(6, itemSpacingPx);
      this.eventTitleFirst = eventTitleFirst;
      this.showFooter = showFooter;
      this.showOrderCode = showOrderCode;
      this.showTable = showTable;
      this.showTime = showTime;
      this.showWaiter = showWaiter;
      this.showEventTitle = showEventTitle;
      this.showItemNotes = showItemNotes;
      this.showGeneralNotes = showGeneralNotes;
      this.showSeparators = showSeparators;
      this.showItemPrice = showItemPrice;
      this.showTotal = showTotal;
      this.showCategoryHeaders = showCategoryHeaders;
      this.tableLabel = fallbackText(tableLabel, "ΤΡΑΠΕΖΙ");
      this.timeLabel = fallbackText(timeLabel, "Ώρα");
      this.waiterLabel = fallbackText(waiterLabel, "Σερβιτόρος");
      this.commentLabel = fallbackText(commentLabel, "Σχόλιο");
      this.totalLabel = fallbackText(totalLabel, "Σύνολο");
      this.footerLabel = fallbackText(footerLabel, "ΤΕΛΟΣ");
      // Only null falls back here, so an empty note prefix is kept as given.
      this.notePrefix = notePrefix == null ? "  - " : notePrefix;
      this.separator = fallbackText(separator, "--------------------------------");
      this.itemTemplate = fallbackText(itemTemplate, "{qty}x {name}");
      this.printerLabel = printerLabel == null ? "" : printerLabel.trim();
    }

    static Options defaults() {
      return new Options(WIDTH_80MM, 1f, 26, false, true);
    }

    /**
     * A non-blank value is kept as given, untrimmed, unlike the outer fallback, which trims.
     */
    private static String fallbackText(String value, String fallback) {
      return value == null || value.trim().isEmpty() ? fallback : value;
    }
  }
}
