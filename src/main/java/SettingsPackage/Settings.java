/*
 * Hosts the settings list: a scrolling container whose inner LinearLayout holds SettingsItemView
 * rows, and which fills those rows from stored preferences. One of the two setup overloads must
 * run first, because it builds the optionViews array that findElement, resetOptions and the enable
 * and disable helpers search. setup gives each row its index and a back-reference to this
 * container, seeds sliders and switches from AppSettings and the activity, and attaches the
 * activity. It then enables or greys out the colour rows to match the custom-colours switch. A
 * touchLocked flag lets scrolling be switched off.
 */
package SettingsPackage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.color.AppSettings;

import zaltara.filemanager.FileSelectActivity;
import zaltara.filemanager.MainActivity;
import zaltara.filemanager.R;

public class Settings extends ScrollView {

    LinearLayout elementsHolder;
    public SettingsTitle titleView;
    /**
     * Rows from elementsHolder in child order, without its last child; a row's array position
     * equals the index it was given.
     */
    SettingsItemView[] optionViews;
    /**
     * While true, the container neither intercepts nor consumes touches, so it cannot scroll but
     * its children still receive events.
     */
    boolean touchLocked = false;


    public Settings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    //----- methods ------------------------------------------------------------------------------

    public void disableThemeItems()
    {
        // Greys out only the seven theme colour rows; unlike disableAllColorItems it leaves
        // folderOverlayColor and saveLoadAllColors untouched.
        findElement(R.id.resetColors).setEnabled(false);
        findElement(R.id.themeColor).setEnabled(false);
        findElement(R.id.themeTextColor).setEnabled(false);
        findElement(R.id.backgroundColor).setEnabled(false);
        findElement(R.id.folderColor).setEnabled(false);
        findElement(R.id.folderTextColor).setEnabled(false);
        findElement(R.id.currentTextColor).setEnabled(false);
    }


    public void enableThemeItems()
    {
        // Re-enables the same seven rows that disableThemeItems greys out.
        findElement(R.id.resetColors).setEnabled(true);
        findElement(R.id.themeColor).setEnabled(true);
        findElement(R.id.themeTextColor).setEnabled(true);
        findElement(R.id.backgroundColor).setEnabled(true);
        findElement(R.id.folderColor).setEnabled(true);
        findElement(R.id.folderTextColor).setEnabled(true);
        findElement(R.id.currentTextColor).setEnabled(true);
    }


    public SettingsItemView findElement(int id)
    {
        // Searches the rows by view id in order and returns null when none matches. The enable and
        // disable helpers call setEnabled on the result directly, so every id they pass must
        // belong to a row.
        for(int i = 0; i < optionViews.length; i++)
        {
            if(optionViews[i].getId() == id)
                return optionViews[i];
        }
        return null;
    }


    public void disableAllColorItems()
    {
        // Covers the seven theme rows plus folderOverlayColor and saveLoadAllColors, and is used
        // by the MainActivity setup.
        findElement(R.id.resetColors).setEnabled(false);
        findElement(R.id.themeColor).setEnabled(false);
        findElement(R.id.themeTextColor).setEnabled(false);
        findElement(R.id.backgroundColor).setEnabled(false);
        findElement(R.id.folderColor).setEnabled(false);
        findElement(R.id.folderTextColor).setEnabled(false);
        findElement(R.id.folderOverlayColor).setEnabled(false);
        findElement(R.id.currentTextColor).setEnabled(false);
        findElement(R.id.saveLoadAllColors).setEnabled(false);
    }


    public void enableAllColorItems()
    {
        findElement(R.id.resetColors).setEnabled(true);
        findElement(R.id.themeColor).setEnabled(true);
        findElement(R.id.themeTextColor).setEnabled(true);
        findElement(R.id.backgroundColor).setEnabled(true);
        findElement(R.id.folderColor).setEnabled(true);
        findElement(R.id.folderTextColor).setEnabled(true);
        findElement(R.id.folderOverlayColor).setEnabled(true);
        findElement(R.id.currentTextColor).setEnabled(true);
        findElement(R.id.saveLoadAllColors).setEnabled(true);
    }


    public void resetOptions()
    {
        // Only rows reporting type 3 are refreshed through onUpdate, and the list then jumps back
        // to the top.
        for(SettingsItemView option:optionViews)
        {
            if( option.getType() == 3 )
                option.onUpdate();
        }
        this.scrollTo(0,0);
    }


    public void setup(FileSelectActivity activity)
    {
        // The returned instance is discarded; the call is made before any static AppSettings field
        // is read below.
        AppSettings.getInstance();
        Resources res = activity.getResources();

        elementsHolder = findViewById(R.id.elementsHolder);
        titleView = findViewById(R.id.settingsTitle);

        // The last child of elementsHolder is left out of the array and is never cast, so the
        // length is one less than the child count.
        optionViews = new SettingsItemView[elementsHolder.getChildCount()-1];
        for(int i = 0; i < optionViews.length; i++)
        {
            optionViews[i] = (SettingsItemView)elementsHolder.getChildAt(i);
            // Each row receives its position and this container before any value is pushed into
            // it.
            optionViews[i].setIndex(i);
            optionViews[i].setSettings(this);
        }
        findElement(R.id.volume).onPositionChanged(AppSettings.volume, 20);
        findElement(R.id.hapticFeedback).onPositionChanged((int)AppSettings.vibrationLength, 40);

        int size;
        // Portrait uses the portrait per-row count; landscape and any other reported orientation
        // fall through to the landscape count.
        switch(res.getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
            {
                size = activity.currentFolder.getChildPerRowPortrait();
                break;
            }
            default:
            {
                size = activity.currentFolder.getChildPerRowLandscape();
                break;
            }
        }
        findElement(R.id.iconSize).onRangeChanged(size, 1, 20);
        findElement(R.id.customColors).setIsOn(AppSettings.customColors);

        // The activity is attached to each row only after the initial values above are set.
        for(SettingsItemView option:optionViews)
            option.setActivity(activity);

        // The theme rows follow the stored custom-colours flag, so they agree with the switch just
        // set.
        if(AppSettings.customColors)
            enableThemeItems();
        else
            disableThemeItems();
    }


    /**
     * Runs the same sequence as the FileSelectActivity overload and also fills the root-delete,
     * video-control and cutout rows. It toggles the full colour group, including the overlay and
     * save/load rows, instead of only the theme rows.
     */
    public void setup(MainActivity activity)
    {
        AppSettings.getInstance();
        Resources res = activity.getResources();

        elementsHolder = findViewById(R.id.elementsHolder);
        titleView = findViewById(R.id.settingsTitle);

        optionViews = new SettingsItemView[elementsHolder.getChildCount()-1];
        for(int i = 0; i < optionViews.length; i++)
        {
            optionViews[i] = (SettingsItemView)elementsHolder.getChildAt(i);
            optionViews[i].setIndex(i);
            optionViews[i].setSettings(this);
        }
        findElement(R.id.volume).onPositionChanged(AppSettings.volume, 20);
        findElement(R.id.hapticFeedback).onPositionChanged((int)AppSettings.vibrationLength, 40);

        int size;
        switch(res.getConfiguration().orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
            {
                size = activity.currentFolder.getChildPerRowPortrait();
                break;
            }
            default:
            {
                size = activity.currentFolder.getChildPerRowLandscape();
                break;
            }
        }

        findElement(R.id.iconSize).onRangeChanged(size, 1, 20);

        findElement(R.id.deleteInRoot).setIsOn(activity.prefs.rootDelete);
        findElement(R.id.autoCloseVideoControls).setIsOn(activity.prefs.autoHideVideoControls);
        findElement(R.id.closeControlsAfter).onRangeChanged(activity.prefs.videoControlsTime, 5, 30);
        // The switch shows on only when the stored cutout mode equals 3; any other value shows it
        // off.
        findElement(R.id.displayInCutout).setIsOn(activity.prefs.cutoutDisplay == 3);
        findElement(R.id.customColors).setIsOn(AppSettings.customColors);

        for(SettingsItemView option:optionViews)
            option.setActivity(activity);

        // The delay row is usable only while automatic hiding is on.
        findElement(R.id.closeControlsAfter).setEnabled(activity.prefs.autoHideVideoControls);

        if(AppSettings.customColors)
            enableAllColorItems();
        else
            disableAllColorItems();
    }


    //----- overrides ----------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning false leaves events to the children instead of starting a scroll.
        if(touchLocked)
            return false;
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Returning false declines the gesture, so no scrolling happens.
        if(touchLocked)
            return false;
        return super.onTouchEvent(ev);
    }
}
