package ads;

import i3.f_2;
import zaltara.filemanager.BaseAdActivity;
import zaltara.filemanager.FileManagerBaseActivity;

/** Starts the ads SDK at once when consent kept from an earlier session already allows ads; BaseAdActivity handles the rest. */
public class AdsHelper
{
    public static void initialize(FileManagerBaseActivity activity)
    {
        int status = f_2.a(activity).c();
        if(!FileManagerBaseActivity.needsSetup && (status == 1 || status == 3))
            ((BaseAdActivity)activity).initializeAds();
    }
}
