/*
 * Reads the stored consent status and starts ads immediately when consent is not required or has
 * already been obtained.
 */
package ads;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import zaltara.filemanager.BaseAdActivity;
import zaltara.filemanager.FileManagerBaseActivity;

/** Starts the ads SDK at once when consent kept from an earlier session already allows ads; BaseAdActivity handles the rest. */
public class AdsHelper
{
    public static void initialize(FileManagerBaseActivity activity)
    {
        int status = UserMessagingPlatform.getConsentInformation(activity).getConsentStatus();
        // adsInitialized keeps initializeAds from running twice, and the cast needs the activity
        // to be a BaseAdActivity.
        if(!FileManagerBaseActivity.adsInitialized && (status == ConsentInformation.ConsentStatus.NOT_REQUIRED || status == ConsentInformation.ConsentStatus.OBTAINED))
            ((BaseAdActivity)activity).initializeAds();
    }
}
