package com.seltezo.orderprinter;

import org.json.JSONObject;

/**
 * Runnable that, when run, calls a MainActivity method with twelve values fixed at construction,
 * so the call can be queued on a handler, executor or thread and made later.
 */
public final class MainActivity$$ExternalSyntheticLambda294 implements Runnable {
    public final MainActivity f$0;
    public final JSONObject f$1;
    public final String f$2;
    public final AppDatabase.OrderRecord f$3;
    public final AppDatabase.OrderLine f$4;
    /**
     * The int, boolean and double fields are copies taken at construction; the JSON object, record
     * and line are references, so changes made to them before run() are seen by the call.
     */
    public final int f$5;
    public final String f$6;
    public final String f$7;
    public final String f$8;
    public final String f$9;
    public final boolean f$10;
    public final double f$11;
    public final String f$12;

    public MainActivity$$ExternalSyntheticLambda294(MainActivity mainActivity, JSONObject jSONObject, String str, AppDatabase.OrderRecord orderRecord, AppDatabase.OrderLine orderLine, int i, String str2, String str3, String str4, String str5, boolean z, double d, String str6) {
        this.f$0 = mainActivity;
        this.f$1 = jSONObject;
        this.f$2 = str;
        this.f$3 = orderRecord;
        this.f$4 = orderLine;
        this.f$5 = i;
        this.f$6 = str2;
        this.f$7 = str3;
        this.f$8 = str4;
        this.f$9 = str5;
        this.f$10 = z;
        this.f$11 = d;
        this.f$12 = str6;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$saveProductCorrection$229$com_seltezo_orderprinter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
