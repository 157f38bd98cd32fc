/*
 * A label row whose tap only plays key feedback and passes the row's index and viewId to the
 * listener, with the developer text as its second line.
 */
package SettingsPackage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.filepicker.Feedback;

/**
 * A label row naming the app and its developer; a tap reports the row so the activity opens its
 * store page.
 */
public class SettingsGoogleLink extends SettingsLabel {

    public SettingsGoogleLink(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Feedback.playKeyFeedback();
        // Only the tap is reported; the listener decides what happens.
        listener.onTap(index, viewId);
    }

    @Override
    public void setDeveloperText(String developerText) {
        setSecondLabel(developerText);
    }
}
