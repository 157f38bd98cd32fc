// Stands in for the Google ads / consent SDK (UMP ConsentRequestParameters); no network.
package i3;

public class d_2
{
    public static class a_2
    {
        public a_2 b(boolean underAgeOfConsent)
        {
            return this;
        }

        public d_2 a()
        {
            return new d_2();
        }
    }
}
