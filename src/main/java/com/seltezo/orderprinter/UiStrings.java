/*
 * Translates the app's Greek interface and message texts into English when English is selected,
 * and otherwise leaves them in Greek. A single static flag decides the mode. setLanguage sets it,
 * language and locale report it, and ui and error use it to pick the text. Both of those read one
 * fixed Greek-to-English table that is built once when the class loads. ui does a plain exact-key
 * lookup. error also reverses the table in Greek mode, rebuilds two messages that carry a table
 * number, and replaces other text that starts with a Greek letter with one generic English
 * message.
 */
package com.seltezo.orderprinter;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class UiStrings {
    public static final String LANGUAGE_KEY = "ui_language";
    /**
     * Starts false, so every text stays Greek until setLanguage("en") is called. It is volatile,
     * so a change made on one thread is seen by later reads on other threads without locking.
     */
    private static volatile boolean english;
    /**
     * Built once during class initialisation, which finishes before any static method here can
     * run, so ui and error never see a partly filled table. Keys are the exact Greek texts and
     * values are their English forms.
     */
    private static final Map<String, String> ENGLISH = englishStrings();

    /**
     * Private, so no other class can create an instance and everything goes through the static
     * members.
     */
    private UiStrings() {
    }

    /**
     * Only the exact, case-sensitive string "en" switches to English. "EN", "en-GB", any other
     * code and null all select Greek. Calling equals on the literal means a null language needs no
     * separate check.
     */
    public static void setLanguage(String language) {
        english = "en".equals(language);
    }

    /**
     * Returns the code for the current mode. Passing it back to setLanguage restores the same
     * mode, since Greek reports "el" and "el" is not "en".
     */
    public static String language() {
        return english ? "en" : "el";
    }

    /**
     * English uses the United Kingdom locale and Greek uses Greek for Greece, so the result always
     * agrees with language(). In Greek mode a new locale object is built on each call, and it
     * equals the earlier ones.
     */
    public static Locale locale() {
        return english ? Locale.UK : new Locale("el", "GR");
    }

    /**
     * Translates a whole interface string by exact match. In English mode ui("Ρυθμίσεις") gives
     * "Settings", while "Ρυθμίσεις " with an extra space, or "Τραπέζι 5", is not a key and comes
     * back unchanged. A text that joins a key with other words only matches if each piece is
     * translated on its own.
     */
    public static String ui(String greek) {
        // In Greek mode the input is already the wanted text, so no lookup happens. A null input
        // is returned as null in both modes and is never passed to the map.
        if (!english || greek == null) return greek;
        String translated = ENGLISH.get(greek);
        // Text with no entry falls back to the Greek original, so a missing entry shows Greek
        // rather than nothing.
        return translated != null ? translated : greek;
    }

    /**
     * Localises a message in both directions. Greek mode maps English back to Greek. English mode
     * tries, in order, an exact key, two patterns that carry a table number, and a generic
     * fallback for Greek text. The order matters: "Το τραπέζι δεν βρέθηκε." starts with the
     * occupied-table prefix, but the exact lookup catches it first.
     */
    public static String error(String message) {
        // A null message returns null in either mode.
        if (message == null) return null;
        if (!english) {
            // Linear scan of the whole table, comparing values, so "Invalid request." turns into
            // "Μη έγκυρο αίτημα.". Because the map keeps insertion order, if two keys shared one
            // English value, the entry put first would win.
            for (Map.Entry<String, String> entry : ENGLISH.entrySet()) {
                if (message.equals(entry.getValue())) return entry.getKey();
            }
            // A message with no matching English value, including one that is already Greek, is
            // returned as it is.
            return message;
        }
        String translated = ENGLISH.get(message);
        // An exact key wins before any pattern or fallback below.
        if (translated != null) return translated;
        String openedPrefix = "Η παραγγελία βρίσκεται ήδη στο τραπέζι ";
        // Matches a Greek message that has the table number between this prefix and a final full
        // stop.
        if (message.startsWith(openedPrefix) && message.endsWith(".")) {
            // The substring keeps the trailing full stop. "Η παραγγελία βρίσκεται ήδη στο τραπέζι
            // 12." gives table "12.", and the result is "The order is already at table 12.", still
            // ending with its stop.
            String table = message.substring(openedPrefix.length());
            return "The order is already at table " + table;
        }
        String occupiedPrefix = "Το τραπέζι ";
        String occupiedSuffix = " έχει ήδη ανοιχτή παραγγελία.";
        if (message.startsWith(occupiedPrefix) && message.endsWith(occupiedSuffix)) {
            // Cuts off both the prefix and the suffix. "Το τραπέζι 7 έχει ήδη ανοιχτή παραγγελία."
            // gives table "7" and the result "Table 7 already has an open order.". The English
            // suffix adds back the full stop that was removed.
            String table = message.substring(occupiedPrefix.length(), message.length() - occupiedSuffix.length());
            return "Table " + table + " already has an open order.";
        }
        // An untranslated message whose first letter is Greek gets a generic English text.
        for (int i = 0; i < message.length(); i++) {
            // Digits, spaces and punctuation are skipped, and only the first letter decides. "500:
            // σφάλμα" is judged by σ and gets the generic text, while "HTTP 500" is judged by H
            // and stays as it is.
            char character = message.charAt(i);
            if (Character.isLetter(character)) {
                // The range is the Greek and Coptic block, which holds both plain and accented
                // Greek letters such as ά. Letters outside it count as not Greek.
                if (character >= '\u0370' && character <= '\u03FF') {
                    return "The request could not be completed. Try again or contact your administrator.";
                }
                // The first letter is not Greek, so the scan stops and the message is returned
                // unchanged.
                break;
            }
        }
        // Also reached when the message has no letters at all, such as "500".
        return message;
    }

    /**
     * Builds the Greek-to-English table. Keys must equal the Greek text exactly, including case,
     * leading and trailing spaces and punctuation, because ui and error compare whole strings.
     */
    private static Map<String, String> englishStrings() {
        // Insertion order is kept, so the reverse scan in error walks the entries in the order
        // listed below. Putting the same key twice would replace its value but keep its first
        // position.
        Map<String, String> strings = new LinkedHashMap<>();
        // AppUpdateManager: update check, download, APK checks, install and notification.
        strings.put("Η εγκατάσταση δεν ολοκληρώθηκε: ", "The installation did not complete: ");
        strings.put("Η εγκατάσταση δεν ολοκληρώθηκε. Πατήστε ξανά για επανάληψη.", "The installation did not complete. Tap again to retry.");
        // This entry and the next are the two sides of a sentence around a version number. Each
        // gives its own English piece, with the spaces kept in the same places.
        strings.put("Η έκδοση ", "Version ");
        strings.put(" είναι διαθέσιμη.", " is available.");
        strings.put("Εγκατάσταση ενημέρωσης...", "Installing update...");
        strings.put("Γίνεται λήψη από τον EasyOrders server...", "Downloading from the EasyOrders server...");
        strings.put("Έλεγχος για ενημέρωση...", "Checking for updates...");
        strings.put("Δεν ήταν δυνατός ο έλεγχος του server: ", "Could not check the server: ");
        strings.put("Δεν υπάρχει δημοσιευμένη ενημέρωση.", "No update has been published.");
        strings.put("Ο server επέστρεψε μη έγκυρα στοιχεία ενημέρωσης.", "The server returned invalid update details.");
        strings.put("Η εφαρμογή είναι ενημερωμένη.", "The app is up to date.");
        strings.put("Δεν υπάρχει διαθέσιμη ενημέρωση.", "No update is available.");
        strings.put("Έλεγχος του πακέτου ενημέρωσης...", "Checking the update package...");
        strings.put("Η λήψη απέτυχε: ", "Download failed: ");
        // This is a separate key from "Η έκδοση " above. Without the article it is a different
        // string, with its own translation.
        strings.put("Έκδοση ", "New version ");
        strings.put(". Εγκατάσταση όταν είστε έτοιμοι από τις Ρυθμίσεις.", ". Install it from Settings when you are ready.");
        strings.put("Διαθέσιμη ενημέρωση EasyOrders", "EasyOrders update available");
        strings.put("Ενημερώσεις εφαρμογής", "App updates");
        strings.put("Ήσυχες ειδοποιήσεις όταν υπάρχει νέα έκδοση EasyOrders.", "Quiet notifications when a new EasyOrders version is available.");
        strings.put("Το αποθηκευμένο πακέτο δεν είναι έγκυρο. Θα γίνει νέα λήψη.", "The saved package is not valid. It will be downloaded again.");
        strings.put("Μη έγκυρο μέγεθος APK", "Invalid APK size");
        strings.put("Δεν δημιουργήθηκε ο φάκελος ενημερώσεων", "The updates folder could not be created");
        strings.put("Το μέγεθος του server δεν ταιριάζει", "The size reported by the server does not match");
        strings.put("Το APK ξεπέρασε το αναμενόμενο μέγεθος", "The APK is larger than expected");
        strings.put("Το SHA-256 του APK δεν ταιριάζει", "The APK's SHA-256 does not match");
        strings.put("Δεν αποθηκεύτηκε το APK", "The APK could not be saved");
        strings.put("Μη έγκυρο αρχείο APK", "Invalid APK file");
        strings.put("Το APK δεν ανήκει στην EasyOrders", "The APK does not belong to EasyOrders");
        strings.put("Ο κωδικός έκδοσης του APK δεν ταιριάζει", "The APK's version code does not match");
        strings.put("Η υπογραφή του APK δεν ταιριάζει", "The APK's signature does not match");
        strings.put("Επιτρέψτε μία φορά την εγκατάσταση από την EasyOrders και επιστρέψτε.", "Allow installs from EasyOrders once, then come back.");
        strings.put("Η εγκατάσταση δεν ξεκίνησε: ", "The installation did not start: ");
        strings.put("Δεν βρέθηκε ο εγκαταστάτης εφαρμογών Android", "The Android app installer was not found");

        // HistoryText: report titles, range lines and notes.
        strings.put("ώρα Ελλάδας", "Greece time");
        strings.put("Αναφορά περιόδων ημέρας", "Day periods report");
        strings.put("Αναφορά όλων των περιόδων", "All periods report");
        strings.put("Αναφορά επιλεγμένων περιόδων", "Selected periods report");
        strings.put("Περίοδος #", "Period #");
        strings.put("Αναφορά περιόδου", "Period report");
        strings.put("Αναφορά ημέρας", "Day report");
        strings.put("Όλο το ιστορικό", "Full history");
        strings.put("ΑΝΑΦΟΡΑ ΠΕΡΙΟΔΟΥ", "PERIOD REPORT");
        strings.put("ΑΝΑΦΟΡΑ ΠΕΡΙΟΔΩΝ ΗΜΕΡΑΣ", "DAY PERIODS REPORT");
        strings.put("ΑΠΟΘΗΚΕΥΜΕΝΕΣ ΠΕΡΙΟΔΟΙ", "SAVED PERIODS");
        strings.put("ΕΠΙΛΕΓΜΕΝΕΣ ΠΕΡΙΟΔΟΙ", "SELECTED PERIODS");
        strings.put("ΑΝΑΦΟΡΑ ΗΜΕΡΑΣ", "DAY REPORT");
        strings.put("ΟΛΟ ΤΟ ΙΣΤΟΡΙΚΟ", "FULL HISTORY");
        // Differs from the " έως " key further down only by the leading space, and the two
        // translate differently, as "until " and " to ".
        strings.put("έως ", "until ");
        strings.put("ΧΩΡΙΣ ΚΑΤΗΓΟΡΙΑ", "NO CATEGORY");
        strings.put("Ημερομηνία υπηρεσίας: ", "Service date: ");
        strings.put("Αποθηκευμένες περίοδοι: ", "Saved periods: ");
        strings.put("Ημερομηνία: ", "Date: ");
        strings.put("Παραγγελίες που άνοιξαν 00:00–24:00", "Orders opened 00:00–24:00");
        strings.put("Από ", "From ");
        strings.put(" έως ", " to ");
        strings.put("Περιλαμβάνει την τρέχουσα περίοδο, έως ", "Includes the current period, up to ");
        strings.put("Τα ποσά περιλαμβάνουν κατανομή στρογγυλοποίησης, ώστε οι ημέρες να συμφωνούν με την περίοδο.", "Amounts include a rounding allocation so that the days match the period.");
        // Singular and plural are separate keys. The count 1 is written into this text, while the
        // plural key starts with a space and leaves the number outside the key.
        strings.put("1 αλλαγή μετά το κλείσιμο περιμένει έλεγχο", "1 change after closing is awaiting review");
        strings.put(" και δεν περιλαμβάνεται στα σύνολα.", " and is not included in the totals.");
        strings.put(" αλλαγές μετά το κλείσιμο περιμένουν έλεγχο", " changes after closing are awaiting review");
        strings.put(" και δεν περιλαμβάνονται στα σύνολα.", " and are not included in the totals.");
        strings.put("Παραγγελίες: ", "Orders: ");
        strings.put("Είδη: ", "Items: ");

        // MainActivity: main screens and settings.
        strings.put("Σύνδεση", "Sign in");
        strings.put("Όνομα χρήστη", "User name");
        strings.put("Κωδικός πρόσβασης", "Password");
        strings.put("Δεν ήταν δυνατή η σύνδεση με τον server.", "Could not connect to the server.");
        strings.put("Κάτι πήγε στραβά. Δοκιμάστε ξανά.", "Something went wrong. Try again.");
        strings.put("Ιστορικό", "History");
        strings.put("Περίοδοι", "Periods");
        strings.put("Ρυθμίσεις", "Settings");
        strings.put("Πρόσθετο παραγγελιών QR", "QR ordering add-on");
        strings.put("Οι παραγγελίες QR είναι απενεργοποιημένες για αυτόν τον λογαριασμό.", "QR ordering is off for this account.");
        strings.put("Γλώσσα", "Language");
        strings.put("Ενημέρωση εφαρμογής", "App update");
        strings.put("Τρέχουσα έκδοση: ", "Current version: ");
        strings.put("Διαθέσιμη έκδοση: ", "Available version: ");
        strings.put("Εγκατάσταση ενημέρωσης", "Install update");
        strings.put("Έλεγχος για ενημέρωση", "Check for updates");
        strings.put("Αποσύνδεση", "Sign out");
        strings.put("Νέο αίτημα από QR τραπεζιού.", "New request from a table QR.");
        strings.put("Έλεγχος εκτύπωσης", "Check printing");
        // This opening and the next entry's ending surround a table number that is not in the
        // table. The ending's first mark closes the Greek question, and the English side turns it
        // into "?".
        strings.put("Τυπώθηκε το δελτίο για το τραπέζι ", "Did the ticket print for table ");
        strings.put("; Αν όχι, τυπώστε το ξανά.", "? If not, print it again.");
        strings.put("Νέα εκτύπωση", "Print again");
        strings.put("Τυπώθηκε", "It printed");
        strings.put("Σύνολο: ", "Total: ");
        strings.put("Εκτυπωτής", "Printer");
        strings.put("Εκτύπωση", "Print");
        strings.put("Δεν υπάρχει εκτυπωτής για την αναφορά.", "There is no printer for the report.");
        strings.put("Η αναφορά τυπώθηκε.", "The report printed.");
        strings.put("Ο εκτυπωτής δεν απάντησε: ", "The printer did not answer: ");
        strings.put("Ώρα", "Time");
        strings.put("Σύνολο", "Total");
        strings.put("ΤΕΛΟΣ", "END");

        // OrderAttribution: who took and handled an order.
        strings.put("Παραγγελιοληψία: ", "Order taken by: ");
        strings.put("Άγνωστος", "Unknown");
        strings.put("Χειρίστηκαν: ", "Handled by: ");

        // PasswordPolicy: password length errors.
        strings.put("Ο κωδικός πρόσβασης θέλει τουλάχιστον 8 χαρακτήρες.", "The password needs at least 8 characters.");
        strings.put("Ο κωδικός πρόσβασης είναι πολύ μεγάλος.", "The password is too long.");

        // ReportTicketFactory: printed report rows.
        strings.put("ΠΡΟΪΟΝ", "PRODUCT");
        strings.put("ΠΡΟΣΘΕΤΑ", "EXTRAS");
        strings.put("Δωρεάν", "Free");
        // Lookups are case-sensitive, so the capital and mixed-case forms of the same word each
        // need an entry, with matching case in English.
        strings.put("ΧΩΡΙΣ", "WITHOUT");
        strings.put("Χωρίς", "Without");

        // SavedHistoryController: saved history screen, order cards and pickers.
        strings.put("Το ιστορικό άλλαξε στο μεταξύ. Η επιλογή ανανεώθηκε.", "The history changed in the meantime. The selection was refreshed.");
        strings.put("Το αποθηκευμένο ιστορικό χρειάζεται την επόμενη ενημέρωση του server του EasyOrders.", "Saved history needs the next EasyOrders server update.");
        strings.put("Το ιστορικό άλλαξε στο μεταξύ. Ανανεώστε την επιλογή.", "The history changed in the meantime. Refresh the selection.");
        strings.put("Ο server δεν μπορεί να υπολογίσει σωστά τα όρια της ημέρας. Επιλέξτε περίοδο αντί για ημερομηνία.", "The server cannot work out the day's boundaries correctly. Choose a period instead of a date.");
        strings.put("Η περίοδος δεν βρέθηκε. Επιλέξτε άλλη.", "The period was not found. Choose another one.");
        strings.put("Μια παλιά περίοδος αυτής της ημέρας έχει μόνο σύνολα, χωρίς παραγγελίες, οπότε δεν βγαίνει σύνολο ημέρας. Δείτε την ως περίοδο.", "An old period of this day has only totals, without orders, so there is no day total. View it as a period.");
        strings.put("Μια αποθηκευμένη περίοδος δεν συμφωνεί με τα σύνολά της, οπότε δεν βγαίνει σύνολο ημέρας. Δείτε την ως περίοδο.", "A saved period does not match its totals, so there is no day total. View it as a period.");
        strings.put("Το αποθηκευμένο ιστορικό είναι διαθέσιμο μόνο στον διαχειριστή.", "Saved history is only available to the administrator.");
        strings.put("Η επιλογή δεν είναι έγκυρη.", "The selection is not valid.");
        strings.put("Το ιστορικό δεν φορτώθηκε: ", "The history did not load: ");
        strings.put("Φόρτωση...", "Loading...");
        // The Greek text quotes the button name with « » and the English text uses curly quotes,
        // so a text with other quote marks will not match.
        strings.put("Δεν υπάρχουν ακόμη αποθηκευμένες περίοδοι. Μια περίοδος αποθηκεύεται με το «Κλείσιμο περιόδου» στο τρέχον ιστορικό.", "There are no saved periods yet. A period is saved with “Close period” in the current history.");
        strings.put("Όλα", "All");
        strings.put("Ημερομηνία", "Date");
        strings.put("Περίοδος", "Period");
        strings.put("επιλεγμένο", "selected");
        strings.put("Προηγούμενη ημέρα", "Previous day");
        strings.put("Επιλογή ημερομηνίας", "Choose date");
        strings.put("Επόμενη ημέρα", "Next day");
        strings.put("Επιλογή περιόδου", "Choose period");
        strings.put("Όλες οι αποθηκευμένες περίοδοι μαζί με την τρέχουσα.", "All saved periods together with the current one.");
        strings.put("Δοκιμάστε ξανά", "Try again");
        strings.put("Για κάποιες παλιές περιόδους υπάρχουν μόνο τα σύνολα, χωρίς τις παραγγελίες τους.", "Some old periods only have their totals, without their orders.");
        strings.put("Παραγγελίες", "Orders");
        strings.put("Είδη", "Items");
        strings.put("Πωλήσεις", "Sales");
        strings.put("Αναφορά και εκτύπωση", "Report and print");
        strings.put("Ανανέωση", "Refresh");
        strings.put("Δεν υπάρχουν διαθέσιμες παραγγελίες για αυτή την επιλογή.", "No orders are available for this selection.");
        strings.put("Δεν υπάρχουν παραγγελίες σε αυτή την επιλογή.", "There are no orders in this selection.");
        strings.put("Περισσότερες παραγγελίες", "More orders");
        strings.put("Τραπέζι ", "Table ");
        strings.put("Αποθηκευμένη περίοδος", "Saved period");
        strings.put("Τρέχουσα περίοδος", "Current period");
        strings.put("Σε αναμονή ελέγχου", "Awaiting review");
        strings.put("Δεν περιλαμβάνεται στα σύνολα της περιόδου.", "Not included in the period totals.");
        strings.put("Ακυρωμένη", "Cancelled");
        strings.put("Ανοιχτή", "Open");
        strings.put("Κλειστή", "Closed"); // order status that can reach ui(status)
        strings.put("Κλείσιμο", "Close");
        strings.put("Άνοιγμα", "Expand");
        strings.put(" ιστορικού για τραπέζι ", " history for table ");
        strings.put(" είδη", " items");
        strings.put("Ποσό άγνωστο", "Amount unknown");
        strings.put("Αλλαγές σε αναμονή ελέγχου", "Changes awaiting review");
        strings.put("Τελική παραγγελία", "Final order");
        strings.put("Ακύρωση όλης της παραγγελίας.", "Cancellation of the whole order.");
        strings.put("Χωρίς αλλαγή προϊόντων.", "No product changes.");
        strings.put("Η παραγγελία ακυρώθηκε.", "The order was cancelled.");
        strings.put("Δεν υπάρχουν ενεργά προϊόντα.", "There are no active products.");
        strings.put("Ενημερώσεις", "Updates");
        strings.put("Νέα παραγγελία", "New order"); // the server's history event types
        strings.put("Προσθήκη", "Addition");
        strings.put("Ακύρωση", "Cancellation");
        strings.put("Ακύρωση μετά το κλείσιμο", "Cancellation after closing");
        strings.put("Διόρθωση μετά το κλείσιμο", "Correction after closing");
        strings.put("Ενημέρωση μετά το κλείσιμο", "Update after closing");
        strings.put("Χωρίς: ", "Without: ");
        strings.put("Μετρητές: ", "Counters: ");
        strings.put("Σχόλιο: ", "Comment: ");
        strings.put("Πακέτο", "Takeaway");
        strings.put("Αποθηκευμένες περίοδοι", "Saved periods");
        strings.put("Δεν υπάρχουν ακόμη αποθηκευμένες περίοδοι.", "There are no saved periods yet.");
        strings.put("Παλαιότερες περίοδοι", "Older periods");
        strings.put(" παραγγελίες", " orders");
        strings.put("Άκυρο", "Cancel");
        strings.put("Προηγούμενος μήνας", "Previous month");
        strings.put("Επόμενος μήνας", "Next month");
        strings.put("Σήμερα", "Today");

        // SavedPeriodsController: saved periods list, management and removal.
        strings.put("Ο server χρειάζεται ενημέρωση για τη διαχείριση περιόδων.", "The server needs an update to manage periods.");
        strings.put("Πίσω στις αποθηκευμένες περιόδους", "Back to saved periods");
        strings.put("Όλες οι αποθηκευμένες περίοδοι", "All saved periods");
        strings.put("Τέλος διαχείρισης", "Done managing");
        strings.put("Διαχείριση περιόδων", "Manage periods");
        strings.put("Επιλεγμένες περίοδοι: ", "Selected periods: ");
        strings.put("Αφαίρεση επιλεγμένων", "Remove selected");
        strings.put("Αφαίρεση όλων των αποθηκευμένων περιόδων", "Remove all saved periods");
        strings.put("Επιλογή περιόδου #", "Select period #");
        strings.put("Αφαίρεση", "Remove");
        strings.put("Δεν υπάρχουν αποθηκευμένες περίοδοι για αυτή την ημερομηνία.", "There are no saved periods for this date.");
        strings.put("Δεν υπάρχουν αποθηκευμένες περίοδοι.", "There are no saved periods.");
        strings.put("Αφαίρεση αποθηκευμένων περιόδων;", "Remove saved periods?");
        strings.put("Περίοδοι που θα αφαιρεθούν: ", "Periods to remove: ");
        strings.put("Θα αφαιρεθούν από το αποθηκευμένο ιστορικό. Η τρέχουσα υπηρεσία και οι ενεργές παραγγελίες δεν επηρεάζονται.", "They will be removed from the saved history. The current service and active orders are not affected.");

        // ServiceTermsController: service terms gate.
        strings.put("Όροι χρήσης υπηρεσίας", "Terms of service");
        strings.put("Αποθήκευση...", "Saving...");
        strings.put("Ναι", "Yes");
        // Both sides keep the same {0} and {1} markers, so whatever fills them in works the same
        // on either language.
        strings.put("Έχω διαβάσει τους {0} και την {1}.", "I have read the {0} and the {1}.");
        strings.put("Όρους χρήσης υπηρεσίας", "Terms of Service");
        strings.put("Πολιτική απορρήτου", "Privacy Policy");
        strings.put("Φόρτωση όρων χρήσης...", "Loading terms of use...");
        strings.put("Επανάληψη", "Retry");
        strings.put("Για να συνεχίσετε, πρέπει να αποδεχτείτε τους όρους χρήσης. Αποδέχεστε;", "To continue, you must accept the terms of use. Do you accept?");
        strings.put("Όχι", "No");
        strings.put("Η αποδοχή δεν αποθηκεύτηκε. Δοκιμάστε ξανά.", "Your acceptance was not saved. Try again.");

        // Messages of the EasyOrders server, translated by UiStrings.error.
        strings.put("Λάθος όνομα χρήστη ή κωδικός πρόσβασης.", "Wrong user name or password.");
        strings.put("Η συνεδρία έληξε. Συνδεθείτε ξανά.", "The session has expired. Sign in again.");
        strings.put("Μη έγκυρο αίτημα.", "Invalid request.");
        strings.put("Δεν βρέθηκε.", "Not found.");
        strings.put("Δεν έχετε δικαίωμα για αυτή την ενέργεια.", "You do not have permission for this action.");
        strings.put("Η υπηρεσία QR δεν είναι ενεργή για αυτό το κατάστημα.", "The QR service is not active for this venue.");
        strings.put("Συμπληρώθηκε το όριο αιτημάτων QR.", "The QR request limit has been reached.");
        strings.put("Οι κλήσεις σερβιτόρου και τα αιτήματα λογαριασμού είναι σε παύση.", "Waiter calls and bill requests are paused.");
        strings.put("Οι παραγγελίες QR είναι σε παύση.", "QR orders are paused.");
        strings.put("Η παραγγελία δεν είναι έγκυρη.", "The order is not valid.");
        strings.put("Το τραπέζι δεν βρέθηκε.", "The table was not found.");
        strings.put("Το αίτημα δεν βρέθηκε.", "The request was not found.");
        strings.put("Το αίτημα δεν επιτρέπει πλέον αυτή την ενέργεια.", "The request no longer allows this action.");
        strings.put("Το αίτημα άλλαξε στο μεταξύ. Ανανεώστε τη λίστα.", "The request changed meanwhile. Refresh the list.");
        strings.put("Το δελτίο δεν χρειάζεται εκτύπωση.", "The ticket does not need printing.");
        strings.put("Το μενού άλλαξε σε άλλη συσκευή. Ελέγξτε το κείμενο και αποθηκεύστε ξανά.", "The menu changed on another device. Check the text and save again.");
        // The limit of 160 is only part of the message text here. Nothing in this class checks any
        // length.
        strings.put("Το αγγλικό κείμενο είναι πολύ μεγάλο (έως 160 χαρακτήρες).", "The English text is too long (up to 160 characters).");
        strings.put("Η περίοδος δεν βρέθηκε.", "The period was not found.");
        strings.put("Σφάλμα του server. Δοκιμάστε ξανά.", "Server error. Try again.");

        // The map is kept only in the private ENGLISH field, and after this returns it is read,
        // never changed, by ui and error.
        return strings;
    }
}
