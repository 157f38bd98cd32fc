// Stands in for the Google ads / consent SDK (UMP ConsentForm); no network.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm
{
    public interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError formError);
    }

    public void show(Activity activity, OnConsentFormDismissedListener dismissed)
    {
        // No form appears; consent is simply marked obtained.
        ConsentInformation.status = ConsentInformation.ConsentStatus.OBTAINED;
        dismissed.onConsentFormDismissed(null);
    }
}
