/*
 * Shows a dragged file cell as its own view: startDrag adds it to the activity's decor view at the
 * cell's size, moveTo repositions it, and endDrag detaches it. setView must come first, because
 * startDrag takes its size from the cell and onDraw paints the cell's content onto this view.
 */
package views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import BrareRo.FileElementView;

/** A floating copy of a dragged cell, drawn over the activity window at window coordinates. */
public class DragShadow extends View
{
    FileElementView view;

    public DragShadow(Context context)
    {
        super(context);
    }

    public void setView(FileElementView view)
    {
        this.view = view;
    }

    // x and y are the shadow's top-left corner in window pixels.
    public void startDrag(float x, float y)
    {
        // The context must be an Activity for this cast.
        ViewGroup decor = (ViewGroup)((Activity)getContext()).getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(view.getWidth(), view.getHeight()));
        moveTo(x, y);
    }

    public void moveTo(float x, float y)
    {
        setX(x);
        setY(y);
    }

    public void endDrag()
    {
        ((ViewGroup)getParent()).removeView(this);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        view.drawContent(canvas);
    }
}
