/*
 * Carries everything one menu-entry edit form needs at save time and hands it, together with the
 * clicked view, to the editor's saveEntity on each click. The listener keeps no logic of its own,
 * so saving behaviour lives entirely in the editor.
 */
package com.seltezo.orderprinter;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * All fields are final and set only by the constructor, so each click passes the same objects
 * captured when the form was built.
 */
public final class GuestMenuEditorSaveListener implements View.OnClickListener {
    public final GuestMenuEditor editor;
    /**
     * The array reference is stored, not its contents, so any element saveEntity writes is seen by
     * every other holder of the same array.
     */
    public final boolean[] saving;
    public final EditText nameInput;
    public final Map<String, Map<String, EditText>> optionInputs;
    public final GuestMenuTranslations.Entry entry;
    public final TextView feedback;
    public final List<EditText> inputs;
    public final Button backButton;
    public final Button save;
    public final GuestMenuTranslations loaded;
    public final LinearLayout page;
    public final String kind;
    public final long id;
    public final GuestMenuTranslations.Draft baseline;
    public final Runnable restore;

    public GuestMenuEditorSaveListener(GuestMenuEditor editor, boolean[] saving, EditText nameInput, Map<String, Map<String, EditText>> optionInputs, GuestMenuTranslations.Entry entry, TextView feedback, List<EditText> inputs, Button backButton, Button save, GuestMenuTranslations loaded, LinearLayout page, String kind, long id, GuestMenuTranslations.Draft baseline, Runnable restore) {
        this.editor = editor;
        this.saving = saving;
        this.nameInput = nameInput;
        this.optionInputs = optionInputs;
        this.entry = entry;
        this.feedback = feedback;
        this.inputs = inputs;
        this.backButton = backButton;
        this.save = save;
        this.loaded = loaded;
        this.page = page;
        this.kind = kind;
        this.id = id;
        this.baseline = baseline;
        this.restore = restore;
    }

    @Override
    public final void onClick(View view) {
        // Arguments follow saveEntity's parameter order, with the clicked view added last.
        this.editor.saveEntity(this.saving, this.nameInput, this.optionInputs, this.entry, this.feedback, this.inputs, this.backButton, this.save, this.loaded, this.page, this.kind, this.id, this.baseline, this.restore, view);
    }
}
