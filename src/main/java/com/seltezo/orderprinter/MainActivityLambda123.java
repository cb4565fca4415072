package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import java.util.List;

import org.json.JSONObject;

/** Forwards the sales period report dialog's show event to MainActivity. */
public final class MainActivityLambda123 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final List list;
    public final JSONObject object;
    public final Spinner spinner;

    public MainActivityLambda123(MainActivity activity, AlertDialog dialog, List list, JSONObject object, Spinner spinner) {
        this.activity = activity;
        this.dialog = dialog;
        this.list = list;
        this.object = object;
        this.spinner = spinner;
    }

    @Override
    public final void onShow(DialogInterface di) {
        activity._lambda$showSalesPeriodReport$184$com_seltezo_orderprinter_MainActivity(dialog, list, object, spinner, di);
    }
}
