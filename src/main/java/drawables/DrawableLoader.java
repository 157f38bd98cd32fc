/*
 * Turns a resource id into a Drawable, and returns null at once for any id of zero or below
 * instead of asking the resources.
 */
package drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/** Loads drawables (vectors too) through AppCompatResources. */
public class DrawableLoader {
    /** Null for an absent id (0, or -1 from a missing XML attribute). */
    public static Drawable loadDrawable(Context context, int resId) {
        if (resId <= 0) {
            return null;
        }
        return AppCompatResources.getDrawable(context, resId);
    }
}
