/*
 * Runs the consent screen that must be passed before continuing: it fetches the account's terms
 * status, goes straight to the accepted callback when the server reports acceptance, and otherwise
 * shows a card with a checkbox, links to the terms and privacy pages, and yes and no buttons.
 * Network calls run on plain threads and hand their results back through runOnUiThread, where the
 * gate request id and the active check drop replies that arrive after a newer request or after the
 * screen is gone. document, checked, busy, saving and error form the screen state, and draw
 * rebuilds every view from them. Callers place view() on screen and call load to start.
 */
package com.seltezo.orderprinter;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class ServiceTermsController {
  static final String VERSION = "2026-11-12";
  /**
   * Matches single-digit placeholders such as {0} and {1} in translated templates, both for the
   * checkbox description and for the linked consent sentence.
   */
  private static final java.util.regex.Pattern SLOT = java.util.regex.Pattern.compile("\\{(\\d)\\}");
  private final SavedHistoryController.Ui ui; private final SavedHistoryController.Source source;
  private final LinearLayout root; private final HistoryRules.Gate gate = new HistoryRules.Gate();
  private final BooleanSupplier active; private final Consumer<String> accepted; private final Runnable back;
  /**
   * document is the last loaded terms reply and supplies the version and sha256 sent on
   * acceptance; busy covers any request in flight, saving covers only the acceptance post, and
   * error is empty when there is nothing to show.
   */
  private JSONObject document; private boolean checked, busy, saving; private String error = "";

  ServiceTermsController(SavedHistoryController.Ui ui, SavedHistoryController.Source source,
      BooleanSupplier active, Consumer<String> accepted, Runnable back) {
    this.ui = ui; this.source = source; this.active = active; this.accepted = accepted; this.back = back;
    root = ui.vertical(); root.setGravity(Gravity.CENTER); root.setPadding(ui.dp(16), ui.dp(24), ui.dp(16), ui.dp(24));
    root.setBackgroundColor(ui.subtleSurfaceColor());
  }

  ScrollView view() {
    ScrollView scroll = new ScrollView(ui.context()); scroll.setFillViewport(true); scroll.addView(root);
    // Applying the system window insets as padding keeps the card clear of the status and
    // navigation bars; requestApplyInsets asks for an inset pass so the listener runs for this
    // view.
    scroll.setBackgroundColor(ui.subtleSurfaceColor()); scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom()); return insets;
    }); scroll.requestApplyInsets(); return scroll;
  }

  /**
   * Starts a new gate request without sending anything, so callbacks from earlier load or accept
   * calls fail gate.accepts and are ignored.
   */
  void cancel() { gate.begin(); }
  void load() {
    long requestId = gate.begin(); busy = true; error = ""; draw();
    new Thread(() -> {
      try {
        JSONObject loaded = source.get("/api/account/terms");
        ui.runOnUiThread(() -> {
          if (!gate.accepts(requestId) || !active.getAsBoolean()) return;
          busy = false;
          // When the server already records acceptance, no card is drawn and the caller moves on
          // with the accepted version.
          if (loaded.optBoolean("accepted")) accepted.accept(loaded.optString("version"));
          else {
            // The tick survives a reload of the same document, compared by sha256, but is cleared
            // on a first load or for changed terms, so consent is not carried over to a different
            // text.
            if (document == null || !document.optString("sha256").equals(loaded.optString("sha256"))) checked = false;
            document = loaded; draw();
          }
        });
      } catch (Exception problem) {
        ui.runOnUiThread(() -> {
          if (!gate.accepts(requestId) || !active.getAsBoolean()) return;
          // busy is cleared before draw so that the retry button comes back enabled.
          busy = false; error = ui.errorText(problem); draw();
        });
      }
    }).start();
  }

  private void draw() {
    root.removeAllViews(); LinearLayout card = ui.card(); card.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
    TextView title = ui.sectionTitle(UiStrings.ui("Όροι χρήσης υπηρεσίας"));
    ui.textSize(title, 20); card.addView(title, ui.fullWidthParams(10));
    // Any language other than English falls back to Greek for the legal page links and for the
    // language sent on acceptance.
    String language = UiStrings.language().equals("en") ? "en" : "el";
    Button accept = ui.primaryButton(UiStrings.ui(saving ? "Αποθήκευση..." : "Ναι"));
    // The accept button starts disabled and is enabled below only once a document is loaded, the
    // box is ticked and no request is in flight.
    enable(accept, false);
    if (document != null) {
      CheckBox box = new CheckBox(ui.context()); box.setChecked(checked); box.setEnabled(!busy);
      box.setButtonTintList(ColorStateList.valueOf(ui.primaryColor())); box.setMinHeight(ui.dp(48)); box.setMinWidth(ui.dp(48));
      // The visible label is built from spans, so the same wording is passed to accessibility
      // services through fill.
      box.setContentDescription(fill(UiStrings.ui("Έχω διαβάσει τους {0} και την {1}."),
          UiStrings.ui("Όρους χρήσης υπηρεσίας"), UiStrings.ui("Πολιτική απορρήτου")));
      box.setOnCheckedChangeListener((view, isChecked) -> { checked = isChecked; enable(accept, isChecked && !busy); });
      LinearLayout row = ui.row(); row.addView(box); row.addView(consentText(language, box),
          new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      card.addView(row, ui.fullWidthParams(10)); enable(accept, checked && !busy);
      accept.setOnClickListener(view -> accept(language));
    } else if (error.isEmpty()) card.addView(ui.small(UiStrings.ui("Φόρτωση όρων χρήσης...")), ui.fullWidthParams(10));

    if (!error.isEmpty()) {
      TextView failure = ui.small(error); failure.setTextColor(ui.dangerColor());
      card.addView(failure, ui.fullWidthParams(8));
      Button retry = ui.secondaryButton(UiStrings.ui("Επανάληψη"));
      retry.setEnabled(!busy); retry.setOnClickListener(view -> load()); card.addView(retry, ui.fullWidthParams(10));
    }
    card.addView(ui.small(UiStrings.ui("Για να συνεχίσετε, πρέπει να αποδεχτείτε τους όρους χρήσης. Αποδέχεστε;")),
        ui.fullWidthParams(16));
    LinearLayout buttons = ui.row(); Button cancel = ui.secondaryButton(UiStrings.ui("Όχι"));
    // Only saving blocks the No button, so the user can still leave while the terms are loading.
    cancel.setEnabled(!saving); cancel.setOnClickListener(view -> back.run());
    buttons.addView(cancel, ui.weightedParams(10)); buttons.addView(accept, ui.weightedParams(0));
    card.addView(buttons, ui.fullWidthParams(0));
    // Caps the card width at 480dp on wide screens.
    LinearLayout sized = new LinearLayout(ui.context()) {
      @Override protected void onMeasure(int width, int height) {
        // For example, with 1200px available and 480dp equal to 960px, the card is measured at
        // exactly 960px; with 800px available, the parent's spec passes through unchanged.
        int maximum = ui.dp(480); int limit = MeasureSpec.getSize(width) > maximum
            ? MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.EXACTLY) : width; super.onMeasure(limit, height);
      }
    };
    sized.setOrientation(LinearLayout.VERTICAL); sized.addView(card);
    root.addView(sized, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  // Placeholders become links; the surrounding text toggles the checkbox.
  private TextView consentText(String language, CheckBox checkbox) {
    String[] titles = {UiStrings.ui("Όρους χρήσης υπηρεσίας"), UiStrings.ui("Πολιτική απορρήτου")};
    // The terms link is built from the loaded document's version rather than from a fixed path.
    String[] urls = {"https://legal-site.example/" + language + "/legal/service-terms/" + document.optString("version") + "/",
        "https://legal-site.example/" + language + "/legal/privacy/"};
    String template = UiStrings.ui("Έχω διαβάσει τους {0} και την {1}."); SpannableStringBuilder text = new SpannableStringBuilder();
    java.util.regex.Matcher match = SLOT.matcher(template); int position = 0;
    while (match.find()) {
      // Text between placeholders goes through words; each digit indexes titles and urls, which
      // hold two entries, so a template may only use {0} and {1}.
      words(text, template.substring(position, match.start()), checkbox); int index = Integer.parseInt(match.group(1));
      String url = urls[index]; int start = text.length(); text.append(titles[index]);
      text.setSpan(new ClickableSpan() {
        @Override public void onClick(View view) { open(url); }
        @Override public void updateDrawState(TextPaint paint) {
          super.updateDrawState(paint); paint.setColor(ui.primaryColor()); paint.setFakeBoldText(true);
        }
      }, start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); position = match.end();
    }
    words(text, template.substring(position), checkbox); TextView view = ui.small("");
    view.setText(text); view.setTextColor(ui.textColor()); ui.textSize(view, 15);
    // LinkMovementMethod delivers taps to the ClickableSpans, and the transparent highlight hides
    // the press colour on tapped ranges.
    view.setMovementMethod(LinkMovementMethod.getInstance()); view.setHighlightColor(Color.TRANSPARENT); return view;
  }

  private static void words(SpannableStringBuilder builder, String value, CheckBox checkbox) {
    // Empty pieces, such as the one before a template that opens with a placeholder, get no span.
    if (value.isEmpty()) return; int start = builder.length(); builder.append(value);
    builder.setSpan(new ClickableSpan() {
      // Toggling follows the box's enabled state, which draw ties to busy.
      @Override public void onClick(View view) { if (checkbox.isEnabled()) checkbox.toggle(); }
      // Leaving updateDrawState empty keeps the plain text from being coloured and underlined like
      // the real links.
      @Override public void updateDrawState(TextPaint paint) { }
    }, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
  }
  private static void enable(Button button, boolean value) {
    // Disabled buttons are also dimmed to 45% opacity.
    button.setEnabled(value); button.setAlpha(value ? 1f : 0.45f);
  }
  private static String fill(String template, String... values) {
    java.util.regex.Matcher match = SLOT.matcher(template); StringBuffer text = new StringBuffer();
    // quoteReplacement keeps any dollar sign or backslash in a translated value literal; for
    // example, {0} and {1} filled with A and B gives A and B.
    while (match.find()) match.appendReplacement(text, java.util.regex.Matcher.quoteReplacement(
        values[Integer.parseInt(match.group(1))])); return match.appendTail(text).toString();
  }
  private void open(String url) {
    // If, for example, no app on the device can open the link, the call throws and the error
    // appears as a toast instead.
    try { ui.context().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    catch (Exception problem) { ui.toast(ui.errorText(problem)); }
  }

  private void accept(String language) {
    // Repeats the button's conditions so that a stale click, or one after leaving the screen, does
    // nothing.
    if (busy || document == null || !checked || !active.getAsBoolean()) return;
    // gate.current rather than begin ties this post to the load that produced document, so a later
    // load or cancel still discards its reply.
    long requestId = gate.current(); busy = true; saving = true; error = ""; draw();
    new Thread(() -> {
      try {
        // version and sha256 identify which terms were shown; a missing key makes getString throw,
        // which lands in the catch and shows an error.
        JSONObject body = new JSONObject().put("accepted", true).put("version", document.getString("version"))
            .put("sha256", document.getString("sha256")).put("language", language);
        JSONObject result = source.post("/api/account/terms/accept", body);
        // When the server reports changed terms, the screen reloads instead, and load clears the
        // tick if the new sha256 differs.
        if (result.optBoolean("terms_changed")) ui.runOnUiThread(() -> { if (gate.accepts(requestId) && active.getAsBoolean()) { busy = false; saving = false; load(); } });
        else if (!result.optBoolean("accepted")) throw new Exception(UiStrings.ui("Η αποδοχή δεν αποθηκεύτηκε. Δοκιμάστε ξανά."));
        else ui.runOnUiThread(() -> { if (gate.accepts(requestId) && active.getAsBoolean()) { busy = false; saving = false; accepted.accept(result.optString("version")); } });
      } catch (Exception problem) {
        ui.runOnUiThread(() -> { if (gate.accepts(requestId) && active.getAsBoolean()) { busy = false; saving = false; error = ui.errorText(problem); draw(); } });
      }
    }).start();
  }
}
