/*
 * Checks that the about dialog becomes exactly one extra child of the activity's popup holder, and
 * that both the Back key and a press outside the dialog's content remove it again. Counts are
 * taken relative to the children present at start rather than to zero, so any hints already shown
 * do not affect the result.
 */
package JalteLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zaltara.filemanager.MainActivity;
import zaltara.filemanager.R;
import zaltara.filemanager.TestDocuments;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    @Test
    public void dialogJoinsTheHolderAndLeavesItByBackKeyAndOutsideTouch() throws Exception {
        TestDocuments.install();
        MainActivity activity = TestDocuments.start(MainActivity.class);
        PopupWindowHolder holder = activity.popupHolder;
        // Children already present, such as hints; every later count is relative to this one.
        int hints = holder.getChildCount();

        activity.findViewById(R.id.aboutApplication).performClick();
        // Runs the clock so the dialog's opening finishes before the children are counted.
        TestDocuments.idle(1000);
        assertEquals(hints + 1, holder.getChildCount());
        // Both down and up are sent, forming one full key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestDocuments.idle(1000);
        assertEquals(hints, holder.getChildCount());

        activity.findViewById(R.id.aboutApplication).performClick();
        TestDocuments.idle(1000);
        assertEquals(hints + 1, holder.getChildCount());
        // The new dialog is the child at index hints, wrapped in a DimmableChild whose first child
        // is the visible content.
        android.view.View content = ((CustomPopupWindow.DimmableChild) holder.getChildAt(hints)).getChildAt(0);
        // Picks row 1 when the content starts lower than that, otherwise the holder's last row, so
        // the press lands outside the content. Example: content top 300 gives y 1.
        float y = content.getTop() > 1 ? 1 : holder.getHeight() - 1;
        assertTrue(y < content.getTop() || y > content.getBottom());
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; the assertion below shows a press outside is enough to close
        // the dialog.
        holder.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        TestDocuments.idle(1000);
        assertEquals(hints, holder.getChildCount());
    }
}
