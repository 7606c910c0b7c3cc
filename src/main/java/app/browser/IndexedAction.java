package app.browser;

import android.app.Dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class IndexedAction extends Lambda implements Function0 {
    public final int index;
    public final Dialog dialog;

    public IndexedAction(int index, Dialog dialog) {
        super(0);
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        // Index 0 is close; the dismiss listener destroys the WebView and frees the slot.
        if (this.index == 0) {
            this.dialog.dismiss();
        }
        return Unit.INSTANCE;
    }
}
