/*
 * Captures everything one product correction save needs into a Runnable, so MainActivity can
 * perform the save whenever it runs. That includes the request payload and endpoint, the order
 * record and line, the line's position, its new values, the void flag, the price and the reason.
 * Primitives are copied at construction, while the JSON payload, record and line are references
 * whose later changes still reach the handler.
 */
package com.seltezo.orderprinter;

import org.json.JSONObject;

/** Runs a step of saving a product correction in MainActivity. */
public final class MainActivityLambda245 implements Runnable {
    public final MainActivity activity;
    public final JSONObject payload;
    public final String endpoint;
    public final AppDatabase.OrderRecord record;
    public final AppDatabase.OrderLine line;
    /**
     * The position is copied at construction, so it does not shift if lines are reordered before
     * run().
     */
    public final int index;
    public final String name;
    public final String note;
    public final String unit;
    public final String code;
    /**
     * Copied as values at construction, together with price below, and not updated afterwards.
     */
    public final boolean isVoid;
    public final double price;
    public final String reason;

    public MainActivityLambda245(MainActivity activity, JSONObject payload, String endpoint, AppDatabase.OrderRecord record, AppDatabase.OrderLine line, int index, String name, String note, String unit, String code, boolean isVoid, double price, String reason) {
        this.activity = activity;
        this.payload = payload;
        this.endpoint = endpoint;
        this.record = record;
        this.line = line;
        this.index = index;
        this.name = name;
        this.note = note;
        this.unit = unit;
        this.code = code;
        this.isVoid = isVoid;
        this.price = price;
        this.reason = reason;
    }

    @Override
    public final void run() {
        // The constructor's order is kept when forwarding, without the activity.
        activity._lambda$saveProductCorrection$204$com_seltezo_orderprinter_MainActivity(payload, endpoint, record, line, index, name, note, unit, code, isVoid, price, reason);
    }
}
