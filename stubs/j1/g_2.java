// Stands in for the Google ads / consent SDK (Mobile Ads AdRequest); no network.
package j1;

public class g_2
{
    public static class a_2
    {
        public g_2 g()
        {
            return new g_2();
        }
    }
}
