// Stands in for the Google ads / consent SDK (UMP ConsentInformation); no network.
package i3;

import android.app.Activity;

public class c_2
{
    // 1 NOT_REQUIRED, 2 REQUIRED, 3 OBTAINED; only a test sets another status.
    public static int status = 1;

    public interface b_2
    {
        void a();
    }

    public interface a_2
    {
        void a(e_2 formError);
    }

    public int c()
    {
        return status;
    }

    public boolean a()
    {
        return status == 2;
    }

    public void b(Activity activity, d_2 params, b_2 success, a_2 failure)
    {
        success.a();
    }
}
