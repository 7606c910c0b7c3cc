package textfield;

import android.widget.EditText;

/** Only ActionClickListener (kind 2) names this type. */
public abstract class ClearTextHolder {
    public EditText editText;

    public abstract void refreshState();
}
