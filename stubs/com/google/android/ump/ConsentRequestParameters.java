// Stands in for the Google ads / consent SDK (UMP ConsentRequestParameters); no network.
package com.google.android.ump;

public class ConsentRequestParameters
{
    public static class Builder
    {
        /**
         * Ignores the flag; real UMP stores it.
         */
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent)
        {
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters();
        }
    }
}
