package resources;

public abstract class DimenIds {
    /** Resource identifier of the screen padding dimension. */
    public static final int resId = com.talratia.R.dimen.screen_padding;
}
