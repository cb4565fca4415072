/*
 * Produces display text for history reports: time-zone resolution, date formatting and validation,
 * calendar labels, money strings, titles, and the summary lines of a HistoryReport. Calendar dates
 * are held as noon UTC calendars, so day arithmetic and formatting stay on the same date, while
 * instants are formatted in the report's zone. User-facing text passes through UiStrings.ui and
 * UiStrings.locale, and scope strings choose which titles and range lines appear.
 */
package com.seltezo.orderprinter;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class HistoryText {
    static final String LEGACY_REPORT_TITLE = "ΑΝΑΦΟΡΑ ΠΕΡΙΟΔΟΥ";
    static final String SHOP_TIME_ZONE = "Europe/Athens";

    static final String SCOPE_DAY = "day";
    static final String SCOPE_ALL = "all";
    static final String SCOPE_PERIOD = "period";

    /**
     * rangeLines uses this to decide whether to add the line about the current period.
     */
    static boolean knownScope(String scope) {
        return SCOPE_ALL.equals(scope) || SCOPE_DAY.equals(scope)
                || SCOPE_PERIOD.equals(scope) || "saved".equals(scope)
                || "service_day".equals(scope) || "periods".equals(scope);
    }

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final Pattern ISO_DATE =
            Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");

    private HistoryText() { }

    /**
     * A null or blank id, or the literal "null", falls back to the shop zone. TimeZone.getTimeZone
     * returns GMT for ids it does not recognise, so a GMT result for any id other than GMT or UTC
     * is also replaced: "Mars/Base" resolves to the shop zone.
     */
    static TimeZone zone(String timezone) {
        String id = timezone != null ? timezone.trim() : "";
        if (id.isEmpty() || "null".equals(id)) id = SHOP_TIME_ZONE;
        TimeZone zone = TimeZone.getTimeZone(id);
        if ("GMT".equals(zone.getID()) && !"GMT".equals(id) && !"UTC".equals(id)) {
            zone = TimeZone.getTimeZone(SHOP_TIME_ZONE);
        }
        return zone;
    }

    private static String format(String pattern, long millis, TimeZone zone, Locale locale) {
        // SimpleDateFormat is not thread-safe, so each call builds its own instance.
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    static String date(long millis, TimeZone zone) {
        return format("dd/MM/yyyy", millis, zone, Locale.US);
    }

    static String dateTime(long millis, TimeZone zone) {
        return format("dd/MM/yyyy HH:mm", millis, zone, Locale.US);
    }

    static String isoDate(long millis, TimeZone zone) {
        return format("yyyy-MM-dd", millis, zone, Locale.US);
    }

    /**
     * The regex enforces the shape, and non-lenient parsing rejects impossible values, so
     * "2023-02-30" and "2023-13-01" both return false.
     */
    static boolean validIsoDate(String date) {
        if (date == null || !ISO_DATE.matcher(date).matches()) return false;
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        parser.setLenient(false);
        parser.setTimeZone(UTC);
        try {
            parser.parse(date);
            return true;
        } catch (ParseException ignored) {
            return false;
        }
    }

    /**
     * The input must already be in yyyy-MM-dd form, or the split or parseInt fails. clear()
     * removes leftover fields, and the month is stored zero-based.
     */
    static Calendar calendar(String isoDate) {
        String[] parts = isoDate.split("-");
        Calendar c = Calendar.getInstance(UTC, Locale.US);
        c.clear();
        c.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                Integer.parseInt(parts[2]), 12, 0, 0);
        return c;
    }

    static String isoDate(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Rolls over months and years through Calendar: ("2024-02-28", 2) gives "2024-03-01" because
     * 2024 is a leap year.
     */
    static String shiftIsoDate(String isoDate, int days) {
        Calendar c = calendar(isoDate);
        c.add(Calendar.DATE, days);
        return isoDate(c);
    }

    static String dayLabel(String isoDate) {
        // Invalid input is returned unchanged, and null becomes empty. Valid input gives the
        // weekday in the UI locale followed by dd/MM/yyyy.
        if (!validIsoDate(isoDate)) return isoDate != null ? isoDate : "";
        Calendar c = calendar(isoDate);
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", UiStrings.locale());
        weekday.setTimeZone(UTC);
        return weekday.format(c.getTime()) + " " + String.format(Locale.US,
                "%02d/%02d/%04d", c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /**
     * The month is zero-based, as Calendar.set expects. "LLLL" is the standalone month name, and
     * its first letter is upper-cased in the UI locale.
     */
    static String monthLabel(int year, int month) {
        Calendar c = Calendar.getInstance(UTC, Locale.US);
        c.clear();
        c.set(year, month, 1, 12, 0, 0);
        SimpleDateFormat monthFormat = new SimpleDateFormat("LLLL yyyy", UiStrings.locale());
        monthFormat.setTimeZone(UTC);
        String label = monthFormat.format(c.getTime());
        if (!label.isEmpty()) {
            label = label.substring(0, 1).toUpperCase(UiStrings.locale())
                    + label.substring(1);
        }
        return label;
    }

    static String[] weekdaysFromMonday() {
        // The short-weekday array is indexed by the Calendar constants, SUNDAY 1 through SATURDAY
        // 7, with slot 0 empty, so it is reordered to start on Monday.
        String[] raw = new DateFormatSymbols(UiStrings.locale()).getShortWeekdays();
        int[] order = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        String[] names = new String[order.length];
        for (int i = 0; i < order.length; i++) names[i] = raw[order[i]];
        return names;
    }

    static String zoneLabel(TimeZone zone) {
        // The shop zone shows a translated label, and any other zone shows its raw id.
        return SHOP_TIME_ZONE.equals(zone.getID())
                ? UiStrings.ui("ώρα Ελλάδας")
                : zone.getID();
    }

    static String money(double amount) {
        // Always two decimals, with a dot and a trailing euro sign: 3.5 gives "3.50 €".
        return String.format(Locale.US, "%.2f €", amount);
    }

    /**
     * The period number is used only for period scope and only when positive. An unknown scope
     * gets the generic period title.
     */
    static String screenTitle(String scope, int periodNumber) {
        if ("service_day".equals(scope)) return UiStrings.ui("Αναφορά περιόδων ημέρας");
        if ("saved".equals(scope)) return UiStrings.ui("Αναφορά όλων των περιόδων");
        if ("periods".equals(scope)) return UiStrings.ui("Αναφορά επιλεγμένων περιόδων");
        if (SCOPE_PERIOD.equals(scope)) {
            return periodNumber > 0
                    ? UiStrings.ui("Περίοδος #") + periodNumber
                    : UiStrings.ui("Αναφορά περιόδου");
        }
        if (SCOPE_DAY.equals(scope)) return UiStrings.ui("Αναφορά ημέρας");
        if (SCOPE_ALL.equals(scope)) return UiStrings.ui("Όλο το ιστορικό");
        return UiStrings.ui("Αναφορά περιόδου");
    }

    static String printTitle(String scope) {
        if (SCOPE_PERIOD.equals(scope)) return UiStrings.ui("ΑΝΑΦΟΡΑ ΠΕΡΙΟΔΟΥ");
        if ("service_day".equals(scope)) return UiStrings.ui("ΑΝΑΦΟΡΑ ΠΕΡΙΟΔΩΝ ΗΜΕΡΑΣ");
        if ("saved".equals(scope)) return UiStrings.ui("ΑΠΟΘΗΚΕΥΜΕΝΕΣ ΠΕΡΙΟΔΟΙ");
        if ("periods".equals(scope)) return UiStrings.ui("ΕΠΙΛΕΓΜΕΝΕΣ ΠΕΡΙΟΔΟΙ");
        if (SCOPE_DAY.equals(scope)) return UiStrings.ui("ΑΝΑΦΟΡΑ ΗΜΕΡΑΣ");
        if (SCOPE_ALL.equals(scope)) return UiStrings.ui("ΟΛΟ ΤΟ ΙΣΤΟΡΙΚΟ");
        // Unknown scopes get this Greek title untranslated, while period scope sends the same text
        // through ui.
        return LEGACY_REPORT_TITLE;
    }


    /**
     * A negative number shows as 0. With only an open time it shows "· open"; with both times, "·
     * open – close"; with only a close time, "· έως close"; with neither, just the number.
     */
    static String periodLabel(int periodNumber, long openedAt, long closedAt, TimeZone zone) {
        StringBuilder out = new StringBuilder(UiStrings.ui("Περίοδος #"));
        out.append(Math.max(0, periodNumber));
        if (openedAt > 0) {
            out.append(" · ").append(dateTime(openedAt, zone));
            if (closedAt > 0) out.append(" – ").append(dateTime(closedAt, zone));
        } else if (closedAt > 0) {
            out.append(" · ").append(UiStrings.ui("έως ")).append(dateTime(closedAt, zone));
        }
        return out.toString();
    }

    static String categoryName(long categoryId, String categoryName, boolean english) {
        String name = categoryName == null ? "" : categoryName.trim();
        // && binds tighter than ||, so an empty name alone triggers the placeholder whatever the
        // id is. The placeholder is translated only when english is true.
        if (name.isEmpty() || categoryId == 0
                && "ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ".equals(name)) {
            return english ? UiStrings.ui("ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ") : "ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ";
        }
        return name;
    }

    static List<String> rangeLines(HistoryReport report) {
        TimeZone zone = zone(report.timezone);
        String label = zoneLabel(zone);
        List<String> lines = new ArrayList<String>();
        if ("service_day".equals(report.scope)) {
            lines.add(UiStrings.ui("Ημερομηνία υπηρεσίας: ") + dayLabel(report.calendarDate));
            lines.add(UiStrings.ui("Αποθηκευμένες περίοδοι: ") + Math.max(0, report.archivedPeriodCount));
        } else if (SCOPE_DAY.equals(report.scope)) {
            lines.add(UiStrings.ui("Ημερομηνία: ") + dayLabel(report.calendarDate));
            lines.add(UiStrings.ui("Παραγγελίες που άνοιξαν 00:00–24:00")
                    + " (" + label + ")");
        } else if (SCOPE_PERIOD.equals(report.scope)) {
            if (report.periodNumber > 0) {
                lines.add(UiStrings.ui("Περίοδος #") + report.periodNumber);
            }
            // Period ranges fall back to the first order time when no range start is set. The line
            // appears only if both ends are positive.
            long start = report.rangeStart > 0 ? report.rangeStart : report.firstOrderAt;
            if (start > 0 && report.rangeEnd > 0) {
                lines.add(dateTime(start, zone) + " – " + dateTime(report.rangeEnd, zone)
                        + " (" + label + ")");
            }
        } else if (SCOPE_ALL.equals(report.scope)
                || "saved".equals(report.scope) || "periods".equals(report.scope)) {
            if (report.rangeStart > 0 && report.rangeEnd > 0) {
                lines.add(UiStrings.ui("Από ") + date(report.rangeStart, zone)
                        + UiStrings.ui(" έως ") + date(report.rangeEnd, zone)
                        + " (" + label + ")");
            }
            lines.add(UiStrings.ui("Αποθηκευμένες περίοδοι: ")
                    + Math.max(0, report.archivedPeriodCount));
        }
        // Added only for known scopes. It uses the report's generation time, or the current time
        // when that is zero or less.
        if (report.includesCurrent && knownScope(report.scope)) {
            long current = report.generatedAt > 0 ? report.generatedAt : System.currentTimeMillis();
            lines.add(UiStrings.ui("Περιλαμβάνει την τρέχουσα περίοδο, έως ")
                    + dateTime(current, zone));
        }
        return lines;
    }

    static String roundingNote(HistoryReport report) {
        // Returns empty unless the report flags a rounding adjustment.
        if (!report.roundingAdjusted) return "";
        String note = UiStrings.ui(
                "Τα ποσά περιλαμβάνουν κατανομή στρογγυλοποίησης, ώστε οι ημέρες να συμφωνούν με την περίοδο.");
        // The amount is shown only from half a cent upward, so 0.004 adds nothing, while -0.01
        // adds "(−0.01 €)".
        if (Math.abs(report.roundingAdjustment) >= 0.005) {
            note += " (" + signedMoney(report.roundingAdjustment) + ")";
        }
        return note;
    }

    static String signedMoney(double amount) {
        // Negatives use the Unicode minus sign, zero gets no sign, and the magnitude is formatted
        // by money.
        return (amount > 0 ? "+" : (amount < 0 ? "\u2212" : "")) + money(Math.abs(amount));
    }

    static String pendingAdjustmentsNote(HistoryReport report) {
        int count = report.pendingAdjustmentCount;
        // Zero or a negative count gives an empty note. A count of one uses singular wording, and
        // anything higher uses plural wording with the number in front.
        if (count <= 0) return "";
        return count == 1
                ? UiStrings.ui("1 αλλαγή μετά το κλείσιμο περιμένει έλεγχο")
                  + UiStrings.ui(" και δεν περιλαμβάνεται στα σύνολα.")
                : count + UiStrings.ui(" αλλαγές μετά το κλείσιμο περιμένουν έλεγχο")
                  + UiStrings.ui(" και δεν περιλαμβάνονται στα σύνολα.");
    }

    static String countsLine(int orders, int items) {
        // Negative counts are shown as 0.
        return UiStrings.ui("Παραγγελίες: ") + Math.max(0, orders)
                + " | " + UiStrings.ui("Είδη: ") + Math.max(0, items);
    }
}
