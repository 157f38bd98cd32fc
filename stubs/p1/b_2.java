// Stands in for the Google ads / consent SDK (Mobile Ads InitializationStatus).
package p1;

public class b_2
{
}
