/*
 * Holds one shared set of Android color ints for the current color scheme and paints them onto the
 * file-select and main activities. A load method picks the scheme from AppSettings' colorScheme
 * index and fills every color field from color resources. When AppSettings.customColors is set, it
 * then replaces seven of those fields with values stored in SharedPreferences. An apply method
 * pushes the fields onto toolbars, settings elements, dividers, folder buttons and file lists, so
 * a load must come before an apply. The save methods write the same seven keys back, and
 * createThemedContext maps the same index to a style resource.
 */
package app.color;

import SettingsPackage.SettingsNumber;
import SettingsPackage.SettingsToggle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;

import zaltara.filemanager.FileSelectActivity;
import zaltara.filemanager.MainActivity;
import zaltara.filemanager.R;

/**
 * All state lives in public int fields on the one instance, so whichever load method ran last
 * decides what the next apply call paints. Any code holding the instance can change a field
 * between a load and an apply. The file-select and main activities each have their own load and
 * apply pair, but both pairs write and read the same fields, so loading for one screen and
 * applying to the other mixes their sources.
 */
public class ThemeColors {
	/**
	 * Stays null until initInstance runs. Nothing in this class resets it, so after that first
	 * call every getInstance call returns the same object.
	 */
	private static ThemeColors instance;

	//Settings colors
	public int primaryColor;
	/**
	 * Every scheme case in the load methods sets this to primaryColor before the custom override
	 * runs. With custom colors on, it therefore still holds the scheme's own primary while
	 * primaryColor may hold the stored one. The default case leaves it as it was, and the apply
	 * methods do not read it.
	 */
	public int baseColor;
	/**
	 * Used for the toolbar title and as the tint for the toolbar's navigation icon in both apply
	 * methods. The prefs loads may replace the scheme value with the one stored under the key
	 * themeTextColor.
	 */
	public int textColor;
	/**
	 * This field and the text, small text, plus-minus, divider and toggle-off colors below come
	 * only from scheme resources. No preferences key overrides them, so they keep following the
	 * scheme even when custom colors are on.
	 */
	public int elementBackgroundColor;
	/**
	 * Given to setTextColor on every settings element in both apply methods, and also to each
	 * activity's about text, which reads it through the shared instance.
	 */
	public int elementTextColor;
	/**
	 * Secondary text color. The apply methods set it only on elements that have a small text line,
	 * such as language, volume, hapticFeedback, iconSize and colorScheme.
	 */
	public int elementSmallTextColor;
	/**
	 * Applied only after an element is cast to SettingsNumber. An id whose element is not a
	 * SettingsNumber throws ClassCastException at that cast.
	 */
	public int plusMinusColor;

	/**
	 * Fill color of the GradientDrawable that the apply methods install as the elementsHolder
	 * divider. Each apply builds a new drawable, so changing this field and applying again
	 * replaces the divider rather than recoloring the old one.
	 */
	public int menuDividerColor;
	/**
	 * Passed to setToggleOffColor, which the code reaches only after casting the element to
	 * SettingsToggle. setToggleColor, by contrast, is called without a cast.
	 */
	public int toggleOffColor;

	//FileSelect colors
	public int backgroundColor;
	/**
	 * Becomes layer 0 of the new-folder, back and paste buttons and the first select color of the
	 * file list. Every scheme case fills it from a folder resource, and the stored folderColor key
	 * may replace it.
	 */
	public int folderColor;
	/**
	 * Color.WHITE in every scheme case, so only a stored folderOverlayColor with custom colors on
	 * gives it another value. It becomes layer 1 of the three folder buttons and the second select
	 * color of the file list.
	 */
	public int folderOverlayColor;
	/**
	 * Drives the file list text, the sort and layout icons and, in the file-select screen, the
	 * save dividers and save text. Each apply method copies it into an activity field before the
	 * widgets that read that field are colored.
	 */
	public int folderTextColor;
	/**
	 * Stored under the key currentFolderColor but shown on the settings element whose id is
	 * currentTextColor. The apply methods copy it into highlightColor on the file-select activity
	 * or selectedTextColor on the main activity.
	 */
	public int currentFolderColor;

	//Dialog colors
	public int dialogBackgroundColor;
	/**
	 * The dialog colors are set by each scheme case and never by preferences or by the save
	 * methods, so custom colors leave them on the scheme's values.
	 */
	public int dialogTextColor;
	/**
	 * In the six cases from 0 to 700 this is a copy of primaryColor taken at load time. A stored
	 * primaryColor applied afterwards does not change it. The other eleven cases read a dedicated
	 * dialog-check resource instead.
	 */
	public int dialogCheckColor;
	public int dialogCheckTextColor;
	public int dialogDividerColor;
	public int dialogLinkColor;
	public int dialogLinkFocusedColor;
	public int dialogLinkPressedColor;

	//Other variables
	public String[] themeNames;
	/**
	 * Scheme ids in the same order as themeNames, 17 entries each, so index i of one array pairs
	 * with index i of the other. AppSettings' colorScheme is an index into this array, not an id:
	 * colorScheme 9 means id 4000000. The switch statements match on the id, and indexOfThemeValue
	 * turns an id back into an index.
	 */
	public final int[] themeValues = {0, 100, 200, 400, 600, 700, 1000000, 2000000, 3000000, 4000000, 6000000, 7000000, 8000000, 9000000, 10000000, 11000000, 12000000};

	/**
	 * Private, so initInstance is the only way to create an object. It reads string resources
	 * through AppSession straight away, so AppSession must already be set up when initInstance
	 * first runs.
	 */
	private ThemeColors() {
		initThemeNames();
	}

	/**
	 * Returns null until initInstance has run once. Code that may run earlier needs to call
	 * initInstance first or check for null.
	 */
	public static ThemeColors getInstance() {
		return instance;
	}

	/**
	 * A second call keeps the existing object and does not rebuild themeNames. To refresh the
	 * names on the existing instance, call initThemeNames.
	 */
	public static void initInstance() {
		if(instance == null) instance = new ThemeColors();
	}

	/**
	 * Wraps the given context in a ContextThemeWrapper whose style follows the scheme's color
	 * family, so views inflated through the returned context use that style's attributes. The id
	 * is looked up exactly as in the load methods, so colorScheme must already hold a valid index.
	 */
	public Context createThemedContext(Context activity) {
		// Example: colorScheme 12 reads id 8000000 and returns BlueTheme, while colorScheme 16
		// reads 12000000 and returns BlackTheme. Any index outside 0 to 16 throws
		// ArrayIndexOutOfBoundsException before the switch runs.
		switch (themeValues[AppSettings.getInstance().colorScheme]) {
			// Each style groups one id from each of the three runs of the array. Here 100, 2000000
			// and 8000000 sit at indices 1, 7 and 12, whose names in themeNames are blue_hl, blue
			// and blue_dark.
			case 100:
			case 2000000:
			case 8000000:
				return new ContextThemeWrapper(activity, R.style.BlueTheme);
			// Indices 2, 8 and 13, named purple_hl, purple and purple_dark.
			case 200:
			case 3000000:
			case 9000000:
				return new ContextThemeWrapper(activity, R.style.PurpleTheme);
			// Indices 3, 9 and 14, named green_hl, green and green_dark.
			case 400:
			case 4000000:
			case 10000000:
				return new ContextThemeWrapper(activity, R.style.GreenTheme);
			// Indices 4, 10 and 15, named pink_hl, pink and pink_dark.
			case 600:
			case 6000000:
			case 11000000:
				return new ContextThemeWrapper(activity, R.style.PinkTheme);
			// Only two ids reach BlackTheme, matching the two black entries in themeNames,
			// black_hl at index 5 and black_dark at index 16.
			case 700:
			case 12000000:
				return new ContextThemeWrapper(activity, R.style.BlackTheme);
			// Catches ids 0, 1000000 and 7000000 (indices 0, 6 and 11), so the red family has no
			// case label of its own. Any id added to themeValues without a label here also gets
			// RedTheme.
			default:
				return new ContextThemeWrapper(activity, R.style.RedTheme);
		}
	}

	/**
	 * Linear search over the 17 ids that returns the position of the first match. For example,
	 * 3000000 returns 8 and 12000000 returns 16.
	 */
	public int indexOfThemeValue(int value) {
		for(int i = 0; i < themeValues.length; i++) {
			if(themeValues[i] == value) {
				return i;
			}
		}
		// An id missing from the array, such as 123, yields index 0 rather than an error. That
		// index then loads as the first scheme, and createThemedContext gives it RedTheme.
		return 0;
	}

	/**
	 * Loads the scheme colors first and only then reads the stored ones, because the scheme load
	 * resets all seven overridable fields. Reversing the order would wipe out every custom value.
	 * With custom colors off, the result is the scheme's colors unchanged.
	 */
	public void loadFileSelectPrefs(SharedPreferences preferences, FileSelectActivity activity) {
		loadFileSelectColors(activity);
		// customColors is read as a static flag on AppSettings, while colorScheme is read through
		// its instance. Both must already hold their intended values when this runs.
		if(AppSettings.customColors) {
			// The default argument is the value the scheme just loaded, so a key that was never
			// saved leaves that field on its scheme color. Example: with no folderColor key
			// stored, folderColor keeps the folder resource of the current scheme.
			primaryColor = preferences.getInt("themeColor", primaryColor);
			textColor = preferences.getInt("themeTextColor", textColor);
			backgroundColor = preferences.getInt("backgroundColor", backgroundColor);
			folderColor = preferences.getInt("folderColor", folderColor);
			folderOverlayColor = preferences.getInt("folderOverlayColor", folderOverlayColor);
			folderTextColor = preferences.getInt("folderTextColor", folderTextColor);
			currentFolderColor = preferences.getInt("currentFolderColor", currentFolderColor);
		}
	}

	/**
	 * Same order of steps and same seven keys as loadFileSelectPrefs, but the scheme colors come
	 * from loadMainColors. Both screens therefore read one shared stored set.
	 */
	public void loadMainPrefs(SharedPreferences preferences, MainActivity activity) {
		loadMainColors(activity);
		if(AppSettings.customColors) {
			// themeColor is the key for primaryColor. baseColor was already set from the scheme
			// inside loadMainColors and is not touched here, so it keeps the scheme primary.
			primaryColor = preferences.getInt("themeColor", primaryColor);
			textColor = preferences.getInt("themeTextColor", textColor);
			backgroundColor = preferences.getInt("backgroundColor", backgroundColor);
			folderColor = preferences.getInt("folderColor", folderColor);
			folderOverlayColor = preferences.getInt("folderOverlayColor", folderOverlayColor);
			folderTextColor = preferences.getInt("folderTextColor", folderTextColor);
			currentFolderColor = preferences.getInt("currentFolderColor", currentFolderColor);
		}
	}

	/**
	 * Only queues putInt calls on the given editor. The caller has to apply or commit the editor,
	 * or nothing reaches storage. The keys match those the prefs loads read, so a save followed by
	 * a load restores these seven fields.
	 */
	public void saveEditorPrefs(SharedPreferences.Editor editor) {
		// With custom colors off, no key is written. Values saved earlier stay in the preferences
		// and come back on the next load if the flag is turned on again.
		if(AppSettings.customColors) {
			editor.putInt("themeColor", primaryColor);
			editor.putInt("themeTextColor", textColor);
			editor.putInt("backgroundColor", backgroundColor);
			editor.putInt("folderColor", folderColor);
			editor.putInt("folderOverlayColor", folderOverlayColor);
			editor.putInt("folderTextColor", folderTextColor);
			editor.putInt("currentFolderColor", currentFolderColor);
		}
	}

	/**
	 * Writes the same seven keys from the same fields, under the same customColors check, as
	 * saveEditorPrefs. Which preferences file they land in depends only on the editor passed in.
	 */
	public void saveEditorPrefsCopy(SharedPreferences.Editor editor) {
		if(AppSettings.customColors) {
			editor.putInt("themeColor", primaryColor);
			editor.putInt("themeTextColor", textColor);
			editor.putInt("backgroundColor", backgroundColor);
			editor.putInt("folderColor", folderColor);
			editor.putInt("folderOverlayColor", folderOverlayColor);
			editor.putInt("folderTextColor", folderTextColor);
			editor.putInt("currentFolderColor", currentFolderColor);
		}
	}

	/**
	 * Pushes the loaded colors onto the FileSelectActivity's views. Call a load method first, or
	 * every color is 0. The activity's toolbar, settingsMenu, file list, buttons and layouts must
	 * already exist, since none of them is null-checked except the navigation icon and the current
	 * title.
	 */
	public void applyFileSelectTheme(FileSelectActivity activity) {
		//Main Toolbar
		activity.toolbar.setBackgroundColor(primaryColor);
		// The title and the navigation icon share textColor, the value set in the same scheme case
		// as primaryColor or stored under themeTextColor.
		activity.toolbar.setTitleTextColor(textColor);
		// The toolbar may have no navigation icon, hence the null check. SRC_IN keeps the icon's
		// alpha shape and fills its visible pixels with textColor.
		Drawable drawable = activity.toolbar.getNavigationIcon();
		if(drawable != null) {
			drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// titleView is the only menu part that is guarded. The findElement results below are used
		// without checks, so each id must resolve to an element in this menu or the call fails.
		if(activity.settingsMenu.titleView != null) {
			activity.settingsMenu.titleView.setColors(primaryColor, textColor);
		}
		// The value swatches show the current field values. After a prefs load with custom colors
		// on, each swatch shows the stored color rather than the scheme color.
		activity.settingsMenu.findElement(R.id.themeColor).setValueColor(primaryColor);
		activity.settingsMenu.findElement(R.id.themeTextColor).setValueColor(textColor);
		activity.settingsMenu.findElement(R.id.backgroundColor).setValueColor(backgroundColor);
		activity.settingsMenu.findElement(R.id.folderColor).setValueColor(folderColor);
		activity.settingsMenu.findElement(R.id.folderOverlayColor).setValueColor(folderOverlayColor);
		activity.settingsMenu.findElement(R.id.folderTextColor).setValueColor(folderTextColor);
		// The element id is currentTextColor, but the value comes from currentFolderColor, the
		// field saved under the key currentFolderColor.
		activity.settingsMenu.findElement(R.id.currentTextColor).setValueColor(currentFolderColor);

		// In the file-select menu, customColors is the only toggle that gets on and off colors.
		// The cast on the next line throws ClassCastException if that element is not a
		// SettingsToggle.
		activity.settingsMenu.findElement(R.id.customColors).setToggleColor(primaryColor);
		((SettingsToggle)activity.settingsMenu.findElement(R.id.customColors)).setToggleOffColor(toggleOffColor);

		//Settings Menu
		// Divider
		GradientDrawable dividerDrawable = new GradientDrawable();
		// A new rectangle drawable is built on every call, with menuDividerColor as its fill. It
		// is not shared with the main screen's divider.
		dividerDrawable.setShape(GradientDrawable.RECTANGLE);
		dividerDrawable.setColor(menuDividerColor);
		// setSize gives the drawable an intrinsic size, which LinearLayout reads when it draws
		// dividers. The height comes from R.dimen.menu_divider_width in whole pixels, and 1000 is
		// the intrinsic width.
		dividerDrawable.setSize(1000, activity.getResources().getDimensionPixelSize(R.dimen.menu_divider_width));
		((LinearLayout)activity.findViewById(R.id.elementsHolder)).setDividerDrawable(dividerDrawable);

		//Settings Elements
		activity.settingsMenu.setBackgroundColor(elementBackgroundColor);
		// Set text colors
		activity.settingsMenu.findElement(R.id.language).setTextColor(elementTextColor);
		// Elements with a second text line also get elementSmallTextColor. Volume, hapticFeedback
		// and iconSize are additionally cast to SettingsNumber for their plus and minus color.
		activity.settingsMenu.findElement(R.id.language).setSmallTextColor(elementSmallTextColor);
		activity.settingsMenu.findElement(R.id.volume).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.volume).setSmallTextColor(elementSmallTextColor);
		((SettingsNumber)activity.settingsMenu.findElement(R.id.volume)).setPlusMinusColor(plusMinusColor);
		activity.settingsMenu.findElement(R.id.hapticFeedback).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.hapticFeedback).setSmallTextColor(elementSmallTextColor);
		((SettingsNumber)activity.settingsMenu.findElement(R.id.hapticFeedback)).setPlusMinusColor(plusMinusColor);
		activity.settingsMenu.findElement(R.id.iconSize).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.iconSize).setSmallTextColor(elementSmallTextColor);
		((SettingsNumber)activity.settingsMenu.findElement(R.id.iconSize)).setPlusMinusColor(plusMinusColor);
		// colorScheme has a small text line but no plus and minus buttons, so it gets two calls
		// and no cast.
		activity.settingsMenu.findElement(R.id.colorScheme).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.colorScheme).setSmallTextColor(elementSmallTextColor);
		// From customColors down, the elements get only the main text color. The seven color
		// elements already had their swatches set above.
		activity.settingsMenu.findElement(R.id.customColors).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.resetColors).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.themeColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.themeTextColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.backgroundColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.folderColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.folderOverlayColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.folderTextColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.currentTextColor).setTextColor(elementTextColor);

		//Save & Cancel buttons
		activity.findViewById(R.id.saveDiv2).setBackgroundColor(folderTextColor);
		activity.findViewById(R.id.saveDiv3).setBackgroundColor(folderTextColor);
		activity.findViewById(R.id.saveDiv4).setBackgroundColor(folderTextColor);

		//FileSelect Background/Folders
		activity.findViewById(R.id.top_level).setBackgroundColor(backgroundColor);

		//Folders
		activity.fileList.setSelectColors(folderColor, folderOverlayColor);
		// setSelectColors gets the folder color and overlay as a pair. The same pair becomes
		// layers 0 and 1 of each folder button below.
		activity.fileList.setTextColor(folderTextColor);
		// Layer index 0 takes folderColor and index 1 takes folderOverlayColor, on each of the
		// three buttons.
		activity.newFolderButton.setLayerColor(folderColor, 0);
		activity.newFolderButton.setLayerColor(folderOverlayColor, 1);
		activity.folderBackButton.setLayerColor(folderColor, 0);
		activity.folderBackButton.setLayerColor(folderOverlayColor, 1);
		activity.pasteFolderButton.setLayerColor(folderColor, 0);
		activity.pasteFolderButton.setLayerColor(folderOverlayColor, 1);
		// Copied onto the activity before the save button, two lines further down, reads
		// activity.blackTextColor. Moving this assignment below that line would color the button
		// with the previous value.
		activity.blackTextColor = folderTextColor;
		// highlightColor on the activity receives currentFolderColor. The crumb update below runs
		// after both activity fields are set.
		activity.highlightColor = currentFolderColor;

		//Save/Cancel Layout, Quick Access Toolbar
		activity.saveButton.setTextColor(activity.blackTextColor);
		// The save file box and the sort and layout controls use folderTextColor directly rather
		// than the activity copy. Both hold the same value at this point.
		activity.saveFileBox.setTextColor(folderTextColor);
		activity.orderType.setTextColor(folderTextColor);
		activity.orderDirection.setColor(folderTextColor);
		activity.sortImage.setColor(folderTextColor);
		activity.layoutTypeBox.setColor(folderTextColor);
		// Called after blackTextColor and highlightColor have been assigned, so it sees the values
		// from this call.
		activity.updateFolderCrumbColors();

		//Statusbar correction
		activity.drawerLayout.setStatusBarBackgroundColor(primaryColor);
		//Set navigation bar
		activity.topLevelLayout.setNavigationBackground(primaryColor);

		//Apply Theme colors to ALL elements
		activity.aboutText.setTextColor(instance.elementTextColor);
		// Runs last, after every other color is set. The about text above reads instance rather
		// than this, and the two are the same object when this method is called on getInstance().
		activity.applyThemeColors(activity.fileList);
	}

	// Applies the theme colors to the main activity's toolbar, settings menu and file list
	public void applyMainTheme(MainActivity activity) {
		//Main Toolbar
		activity.toolbar.setBackgroundColor(primaryColor);
		// Same toolbar steps as the file-select screen. The status bar and navigation bar colors
		// further down also take primaryColor.
		activity.toolbar.setTitleTextColor(textColor);
		Drawable drawable = activity.toolbar.getNavigationIcon();
		if(drawable != null) {
			drawable.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// The guarded call has no braces, so only the next line depends on the null check.
		if(activity.settingsMenu.titleView != null)
			activity.settingsMenu.titleView.setColors(primaryColor, textColor);
		// The seven swatches are shared with the file-select menu and set from the same fields, so
		// both menus show the same current colors after a load.
		activity.settingsMenu.findElement(R.id.themeColor).setValueColor(primaryColor);
		activity.settingsMenu.findElement(R.id.themeTextColor).setValueColor(textColor);
		activity.settingsMenu.findElement(R.id.backgroundColor).setValueColor(backgroundColor);
		activity.settingsMenu.findElement(R.id.folderColor).setValueColor(folderColor);
		activity.settingsMenu.findElement(R.id.folderOverlayColor).setValueColor(folderOverlayColor);
		activity.settingsMenu.findElement(R.id.folderTextColor).setValueColor(folderTextColor);
		activity.settingsMenu.findElement(R.id.currentTextColor).setValueColor(currentFolderColor);

		//Settings Toggles
		activity.settingsMenu.findElement(R.id.autoCloseVideoControls).setToggleColor(primaryColor);
		((SettingsToggle)activity.settingsMenu.findElement(R.id.autoCloseVideoControls)).setToggleOffColor(toggleOffColor);
		// The main menu styles four toggles: autoCloseVideoControls above, then deleteInRoot,
		// displayInCutout and customColors. Each one is followed by a SettingsToggle cast for its
		// off color.
		activity.settingsMenu.findElement(R.id.deleteInRoot).setToggleColor(primaryColor);
		((SettingsToggle)activity.settingsMenu.findElement(R.id.deleteInRoot)).setToggleOffColor(toggleOffColor);
		activity.settingsMenu.findElement(R.id.displayInCutout).setToggleColor(primaryColor);
		((SettingsToggle)activity.settingsMenu.findElement(R.id.displayInCutout)).setToggleOffColor(toggleOffColor);
		// customColors appears in both menus and gets the same on and off colors in each.
		activity.settingsMenu.findElement(R.id.customColors).setToggleColor(primaryColor);
		((SettingsToggle)activity.settingsMenu.findElement(R.id.customColors)).setToggleOffColor(toggleOffColor);

		//Settings Menu
		// Divider
		GradientDrawable dividerDrawable = new GradientDrawable();
		// The divider drawable is rebuilt here rather than reused from applyFileSelectTheme, so
		// each activity's elementsHolder gets its own instance.
		dividerDrawable.setShape(GradientDrawable.RECTANGLE);
		dividerDrawable.setColor(menuDividerColor);
		// Same 1000-pixel intrinsic width and menu_divider_width height as the file-select
		// divider.
		dividerDrawable.setSize(1000, activity.getResources().getDimensionPixelSize(R.dimen.menu_divider_width));
		((LinearLayout)activity.findViewById(R.id.elementsHolder)).setDividerDrawable(dividerDrawable);

		//Settings Elements
		activity.settingsMenu.setBackgroundColor(elementBackgroundColor);
		// Set text colors
		activity.settingsMenu.findElement(R.id.language).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.language).setSmallTextColor(elementSmallTextColor);
		activity.settingsMenu.findElement(R.id.volume).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.volume).setSmallTextColor(elementSmallTextColor);
		((SettingsNumber)activity.settingsMenu.findElement(R.id.volume)).setPlusMinusColor(plusMinusColor);
		activity.settingsMenu.findElement(R.id.hapticFeedback).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.hapticFeedback).setSmallTextColor(elementSmallTextColor);
		((SettingsNumber)activity.settingsMenu.findElement(R.id.hapticFeedback)).setPlusMinusColor(plusMinusColor);
		// selectSaveFile gets only the main text color. Unlike the numeric elements around it, it
		// has no small text line or plus and minus buttons here.
		activity.settingsMenu.findElement(R.id.selectSaveFile).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.iconSize).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.iconSize).setSmallTextColor(elementSmallTextColor);
		((SettingsNumber)activity.settingsMenu.findElement(R.id.iconSize)).setPlusMinusColor(plusMinusColor);
		// The three toggles styled above get only the main text color here, with no small text
		// line.
		activity.settingsMenu.findElement(R.id.autoCloseVideoControls).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.deleteInRoot).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.displayInCutout).setTextColor(elementTextColor);
		// closeControlsAfter is the fourth SettingsNumber in this menu, after volume,
		// hapticFeedback and iconSize, and gets the same three calls.
		activity.settingsMenu.findElement(R.id.closeControlsAfter).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.closeControlsAfter).setSmallTextColor(elementSmallTextColor);
		((SettingsNumber)activity.settingsMenu.findElement(R.id.closeControlsAfter)).setPlusMinusColor(plusMinusColor);
		activity.settingsMenu.findElement(R.id.colorScheme).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.colorScheme).setSmallTextColor(elementSmallTextColor);
		activity.settingsMenu.findElement(R.id.customColors).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.resetColors).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.themeColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.themeTextColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.backgroundColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.folderColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.folderOverlayColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.folderTextColor).setTextColor(elementTextColor);
		activity.settingsMenu.findElement(R.id.currentTextColor).setTextColor(elementTextColor);
		// saveLoadAllColors is styled only in this menu; the file-select apply never looks it up.
		activity.settingsMenu.findElement(R.id.saveLoadAllColors).setTextColor(elementTextColor);

		//Main Background/Folders
		activity.findViewById(R.id.top_level).setBackgroundColor(backgroundColor);

		//Folders
		activity.fileList.setSelectColors(folderColor, folderOverlayColor);
		// The file list and the three folder buttons get the same folder colors as in the
		// file-select screen.
		activity.fileList.setTextColor(folderTextColor);

		activity.newFolderButton.setLayerColor(folderColor, 0);
		activity.newFolderButton.setLayerColor(folderOverlayColor, 1);
		activity.folderBackButton.setLayerColor(folderColor, 0);
		activity.folderBackButton.setLayerColor(folderOverlayColor, 1);
		activity.pasteFolderButton.setLayerColor(folderColor, 0);
		activity.pasteFolderButton.setLayerColor(folderOverlayColor, 1);
		// activity.textColor is the MainActivity field, not this object's textColor. It receives
		// folderTextColor and is read by the sort text a few lines down, so it must be set first.
		activity.textColor = folderTextColor;
		// selectedTextColor here corresponds to highlightColor in the file-select screen and takes
		// currentFolderColor before refreshCrumbColors runs.
		activity.selectedTextColor = currentFolderColor;

		//Quick Access Toolbar
		activity.orderTypeText.setTextColor(activity.textColor);
		activity.orderDirectionImage.setColor(folderTextColor);
		activity.sortImage.setColor(folderTextColor);
		activity.layoutTypeImage.setColor(folderTextColor);
		// Called after textColor and selectedTextColor have been assigned on the activity.
		activity.refreshCrumbColors();

		//Statusbar correction
		activity.drawerLayout.setStatusBarBackgroundColor(primaryColor);
		//Set navigation bar
		activity.topLevelLayout.setNavigationBackground(primaryColor);

		//Apply Theme colors to ALL elements
		activity.aboutText.setTextColor(instance.elementTextColor);
		// Same final step as the file-select apply: the file list's theme colors are applied after
		// every field above.
		activity.applyThemeColors(activity.fileList);
	}

	/**
	 * Public so it can run again on the existing instance. Each call builds a new 17-string array
	 * from AppSession's current strings, in the same order as themeValues.
	 */
	public void initThemeNames() {
		AppSession appSession = AppSession.getInstance();
		// Order matters. Index 6 here, red, pairs with id 1000000, and index 11, red_dark, pairs
		// with 7000000. Inserting a name anywhere shifts every later pairing with themeValues.
		themeNames = new String[] {
				appSession.getString(R.string.red_hl),
				appSession.getString(R.string.blue_hl),
				appSession.getString(R.string.purple_hl),
				appSession.getString(R.string.green_hl),
				appSession.getString(R.string.pink_hl),
				appSession.getString(R.string.black_hl),
				appSession.getString(R.string.red),
				appSession.getString(R.string.blue),
				appSession.getString(R.string.purple),
				appSession.getString(R.string.green),
				appSession.getString(R.string.pink),
				appSession.getString(R.string.red_dark),
				appSession.getString(R.string.blue_dark),
				appSession.getString(R.string.purple_dark),
				appSession.getString(R.string.green_dark),
				appSession.getString(R.string.pink_dark),
				appSession.getString(R.string.black_dark)
		};
	}

	/**
	 * Fills all 22 color fields from resources for the scheme at colorScheme, overwriting any
	 * earlier load or custom value. Every case except default sets every field.
	 * loadFileSelectPrefs calls it before applying stored values.
	 */
	public void loadFileSelectColors(FileSelectActivity activity) {
		// Example: colorScheme 3 reads id 400, so the green case below runs. The default branch
		// runs only for an id that has no label here.
		switch (themeValues[AppSettings.getInstance().colorScheme]) {
			// Cases 0 to 700 share the highlight* resources for elements and dialogs, a white
			// background, the yellowFolder resource, black file text and a blue current folder.
			// Only primaryColor and textColor differ among them.
			case 0:
				// Case 0 takes its text color from R.color.white, as case 1000000 does. The other
				// cases in the first two groups use a family-specific text resource.
				primaryColor = activity.getResources().getColor(R.color.red_theme);
				textColor = activity.getResources().getColor(R.color.white);
				// Set right after primaryColor in the same case, so both start equal. Only the
				// prefs load can make them differ.
				baseColor = primaryColor;

				// ResourcesCompat.getColor with a null theme resolves the color without theme
				// attributes, as does the one-argument getColor used for the primary and text
				// colors above.
				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				// Copies primaryColor as it stands at this point, so in cases 0 to 700 the dialog
				// check color follows the scheme primary.
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				// Color constants rather than resources, so background, overlay, file text and
				// current folder are identical in all six cases from 0 to 700.
				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 1, named blue_hl, which createThemedContext maps to BlueTheme. Its primary and
			// text colors come from blueTheme and blueThemeText.
			case 100:
				primaryColor = activity.getResources().getColor(R.color.blueTheme);
				textColor = activity.getResources().getColor(R.color.blueThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 2, purple_hl, mapped to PurpleTheme. The body matches case 100 except for the
			// purpleTheme and purpleThemeText resources.
			case 200:
				primaryColor = activity.getResources().getColor(R.color.purpleTheme);
				textColor = activity.getResources().getColor(R.color.purpleThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 3, green_hl, mapped to GreenTheme. Only greenTheme and greenThemeText set it
			// apart from the other cases in this group.
			case 400:
				primaryColor = activity.getResources().getColor(R.color.greenTheme);
				textColor = activity.getResources().getColor(R.color.greenThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 4, pink_hl, mapped to PinkTheme. Primary and text colors come from pinkTheme
			// and pinkThemeText.
			case 600:
				primaryColor = activity.getResources().getColor(R.color.pinkTheme);
				textColor = activity.getResources().getColor(R.color.pinkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 5, black_hl, the last of the six cases that use the highlight* resources.
			// createThemedContext gives it BlackTheme.
			case 700:
				primaryColor = activity.getResources().getColor(R.color.blackTheme);
				textColor = activity.getResources().getColor(R.color.blackThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 6, named red. Like case 0, it uses red_theme and white text, but its elements,
			// dialogs and file area come from red* resources. createThemedContext gives it
			// RedTheme through its default branch.
			case 1000000:
				primaryColor = activity.getResources().getColor(R.color.red_theme);
				textColor = activity.getResources().getColor(R.color.white);
				baseColor = primaryColor;

				// From here to case 6000000, each family reads its own element resources, for
				// example redElementBackground here against blueElementBackground in case 2000000.
				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.redElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.redElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.redMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.redToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogText, null);
				// From this case on, the dialog check color has its own resource instead of
				// copying primaryColor.
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogLinkPressed, null);

				// Background and file text now come from family resources. folderOverlayColor
				// stays white and currentFolderColor stays Color.BLUE, as in cases 0 to 700.
				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.redFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.redFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Index 7, blue, which shares BlueTheme with indices 1 and 12. It reads blue* element,
			// dialog and file resources.
			case 2000000:
				primaryColor = activity.getResources().getColor(R.color.blueTheme);
				textColor = activity.getResources().getColor(R.color.blueThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Index 8, purple, mapped to PurpleTheme. Every resource in the body has the purple
			// prefix.
			case 3000000:
				primaryColor = activity.getResources().getColor(R.color.purpleTheme);
				textColor = activity.getResources().getColor(R.color.purpleThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Index 9, green, mapped to GreenTheme. indexOfThemeValue maps its id, 4000000, back
			// to 9.
			case 4000000:
				primaryColor = activity.getResources().getColor(R.color.greenTheme);
				textColor = activity.getResources().getColor(R.color.greenThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Index 10, pink, the last case with family-specific element resources. The next id in
			// the array is 7000000.
			case 6000000:
				primaryColor = activity.getResources().getColor(R.color.pinkTheme);
				textColor = activity.getResources().getColor(R.color.pinkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Index 11, red_dark. It uses red_theme as its primary, like indices 0 and 6, but
			// darkThemeText rather than white for the toolbar.
			case 7000000:
				primaryColor = activity.getResources().getColor(R.color.red_theme);
				// darkThemeText is the text color of every case from 7000000 to 12000000, so a
				// stored themeTextColor is the only way to vary it there.
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				// Only cases 7000000 to 12000000 read currentFolderColor from a resource,
				// darkCurrentFolder. All earlier cases use Color.BLUE.
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 12, blue_dark, mapped to BlueTheme. Its primary comes from blueTheme, the same
			// resource as indices 1 and 7.
			case 8000000:
				primaryColor = activity.getResources().getColor(R.color.blueTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 13, purple_dark, mapped to PurpleTheme. The body is that of case 7000000 with
			// purpleTheme as the primary.
			case 9000000:
				primaryColor = activity.getResources().getColor(R.color.purpleTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 14, green_dark, mapped to GreenTheme, with its primary from greenTheme.
			case 10000000:
				primaryColor = activity.getResources().getColor(R.color.greenTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 15, pink_dark, mapped to PinkTheme, with its primary from pinkTheme.
			case 11000000:
				primaryColor = activity.getResources().getColor(R.color.pinkTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 16, black_dark, the last entry in themeValues. It and index 5 are the only two
			// indices that reach BlackTheme.
			case 12000000:
				primaryColor = activity.getResources().getColor(R.color.blackTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Leaves every field as it was. With themeValues as declared no id reaches this
			// branch, since each id has a label.
			default:
				break;
		}
	}

	/**
	 * Same scheme table as loadFileSelectColors, case for case and resource id for resource id,
	 * but resolved through a MainActivity's resources. loadMainPrefs calls it before applying
	 * stored overrides.
	 */
	public void loadMainColors(MainActivity activity) {
		// Reads the same colorScheme index as the file-select load, so a given index picks the
		// same case in both methods.
		switch (themeValues[AppSettings.getInstance().colorScheme]) {
			// Example: colorScheme 0 gives id 0: primary red_theme, white text, white background,
			// yellowFolder folders and black file text.
			case 0:
				primaryColor = activity.getResources().getColor(R.color.red_theme);
				textColor = activity.getResources().getColor(R.color.white);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 1, blue_hl: blueTheme primary with highlight* elements and dialogs, a white
			// background and black file text.
			case 100:
				primaryColor = activity.getResources().getColor(R.color.blueTheme);
				textColor = activity.getResources().getColor(R.color.blueThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 2, purple_hl. dialogCheckColor below takes the purpleTheme value by copying
			// primaryColor.
			case 200:
				primaryColor = activity.getResources().getColor(R.color.purpleTheme);
				textColor = activity.getResources().getColor(R.color.purpleThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 3, green_hl: greenTheme and greenThemeText set the toolbar colors.
			case 400:
				primaryColor = activity.getResources().getColor(R.color.greenTheme);
				textColor = activity.getResources().getColor(R.color.greenThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 4, pink_hl: pinkTheme primary, which the dialog check color copies.
			case 600:
				primaryColor = activity.getResources().getColor(R.color.pinkTheme);
				textColor = activity.getResources().getColor(R.color.pinkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 5, black_hl: blackTheme primary with blackThemeText for the toolbar text.
			case 700:
				primaryColor = activity.getResources().getColor(R.color.blackTheme);
				textColor = activity.getResources().getColor(R.color.blackThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogText, null);
				dialogCheckColor = primaryColor;
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.highlightDialogLinkPressed, null);

				backgroundColor = Color.WHITE;
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.yellowFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = Color.BLACK;
				currentFolderColor = Color.BLUE;
				break;
			// Index 6, red: red_theme primary and white text as in case 0, but red* resources for
			// elements, dialogs, background, folders and file text.
			case 1000000:
				primaryColor = activity.getResources().getColor(R.color.red_theme);
				textColor = activity.getResources().getColor(R.color.white);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.redElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.redElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.redMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.redToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.redDialogLinkPressed, null);

				// redFileSelector becomes backgroundColor, which the main apply uses for the
				// top_level view.
				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.redFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.redFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.redFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Index 7, blue: blue* resources throughout, with currentFolderColor still Color.BLUE.
			case 2000000:
				primaryColor = activity.getResources().getColor(R.color.blueTheme);
				textColor = activity.getResources().getColor(R.color.blueThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogText, null);
				// Own dialog-check resource here, unlike the copy of primaryColor in case 100.
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.blueFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Index 8, purple: purple* resources for elements, dialogs and the file area.
			case 3000000:
				primaryColor = activity.getResources().getColor(R.color.purpleTheme);
				textColor = activity.getResources().getColor(R.color.purpleThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.purpleFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Index 9, green: green* resources, GreenTheme in createThemedContext.
			case 4000000:
				primaryColor = activity.getResources().getColor(R.color.greenTheme);
				textColor = activity.getResources().getColor(R.color.greenThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.greenFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Index 10, pink: pink* resources, the last case before the dark group.
			case 6000000:
				primaryColor = activity.getResources().getColor(R.color.pinkTheme);
				textColor = activity.getResources().getColor(R.color.pinkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.pinkFileText, null);
				currentFolderColor = Color.BLUE;
				break;
			// Dark schemes, ids 7000000 and up, share the dark text, element, dialog and folder
			// resources. Only primaryColor varies between them.
			case 7000000:
				// Index 11, red_dark: red_theme primary, the same primary resource as indices 0
				// and 6.
				primaryColor = activity.getResources().getColor(R.color.red_theme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				// The dark group reads darkCurrentFolder, so selectedTextColor on the main
				// activity differs from the Color.BLUE used by the earlier groups.
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 12, blue_dark: blueTheme primary, mapped to BlueTheme.
			case 8000000:
				primaryColor = activity.getResources().getColor(R.color.blueTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 13, purple_dark: purpleTheme primary, mapped to PurpleTheme.
			case 9000000:
				primaryColor = activity.getResources().getColor(R.color.purpleTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 14, green_dark: greenTheme primary, mapped to GreenTheme.
			case 10000000:
				primaryColor = activity.getResources().getColor(R.color.greenTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 15, pink_dark: pinkTheme primary, mapped to PinkTheme.
			case 11000000:
				primaryColor = activity.getResources().getColor(R.color.pinkTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// Index 16, black_dark: blackTheme primary with darkThemeText, whereas index 5 pairs
			// blackTheme with blackThemeText.
			case 12000000:
				primaryColor = activity.getResources().getColor(R.color.blackTheme);
				textColor = activity.getResources().getColor(R.color.darkThemeText);
				baseColor = primaryColor;

				elementBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementBackground, null);
				elementTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementText, null);
				elementSmallTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementSmallText, null);
				plusMinusColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkElementPlusMinus, null);
				menuDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkMenuDividers, null);
				toggleOffColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkToggleOffColor, null);

				dialogBackgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogBackground, null);
				dialogTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogText, null);
				dialogCheckColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheck, null);
				dialogCheckTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogCheckText, null);
				dialogDividerColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogDivider, null);
				dialogLinkColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLink, null);
				dialogLinkFocusedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkFocused, null);
				dialogLinkPressedColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkDialogLinkPressed, null);

				backgroundColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileSelector, null);
				folderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFolder, null);
				folderOverlayColor = Color.WHITE;
				folderTextColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkFileText, null);
				currentFolderColor = ResourcesCompat.getColor(activity.getResources(), R.color.darkCurrentFolder, null);
				break;
			// As in loadFileSelectColors, no declared id reaches this branch, and reaching it
			// would leave every field unchanged.
			default:
				break;
		}
	}
}
