/*
 * Routes a view click to one of several actions, chosen by an integer code fixed at construction,
 * and casts the target to the type that code expects. Code 0 runs a Kotlin no-argument function.
 * Code 2 empties a text field and refreshes its holder. Code 3 forwards to an icon-click handler.
 * Every other code, 1 included, toggles password masking on a field.
 */
package app.browser;

import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

import textfield.ClearTextHolder;
import textfield.IconClickHolder;
import textfield.PasswordToggleHolder;

/** Shared click listener; {@code kind} selects the action run on {@code target}. */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Must match the runtime type of target, or the cast in onClick throws ClassCastException.
     */
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                {
                    ((Function0) this.target).invoke();
                    return;
                }
            case 2:
                {
                    ClearTextHolder holder = (ClearTextHolder) this.target;
                    EditText editText = holder.editText;
                    // A holder whose field is null is left untouched, and refreshState is not
                    // called.
                    if (editText != null) {
                        Editable text = editText.getText();
                        if (text != null) {
                            // The Editable is emptied in place, and refreshState then runs so the
                            // holder sees the empty text.
                            text.clear();
                        }
                        holder.refreshState();
                    }
                    return;
                }
            case 3:
                ((IconClickHolder) this.target).onIconClick();
                return;
            default:
                {
                    PasswordToggleHolder holder = (PasswordToggleHolder) this.target;
                    TextView field = holder.editText;
                    if (field != null) {
                        // Read before the transformation swap so the cursor can be put back
                        // afterward; a cursor after the fifth character returns to offset 5.
                        int selectionEnd = field.getSelectionEnd();
                        TextView current = holder.editText;
                        // Toggle between masked and plain text, keeping the cursor position
                        if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                            holder.editText.setTransformationMethod(null);
                        } else {
                            holder.editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                        // A negative end means there is no cursor, so no selection is restored.
                        if (selectionEnd >= 0) {
                            holder.editText.setSelection(selectionEnd);
                        }
                        holder.refreshState();
                    }
                    return;
                }
        }
    }

    /**
     * Shortcut for code 0, where the target is the function run on each click.
     */
    public ActionClickListener(Function0 action) {
        this.kind = 0;
        this.target = action;
    }
}
