// Stands in for the Google ads / consent SDK (UMP UserMessagingPlatform); no network.
package i3;

import android.app.Activity;
import android.content.Context;

public class f_2
{
    public interface b_2
    {
        void a(i3.b_2 form);
    }

    public interface a_2
    {
        void b(e_2 formError);
    }

    public static c_2 a(Context context)
    {
        return new c_2();
    }

    public static void b(Activity activity, b_2 success, a_2 failure)
    {
        success.a(new i3.b_2());
    }
}
