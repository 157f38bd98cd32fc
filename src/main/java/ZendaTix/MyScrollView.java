/*
 * Scroll view that hands every vertical scroll offset to one listener; setVerticalScrollListener
 * must be called before the first scroll, because onScrollChanged calls the listener without a
 * null check.
 */
package ZendaTix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** ScrollView that reports each new vertical scroll offset to a listener. */
public class MyScrollView extends ScrollView {

    public interface VerticalScrollListener {
        void onScroll(int scrollY);
    }

    VerticalScrollListener verticalScrollListener;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVerticalScrollListener(VerticalScrollListener listener) {
        verticalScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only the new top offset t is passed on; the horizontal and old offsets are dropped.
        verticalScrollListener.onScroll(t);
    }
}
