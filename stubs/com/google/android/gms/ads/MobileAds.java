// Stands in for the Google ads / consent SDK (Mobile Ads MobileAds); no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
    public static void a(Context context, p1.c_2 listener)
    {
        listener.a(new p1.b_2());
    }
}
