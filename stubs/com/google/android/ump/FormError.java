// Stands in for the Google ads / consent SDK (UMP FormError); no network.
package com.google.android.ump;

/**
 * Carries no code or message, unlike UMP.
 */
public class FormError
{
}
