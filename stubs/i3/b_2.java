// Stands in for the Google ads / consent SDK (UMP ConsentForm); no network.
package i3;

import android.app.Activity;

public class b_2
{
    public interface a_2
    {
        void a(e_2 formError);
    }

    public void a(Activity activity, a_2 dismissed)
    {
        c_2.status = 3;
        dismissed.a(null);
    }
}
