// Stands in for the Google ads / consent SDK (UMP UserMessagingPlatform); no network.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform
{
    public interface OnConsentFormLoadSuccessListener
    {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener
    {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context)
    {
        return new ConsentInformation();
    }

    /**
     * Succeeds at once; real UMP loads the form asynchronously and may fail.
     */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure)
    {
        success.onConsentFormLoadSuccess(new ConsentForm());
    }
}
