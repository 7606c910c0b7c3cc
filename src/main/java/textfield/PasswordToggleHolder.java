package textfield;

import android.widget.EditText;

/** Only ActionClickListener (its default kind) names this type. */
public abstract class PasswordToggleHolder {
    public EditText editText;

    public abstract void refreshState();
}
