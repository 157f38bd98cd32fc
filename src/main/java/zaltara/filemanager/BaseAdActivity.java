/*
 * Gates banner ads behind the User Messaging Platform consent flow. onResume calls
 * requestConsentInfo while ads are not allowed. A successful update allows ads for NOT_REQUIRED or
 * OBTAINED status and, when consent applies and a form is available, shows the consent-change row
 * and loads the form. A failure of the info update or of the form load schedules AdRetryRunnable
 * after five seconds unless paused, and onPause removes any pending retry. getAdRequest hands out
 * the shared request only after both consent and initialization, so callers must handle null.
 */
package zaltara.filemanager;

import BrareRo.FileList;

import SettingsPackage.SettingsGoogleLink;
import SettingsPackage.SettingsLabel;

import ads.AdBannerView;

import app.filepicker.Feedback;

import app.color.ThemeColors;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Adds consent handling and ad setup. adsAllowed becomes true on the allowing statuses.
 * initializeAds runs only while adsInitialized is false, and its completion sets the static
 * adsInitialized to true.
 */
public abstract class BaseAdActivity extends FileManagerBaseActivity {
    /**
     * Assigned in requestConsentInfo; the form-load and dismiss callbacks read it, so they depend
     * on requestConsentInfo having run first.
     */
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;
    public TextView consentChange;
    public View consentChangeSpace;
    String adUnitId;
    public SettingsLabel alsoAvailableLabel;
    public SettingsGoogleLink adFreeLink;
    AdRequest adRequest;
    /**
     * Created with the activity, so retries posted through it run on that thread rather than in
     * the consent callbacks.
     */
    Handler handler = new Handler();
    AdRetryRunnable retryRunnable = new AdRetryRunnable();
    /**
     * Only ever set to true; once true, onResume and AdRetryRunnable stop requesting consent info.
     */
    boolean adsAllowed = false;
    /**
     * Set in onDestroy before the superclass teardown; nothing in this class reads it.
     */
    boolean destroyed = false;

    /**
     * consentForm is assigned only in loadConsentForm's success callback, so a tap before that
     * shows nothing.
     */
    public void showConsentForm() {
        Feedback.playKeyFeedback();
        if (consentForm == null) {
            return;
        }
        consentForm.show(this, new ConsentForm.OnConsentFormDismissedListener() {
            @Override
            public void onConsentFormDismissed(FormError formError) {
                // Only OBTAINED allows ads here, so a form dismissed while the status is still
                // REQUIRED leaves ads off.
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                    adsAllowed = true;
                    if(!adsInitialized) {
                        initializeAds();
                    }
                }

                // Replaces consentForm for the next tap; when the status is still REQUIRED, the
                // load callback also shows the new form right away.
                loadConsentForm();
            }
        });
    }

    /**
     * Acts only for R.id.adFreeLink. It first targets the Play Store app by package, and if
     * startActivity throws (for example when that app is missing), it retries the same URI with no
     * package so any viewer can open it. An exception from the fallback is not caught.
     */
    public void handleLinkClick(int i) {
        if (i == R.id.adFreeLink) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(this.getString(R.string.ad_free_link)));
                intent.setPackage("com.android.vending");
                this.startActivity(intent);
            } catch (Exception e) {
                Intent fallbackIntent = new Intent("android.intent.action.VIEW");
                fallbackIntent.setData(Uri.parse(this.getString(R.string.ad_free_link)));
                this.startActivity(fallbackIntent);
            }
        }
    }

    public AdRequest getAdRequest() {
        // adsInitialized is static on FileManagerBaseActivity and carries over between activity
        // instances, while adsAllowed belongs to this instance and starts false in each one.
        return adsAllowed && adsInitialized ? adRequest : null;
    }

    /**
     * adUnitId is read in onCreate, so calling this earlier gives the AdView a null unit id.
     */
    public AdBannerView createAdView() {
        AdView adView = new AdView(this);
        adView.setAdUnitId(adUnitId);
        return new AdBannerView(this, adView);
    }

    public void requestConsentInfo() {
        // Marks the user as not under the age of consent for this request.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                    adsAllowed = true;
                    if(!adsInitialized) {
                        initializeAds();
                    }
                }

                // For NOT_REQUIRED, the change-consent row stays GONE as set in onCreate, and no
                // form is loaded.
                if (consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED && consentInformation.isConsentFormAvailable()) {
                    consentChange.setVisibility(View.VISIBLE);
                    consentChangeSpace.setVisibility(View.VISIBLE);
                    loadConsentForm();
                }
            }
        }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                // Skipped while paused because onResume requests again anyway as long as
                // adsAllowed is false.
                if (!paused) {
                    // 5000 ms, so a failing update is retried every five seconds while the
                    // activity stays resumed.
                    handler.postDelayed(retryRunnable, 5000L);
                }

            }
        });
    }

    /**
     * The flag flips only in the asynchronous completion callback, so getAdRequest keeps returning
     * null between this call and completion.
     */
    public void initializeAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initStatus) {
                FileManagerBaseActivity.adsInitialized = true;
            }
        });
    }

    /**
     * When the status is REQUIRED the form is shown at once, and closing it loads it again, so it
     * reappears while the status stays REQUIRED.
     */
    public void loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm form) {
                consentForm = form;
                if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                    form.show(BaseAdActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                adsAllowed = true;
                                if(!adsInitialized) {
                                    initializeAds();
                                }
                            }

                            loadConsentForm();
                        }
                    });
                }

            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                if (!paused) {
                    handler.postDelayed(retryRunnable, 5000L);
                }

            }
        });
    }

    /**
     * The labels are looked up in onCreate, so this must run after it or the setters throw on
     * null.
     */
    public void applyThemeColors(FileList fileList) {
        ThemeColors colors = ThemeColors.getInstance();
        this.alsoAvailableLabel.setTextColor(colors.elementTextColor);
        this.alsoAvailableLabel.setSmallTextColor(colors.elementSmallTextColor);
        this.adFreeLink.setTextColor(colors.elementTextColor);
        this.adFreeLink.setSmallTextColor(colors.elementSmallTextColor);
        this.consentChange.setTextColor(colors.elementTextColor);
        fileList.setBannerColors(colors.backgroundColor, colors.folderTextColor);
    }

    /**
     * Same ordering rule as applyThemeColors: the views must already be assigned by onCreate.
     */
    public void applyStrings(Resources resources) {
        this.alsoAvailableLabel.setTitleText(resources.getString(R.string.also_available));
        this.alsoAvailableLabel.setSecondLabel(resources.getString(R.string.AlsoavailableExp));
        this.adFreeLink.setTitleText(resources.getString(R.string.link_1_text));
        this.adFreeLink.setDeveloperText(resources.getString(R.string.developer));
        this.consentChange.setText(resources.getString(R.string.advertising_consent));
    }

    /**
     * The size is in pixels.
     */
    public void setConsentTextSize(float size) {
        ((TextView)this.findViewById(R.id.consentChange)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views below must exist once super.onCreate returns; otherwise findViewById gives
        // null and setOnClickListener throws.
        super.onCreate(savedInstanceState);
        this.adUnitId = this.getString(R.string.ad_unit_id_banner);
        this.adRequest = (new AdRequest.Builder()).build();
        this.consentChange = (TextView)this.findViewById(R.id.consentChange);
        this.consentChangeSpace = this.findViewById(R.id.consentChangeSpace);
        this.consentChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Feedback.playKeyFeedback();
                showConsentForm();
            }
        });
        // Hidden until a successful consent update finds that consent applies and a form is
        // available.
        this.consentChange.setVisibility(View.GONE);
        this.consentChangeSpace.setVisibility(View.GONE);
        this.alsoAvailableLabel = (SettingsLabel)this.findViewById(R.id.alsoAvailableLabel);
        this.adFreeLink = (SettingsGoogleLink)this.findViewById(R.id.adFreeLink);
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so the flag is already true while the superclass tears down.
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a queued retry so no consent request fires while paused; onResume issues a fresh
        // request instead.
        this.handler.removeCallbacks(this.retryRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once ads are allowed, consent is not checked again on later resumes.
        if (!this.adsAllowed) {
            this.requestConsentInfo();
        }

    }

    /**
     * Checks adsAllowed again at run time, because a form dismissal during the five-second delay
     * may already have allowed ads.
     */
    public class AdRetryRunnable implements Runnable {
        @Override
        public void run() {
            if (!adsAllowed) {
                BaseAdActivity.this.requestConsentInfo();
            }

        }
    }
}
