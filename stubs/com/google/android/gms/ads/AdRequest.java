// Stands in for the Google ads / consent SDK (Mobile Ads AdRequest); no network.
package com.google.android.gms.ads;

public class AdRequest
{
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
