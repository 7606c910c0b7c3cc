package textfield;

/** Only ActionClickListener (kind 3) names this type. */
public abstract class IconClickHolder {
    public abstract void onIconClick();
}
