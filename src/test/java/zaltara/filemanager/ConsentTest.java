/*
 * Starts MainActivity under each consent status and checks the consent button's visibility, the ad
 * request and the ad banner in the file list. ConsentInformation.status is a static field shared
 * by every test: it is set before the activity starts and reset after each test, so one test's
 * status never carries into another.
 */
package zaltara.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ads.AdBannerView;

import com.google.android.ump.ConsentInformation;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @After
    public void tearDown() {
        // Restores NOT_REQUIRED, the status the first test runs under without setting it.
        ConsentInformation.status = ConsentInformation.ConsentStatus.NOT_REQUIRED;
    }

    @Test
    public void consentNotRequiredAllowsAdsBetweenTheListPages() throws Exception {
        TestDocuments.install();
        MainActivity activity = TestDocuments.start(MainActivity.class);

        assertNotNull(activity.getAdRequest());
        assertEquals(View.GONE, activity.consentChange.getVisibility());
        boolean banner = false;
        // Scans the list's direct children for at least one banner placed between the rows.
        for (int i = 0; i < activity.fileList.getChildCount(); i++)
            banner |= activity.fileList.getChildAt(i) instanceof AdBannerView;
        assertTrue(banner);
    }

    @Test
    public void requiredConsentShowsItsButtonAndTheFormAllowsAds() throws Exception {
        ConsentInformation.status = ConsentInformation.ConsentStatus.REQUIRED;
        TestDocuments.install();
        MainActivity activity = TestDocuments.start(MainActivity.class);

        assertEquals(View.VISIBLE, activity.consentChange.getVisibility());
        // Starting with REQUIRED ends in OBTAINED, so the consent form completed during start,
        // before ads were requested.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, ConsentInformation.status);
        assertNotNull(activity.getAdRequest());
    }
}
