/*
 * Runs once after MainActivity's first layout: it unregisters itself, marks the layout ready and
 * sets the about text size to 0.055 times its width, so 400 px gives 22 px, and the consent text
 * gets the same size.
 */
package zaltara.filemanager;

import android.util.TypedValue;
import android.view.ViewTreeObserver;

public class MainActivityLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    MainActivity activity;

    MainActivityLayoutListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout()
    {
        activity.topLevel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        activity.layoutReady = true;
        float newSize = activity.aboutText.getWidth() * 0.055f;
        activity.aboutText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
        activity.setConsentTextSize(newSize);
    }
}
