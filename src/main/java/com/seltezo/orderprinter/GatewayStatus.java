/*
 * Reduces gateway status inputs to one of five display states and supplies a Greek title and
 * description for each. evaluate checks in order: printing disabled or relay-only mode, an
 * unreachable LAN in gateway mode, a missing or out-of-window agent report, an explicit
 * disconnect, and finally whether the agent's reported age plus the time since the report stays
 * within 180 seconds.
 */
package com.seltezo.orderprinter;

final class GatewayStatus {
  enum State {
    RELAY,
    CONFIGURED,
    ONLINE,
    OFFLINE,
    UNAVAILABLE
  }

  private GatewayStatus() {}

  static State evaluate(
      boolean printingEnabled,
      String mode,
      Boolean lanReachable,
      Boolean agentConnected,
      Long agentAgeSeconds,
      Long agentReportedAt,
      long nowMs) {
    if (!printingEnabled || "relay_only".equals(mode)) return State.RELAY;
    if ("gateway".equals(mode) && Boolean.FALSE.equals(lanReachable)) {
      return State.UNAVAILABLE;
    }
    // A report counts only if it is at most 120 s old and at most 30 s ahead of nowMs; otherwise
    // the state is CONFIGURED, not OFFLINE.
    if (agentReportedAt == null
        || agentReportedAt < nowMs - 120000
        || agentReportedAt > nowMs + 30000) {
      return State.CONFIGURED;
    }
    if (Boolean.FALSE.equals(agentConnected)) return State.OFFLINE;
    if (!Boolean.TRUE.equals(agentConnected)
        || agentAgeSeconds == null
        || agentAgeSeconds < 0) return State.CONFIGURED;
    // Age 100 with a report 90 s old gives 190 > 180, so OFFLINE; age 60 with 90 s gives 150,
    // still fresh.
    double elapsedSeconds = Math.max(0, nowMs - agentReportedAt) / 1000.0;
    if (agentAgeSeconds > 180 || elapsedSeconds > 180 - agentAgeSeconds) {
      return State.OFFLINE;
    }
    // A fresh agent shows ONLINE only in direct mode or when the LAN is confirmed reachable;
    // unknown reachability stays CONFIGURED.
    return "direct".equals(mode) || Boolean.TRUE.equals(lanReachable)
        ? State.ONLINE
        : State.CONFIGURED;
  }

  static String title(State state, String mode) {
    // CONFIGURED in direct mode gets its own server-printing wording, in both title and
    // description.
    if (state == State.CONFIGURED && "direct".equals(mode)) {
      return "Εκτύπωση διακομιστή";
    }
    switch (state) {
      case RELAY:
        return "Αναμετάδοση Android";
      case ONLINE:
        return "Η πύλη είναι συνδεδεμένη";
      case OFFLINE:
        return "Χωρίς πρόσφατη σύνδεση πύλης";
      case UNAVAILABLE:
        return "Η υπηρεσία πύλης δεν είναι διαθέσιμη";
      default:
        return "Πύλη καταστήματος";
    }
  }

  static String description(State state, String mode) {
    if (state == State.CONFIGURED && "direct".equals(mode)) {
      return "Η εκτύπωση μέσω διακομιστή έχει ρυθμιστεί. Η σύνδεση κάθε εκτυπωτή "
          + "ελέγχεται ξεχωριστά.";
    }
    switch (state) {
      case RELAY:
        return "Η εκτύπωση χρειάζεται τη ρυθμισμένη συσκευή Android στο δίκτυο του "
            + "καταστήματος.";
      case ONLINE:
        return "Τα δελτία δρομολογούνται μέσω της πύλης του καταστήματος. Η σύνδεση "
            + "κάθε εκτυπωτή ελέγχεται ξεχωριστά.";
      case OFFLINE:
        return "Ελέγξτε την τροφοδοσία και τη σύνδεση Internet της πύλης και δοκιμάστε ξανά.";
      case UNAVAILABLE:
        return "Δεν ήταν δυνατός ο έλεγχος της πύλης. Επικοινωνήστε με τον διαχειριστή της εγκατάστασης.";
      default:
        return "Η πύλη έχει ρυθμιστεί. Δεν υπάρχουν πρόσφατα στοιχεία σύνδεσης.";
    }
  }

}
