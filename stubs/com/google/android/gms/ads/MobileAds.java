// Stands in for the Google ads / consent SDK (Mobile Ads MobileAds); no network.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds
{
    public static void initialize(Context context, OnInitializationCompleteListener listener)
    {
        // Calls back synchronously; the real SDK calls back later.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
