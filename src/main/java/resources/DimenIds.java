package resources;

public abstract class DimenIds {
    /**
     * Compile-time resource identifier for a dimension value; it must match the generated resource
     * table.
     */
    public static final int resId = 2131165262;
}
