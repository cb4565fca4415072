/*
 * Lets a click in the print category order dialog act on one category by name. It passes that
 * name, the printer config, the category list, the chosen set and the open dialog to MainActivity.
 */
package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.view.View;

import java.util.List;
import java.util.Set;

/** Forwards a click in the print category order dialog to MainActivity. */
public final class MainActivityLambda303 implements View.OnClickListener {
    public final MainActivity activity;
    public final String categoryName;
    public final AppDatabase.PrinterConfig config;
    public final List categories;
    /**
     * This is the same Set the caller holds, so anything the handler adds or removes is seen by
     * the caller and by any listener built over it.
     */
    public final Set chosen;
    /**
     * Kept so the handler can reach the open dialog from a click on one of its views.
     */
    public final AlertDialog dialog;

    public MainActivityLambda303(MainActivity activity, String categoryName, AppDatabase.PrinterConfig config, List categories, Set chosen, AlertDialog dialog) {
        this.activity = activity;
        this.categoryName = categoryName;
        this.config = config;
        this.categories = categories;
        this.chosen = chosen;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        activity._lambda$showPrintCategoryOrderDialog$280$com_seltezo_orderprinter_MainActivity(categoryName, config, categories, chosen, dialog, view);
    }
}
