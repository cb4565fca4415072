/*
 * Once the sales period report dialog is on screen, hands the dialog, the printer list, the report
 * and the spinner to onSalesPeriodReportShown. Doing this on show means the dialog's views and
 * buttons already exist when the activity method runs.
 */
package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;

/** Forwards the sales period report dialog's show event to MainActivity. */
public final class SalesPeriodReportShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    /**
     * The list is stored by reference, so entries the caller changes after construction still
     * reach the handler.
     */
    public final List<JSONObject> printers;
    public final JSONObject report;
    public final Spinner spinner;

    public SalesPeriodReportShowListener(MainActivity activity, AlertDialog dialog, List<JSONObject> printers, JSONObject report, Spinner spinner) {
        this.activity = activity;
        this.dialog = dialog;
        this.printers = printers;
        this.report = report;
        this.spinner = spinner;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // di is the dialog Android has just shown; it is passed after the captured values.
        activity.onSalesPeriodReportShown(dialog, printers, report, spinner, di);
    }
}
