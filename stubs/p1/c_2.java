// Stands in for the Google ads / consent SDK (Mobile Ads OnInitializationCompleteListener).
package p1;

public interface c_2
{
    void a(b_2 status);
}
