package zaltara.filemanager;

import BrareRo.FileList;

import SettingsPackage.SettingsGoogleLink;
import SettingsPackage.SettingsLabel;

import ads.AdBannerView;

import app.filepicker.Feedback;

import app.color.ThemeColors;

import i3.f_2;

import j1.g_2;
import j1.i_2;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

/**
 * Adds consent handling and ad setup. adsAllowed becomes true on the allowing statuses.
 * initializeAds runs only while needsSetup is false, and its completion sets the static needsSetup
 * to true.
 */
public abstract class BaseAdActivity extends FileManagerBaseActivity {
    private i3.c_2 consentInformation;
    private i3.b_2 consentForm;
    public TextView consentChange;
    public View consentChangeSpace;
    String adUnitId;
    public SettingsLabel alsoAvailableLabel;
    public SettingsGoogleLink adFreeLink;
    g_2 adRequest;
    Handler handler = new Handler();
    AdRetryRunnable retryRunnable = new AdRetryRunnable();
    boolean adsAllowed = false;
    boolean destroyed = false;

    /**
     * consentForm is assigned only in loadInterstitialAd's success callback, so a tap before that
     * shows nothing.
     */
    public void showConsentForm() {
        Feedback.playKeyFeedback();
        if (consentForm == null) {
            return;
        }
        consentForm.a(this, new i3.b_2.a_2() {
            @Override
            public void a(i3.e_2 formError) {
                if (consentInformation.c() == 3) {
                    adsAllowed = true;
                    if(!needsSetup) {
                        initializeAds();
                    }
                }

                // Whatever the outcome, a new form is loaded afterwards.
                loadInterstitialAd();
            }
        });
    }

    /**
     * Opens ad_free_link in the Play Store package. If that throws, for example when no activity
     * can handle it, the same link opens without a package.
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

    /**
     * Non-null only once ads are allowed and initialisation has completed.
     */
    public g_2 getAdRequest() {
        return adsAllowed && needsSetup ? adRequest : null;
    }

    public AdBannerView createAdView() {
        i_2 adView = new i_2(this);
        adView.setAdUnitId(adUnitId);
        return new AdBannerView(this, adView);
    }

    /**
     * On failure it retries after 5 s unless paused, and onPause removes any pending retry. It is
     * called from onResume until ads are allowed.
     */
    public void requestConsentInfo() {
        i3.d_2 params = new i3.d_2.a_2().b(false).a();
        consentInformation = f_2.a(this);
        consentInformation.b(this, params, new i3.c_2.b_2() {
            @Override
            public void a() {
                if (consentInformation.c() == 1 || consentInformation.c() == 3) {
                    adsAllowed = true;
                    if(!needsSetup) {
                        initializeAds();
                    }
                }

                // The consent button and its spacer are shown, and a form is loaded, only when
                // both checks pass. They start out GONE in onCreate.
                if (consentInformation.c() != 1 && consentInformation.a()) {
                    consentChange.setVisibility(View.VISIBLE);
                    consentChangeSpace.setVisibility(View.VISIBLE);
                    loadInterstitialAd();
                }
            }
        }, new i3.c_2.a_2() {
            @Override
            public void a(i3.e_2 formError) {
                if (!paused) {
                    handler.postDelayed(retryRunnable, 5000L);
                }

            }
        });
    }

    public void initializeAds() {
        MobileAds.a(this, new p1.c_2() {
            @Override
            public void a(p1.b_2 initStatus) {
                FileManagerBaseActivity.needsSetup = true;
            }
        });
    }

    /**
     * Despite its name, this loads the consent form. When the status is 2 the form is shown at
     * once, and closing it loads it again, so it reappears while the status stays 2.
     */
    public void loadInterstitialAd() {
        f_2.b(this, new f_2.b_2() {
            @Override
            public void a(i3.b_2 form) {
                consentForm = form;
                if (consentInformation.c() == 2) {
                    form.a(BaseAdActivity.this, new i3.b_2.a_2() {
                        @Override
                        public void a(i3.e_2 formError) {
                            if (consentInformation.c() == 3) {
                                adsAllowed = true;
                                if(!needsSetup) {
                                    initializeAds();
                                }
                            }

                            loadInterstitialAd();
                        }
                    });
                }

            }
        }, new f_2.a_2() {
            // A load failure retries requestConsentInfo through retryRunnable, not this load.
            @Override
            public void b(i3.e_2 formError) {
                if (!paused) {
                    handler.postDelayed(retryRunnable, 5000L);
                }

            }
        });
    }

    public void applyThemeColors(FileList fileList) {
        ThemeColors colors = ThemeColors.getInstance();
        this.alsoAvailableLabel.setTextColor(colors.elementTextColor);
        this.alsoAvailableLabel.setSmallTextColor(colors.elementSmallTextColor);
        this.adFreeLink.setTextColor(colors.elementTextColor);
        this.adFreeLink.setSmallTextColor(colors.elementSmallTextColor);
        this.consentChange.setTextColor(colors.elementTextColor);
        fileList.setBannerColors(colors.backgroundColor, colors.folderTextColor);
    }

    public void applyStrings(Resources resources) {
        this.alsoAvailableLabel.setTitleText(resources.getString(R.string.also_available));
        this.alsoAvailableLabel.setSecondLabel(resources.getString(R.string.AlsoavailableExp));
        this.adFreeLink.setTitleText(resources.getString(R.string.link_1_text));
        this.adFreeLink.setDeveloperText(resources.getString(R.string.developer));
        this.consentChange.setText(resources.getString(R.string.advertising_consent));
    }

    /**
     * Unit 0 is TypedValue.COMPLEX_UNIT_PX, so size is in pixels.
     */
    public void setConsentTextSize(float size) {
        ((TextView)this.findViewById(R.id.consentChange)).setTextSize(0, size);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adUnitId = this.getString(R.string.ad_unit_id_banner);
        this.adRequest = (new g_2.a_2()).g();
        this.consentChange = (TextView)this.findViewById(R.id.consentChange);
        this.consentChangeSpace = this.findViewById(R.id.consentChangeSpace);
        this.consentChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Feedback.playKeyFeedback();
                showConsentForm();
            }
        });
        this.consentChange.setVisibility(View.GONE);
        this.consentChangeSpace.setVisibility(View.GONE);
        this.alsoAvailableLabel = (SettingsLabel)this.findViewById(R.id.alsoAvailableLabel);
        this.adFreeLink = (SettingsGoogleLink)this.findViewById(R.id.adFreeLink);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.handler.removeCallbacks(this.retryRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!this.adsAllowed) {
            this.requestConsentInfo();
        }

    }

    /**
     * Requests consent again only while ads are still not allowed.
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
