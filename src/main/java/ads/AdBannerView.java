/*
 * Frame that adds its AdView to itself once, when the activity has an ad request and neither pause
 * flag is set. update is the single gate. It runs on attach, on every pause or resume call, and
 * from loadTask, which re-runs it every second while no request exists. Once the ad is added,
 * loaded stays true and later calls do nothing.
 */
package ads;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import zaltara.filemanager.BaseAdActivity;

/** Banner placed between FileList rows; shows its AdView once the activity has an ad request and no pause reason holds. */
public class AdBannerView extends FrameLayout
{
    BaseAdActivity activity;
    AdView adView;
    boolean loaded = false;
    // "start": the settings drawer is open; "stop": a popup is shown.
    boolean startPaused = false;
    boolean stopPaused = false;
    Runnable loadTask = new Runnable()
    {
        @Override
        public void run()
        {
            update();
        }
    };

    public AdBannerView(BaseAdActivity activity, AdView adView)
    {
        super(activity);
        this.activity = activity;
        this.adView = adView;
    }

    // Until consent and initialisation are done there is no request, so this checks again every second.
    void update()
    {
        // Dropping any queued loadTask first keeps at most one pending retry, however many callers
        // run update.
        removeCallbacks(loadTask);
        // While paused, no retry is queued; the matching End call starts the check again.
        if(loaded || startPaused || stopPaused)
            return;
        if(activity.getAdRequest() != null)
        {
            addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
            loaded = true;
        }
        else
            postDelayed(loadTask, 1000);
    }

    public void onPageStart()
    {
        startPaused = true;
        update();
    }

    public void onPageStartEnd()
    {
        startPaused = false;
        update();
    }

    public void onPageStop()
    {
        stopPaused = true;
        update();
    }

    public void onPageStopEnd()
    {
        stopPaused = false;
        update();
    }

    // The ad draws its own text, so only the background around it takes the theme.
    public void setColors(int background, int text)
    {
        setBackgroundColor(background);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the one-second retry while detached; onAttachedToWindow starts it again.
        removeCallbacks(loadTask);
        super.onDetachedFromWindow();
    }
}
