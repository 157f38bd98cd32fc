// Stands in for the Google ads / consent SDK (UMP ConsentInformation); no network.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation
{
    public @interface ConsentStatus
    {
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    // Only a test sets another status.
    public static int status = ConsentStatus.NOT_REQUIRED;

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    public int getConsentStatus()
    {
        return status;
    }

    public boolean isConsentFormAvailable()
    {
        return status == ConsentStatus.REQUIRED;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure)
    {
        // Calls success at once, never failure; real UMP updates asynchronously over the network
        // and can fail.
        success.onConsentInfoUpdateSuccess();
    }
}
