/*
 * Multiplies or divides by the static scaleFactor, which must be set before use; at 2.5, 10
 * becomes 25.
 */
package app.filepicker;

public abstract class UnitConverter {
    public static float scaledDensity;
    public static float scaleFactor;

    public static float toPixels(float num) {
        return num * scaleFactor;
    }

    public static float toDp(float num) {
        return num / scaleFactor;
    }
}
