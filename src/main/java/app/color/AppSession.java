/*
 * Singleton holding a Resources object built for the language picked in the app, plus the code
 * that pushes its strings into the screens, the settings rows and the about dialog. init must run
 * before getInstance, which otherwise returns null, and it starts at index 0, English. setLanguage
 * swaps the Resources. The apply methods then rewrite views that already show text, because
 * getString only affects text fetched afterwards.
 */
package app.color;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import SettingsPackage.SettingsItemView;
import app.dialogs.AboutDialog;
import spans.TouchableSpan;
import zaltara.filemanager.BaseAdActivity;
import zaltara.filemanager.FileSelectActivity;
import zaltara.filemanager.MainActivity;
import zaltara.filemanager.R;

/** Process-wide strings in the language chosen in the app's settings, not the device's. */
public class AppSession {

	private static AppSession instance;

	/** Language codes stored by AppSettings; index i is shown as languageNames[i] in languageLocales[i]. */
	public final int[] languageValues = {0, 1};
	/**
	 * Parallel to languageValues: the name shown in the chooser and the locale used for lookups.
	 */
	private final String[] languageNames = {"English", "Deutsch"};
	private final Locale[] languageLocales = {Locale.ENGLISH, Locale.GERMAN};

	private Resources resources;

	public static void init(Context context) {
		// Later calls keep the existing instance and its language.
		if (instance == null) {
			instance = new AppSession();
			instance.setLanguage(context, 0);
		}
	}

	public static AppSession getInstance() {
		return instance;
	}

	public String getString(int resId) {
		return resources.getString(resId);
	}

	public void setLanguage(Context context, int languageIndex) {
		Context appContext = context.getApplicationContext();
		// The configuration is copied so the application's own configuration is left unchanged;
		// createConfigurationContext then yields Resources for the chosen locale only.
		Configuration config = new Configuration(appContext.getResources().getConfiguration());
		// languageIndex must be 0 or 1, an index into languageLocales rather than a stored
		// language code; indexOfLanguage converts a code to an index.
		config.setLocale(languageLocales[languageIndex]);
		resources = appContext.createConfigurationContext(config).getResources();
	}

	/**
	 * Linear search returning the array index of a stored code; an unknown code falls back to 0,
	 * English.
	 */
	public int indexOfLanguage(int languageCode) {
		for (int i = 0; i < languageValues.length; i++) {
			if (languageValues[i] == languageCode)
				return i;
		}
		return 0;
	}

	/** Texts of the screen itself: the order label, and the root crumb or the save/load button. */
	public void applyLanguage(BaseAdActivity activity) {
		// Any activity other than MainActivity is treated as a FileSelectActivity.
		if (activity instanceof MainActivity) {
			MainActivity main = (MainActivity) activity;
			((TextView) main.folderListBox.getChildAt(0)).setText(getString(R.string.Root));
			main.refreshOrderLabel();
		} else {
			FileSelectActivity select = (FileSelectActivity) activity;
			select.updateOrderLabel();
			// openMode 0 shows the save label, and any other value shows the load label.
			select.saveButton.setText(getString(select.openMode == 0 ? R.string.save : R.string.load));
		}
	}

	/** Texts of the settings rows: the ad rows, and the language and colour scheme choices. */
	public void applySettingsLanguage(BaseAdActivity activity) {
		activity.applyStrings(resources);
		ThemeColors colors = ThemeColors.getInstance();
		// The theme names are rebuilt before they are handed to the colour scheme row.
		colors.initThemeNames();
		AppSettings settings = AppSettings.getInstance();
		((SettingsItemView) activity.findViewById(R.id.language)).setOptions(languageNames, settings.language);
		((SettingsItemView) activity.findViewById(R.id.colorScheme)).setOptions(colors.themeNames, settings.colorScheme);
	}

	public void applyStrings(Context context, AboutDialog dialog) {
		dialog.applicationVersion.setText(getString(R.string.about_version));
		dialog.applicationUpdate.setText(getString(R.string.about_update));
		dialog.developerView.setText(getString(R.string.about_developer));
		dialog.developerMessage.setText(getString(R.string.about_developer_message));
		dialog.contactView.setText(getString(R.string.about_contact));
		dialog.legalView.setText(getString(R.string.about_legal));
		dialog.openSourceView.setText(getString(R.string.about_open_source));
		dialog.compressionView.setText(getString(R.string.about_compression));
		// The licence and privacy texts get a tappable link line from linkText; all other texts
		// are plain strings.
		dialog.compressionLicense.setText(linkText(context, R.string.about_compression_license, R.string.apache_license_link));
		dialog.disclaimerView.setText(getString(R.string.about_disclaimer));
		dialog.disclaimerText.setText(getString(R.string.about_disclaimer_text));
		dialog.privacyPolicyView.setText(getString(R.string.about_privacy_policy));
		dialog.privacyPolicyText.setText(linkText(context, R.string.about_privacy_policy_text, R.string.privacy_policy_link));
	}

	/** The text, then on its own line the link address, which opens in a browser when tapped. */
	private SpannableString linkText(final Context context, int textId, int linkId) {
		String text = getString(textId);
		final String link = getString(linkId);
		// For a text of length 10, the newline sits at index 10 and the span covers index 11 to
		// the end, so only the link line is tappable.
		SpannableString result = new SpannableString(text + "\n" + link);
		result.setSpan(new TouchableSpan() {
			@Override
			public void onClick(View view) {
				// The link string is parsed as a URI and opened with ACTION_VIEW through the
				// captured context.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			}
		}, text.length() + 1, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return result;
	}
}
