// Stands in for the Google ads / consent SDK (Mobile Ads InitializationStatus).
package com.google.android.gms.ads.initialization;

public class InitializationStatus
{
}
