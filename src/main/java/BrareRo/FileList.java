/*
 * Shows file entries as a vertical stack of rows: each row holds up to childPerRow items in grid
 * mode or one item in list mode (layoutType 1), and ad banners can sit between rows. When an item
 * is added it gets tap, long-press, drag and rubber-band listeners. These listeners share the
 * selectedItems and rubberBandItems lists, the hoverItem drop target, and a TimeAnimator that
 * scrolls the parent MyScrollView while the pointer is above or below its visible area. Sorting,
 * removal and layout changes go through rebuildRows, which clears the rows, fixes their count and
 * refills them. After scheduleReset, a size change removes and reinserts the banners. The parent
 * is captured as a MyScrollView in onAttachedToWindow, and the scroll listener registered there is
 * removed on detach.
 */
package BrareRo;

import ZendaTix.MyScrollView;

import android.animation.TimeAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.color.IconBar;
import app.color.IconView;
import app.color.ThemeColors;
import app.filepicker.Feedback;
import views.DragShadow;
import views.ItemRow;
import ads.AdBannerView;
import zaltara.filemanager.BaseAdActivity;
import zaltara.filemanager.FileManagerBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import zaltara.filemanager.R;

public class FileList extends ViewGroup
{
    /**
     * All items in display order; distributeItems fills rows in exactly this order.
     */
    public ArrayList<FileElementView> items = new ArrayList<>();
    /**
     * While true, dispatchTouchEvent rejects every touch, so neither rows nor items react.
     */
    public boolean disabled = false;
    /**
     * Items per grid row; setChildPerRow clamps it to at least 1 because onMeasure and
     * adjustRowCount divide by it.
     */
    public int childPerRow = 4;
    /**
     * Upper bound on how many banners addPages inserts in one pass.
     */
    int pageCount = 3;
    /**
     * 1 puts one item per row; in onMeasure any value other than 0 takes the list-width branch.
     */
    int layoutType = 0;
    FileListListener listener;
    /**
     * Set by scheduleReset and cleared by ResetRunnable after 10 ms; a size change inside that
     * window rebuilds the banners.
     */
    boolean needsRefresh = false;
    /**
     * Pixels left over after dividing the row width among childPerRow items; each row gets half of
     * it as an offset so the items stay centred.
     */
    int remainderWidth;
    int bannerBackgroundColor;
    int bannerTextColor;
    float messageWidth;
    boolean showMessage;
    Paint textPaint;
    String loadingMessage;
    int messageY;
    /**
     * The single directory highlighted as the drop target during a drag, or null when the pointer
     * is over none.
     */
    public FileElementView hoverItem = null;
    /**
     * Items swept by the rubber band in progress; they join selectedItems only when the sweep
     * ends.
     */
    public ArrayList<FileElementView> rubberBandItems = new ArrayList<>();
    /**
     * The committed multi-selection; while it is non-empty, taps toggle membership instead of
     * opening entries.
     */
    public ArrayList<FileElementView> selectedItems = new ArrayList<>();
    ResetRunnable resetTask = new ResetRunnable();
    /**
     * startPages and stopPages set these flags and the matching end calls clear them; addPages
     * replays them onto banners it creates so new banners match the existing ones.
     */
    boolean pageStarted = false;
    boolean pageStopped = false;
    public IconBar iconBar;
    MyScrollView scrollView;
    /**
     * Signed distance of the pointer beyond the visible area; a negative value scrolls up.
     */
    float scrollSpeed;
    /**
     * Scroll pixels per millisecond per pixel of overshoot. A pointer 50 px above the top at a 16
     * ms frame scrolls -50 * 0.02 * 16 = -16 px.
     */
    float scrollFactor = 0.02f;
    boolean autoScrolling;
    /**
     * Rectangles reused on every move event so the selection loops allocate nothing.
     */
    RectF selectionRect = new RectF();
    RectF itemRect = new RectF();
    /**
     * Anchor corner of the rubber band in this view's coordinates, set when the sweep starts.
     */
    float selectStartX;
    float selectStartY;

    DragShadow dragShadow;
    /**
     * Filled by getLocationInWindow so that touch points in this view can be shifted into window
     * space for the drag shadow.
     */
    int windowLocation[] = new int[2];
    /**
     * Taken from the listener at each drag start; with no listener it keeps its previous value.
     */
    boolean dragActive;

    /**
     * Runs only while the pointer is beyond an edge; each frame scrolls by scrollSpeed *
     * scrollFactor * deltaTime, so the motion does not depend on the frame rate.
     */
    TimeAnimator scrollAnimator;
    ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    /**
     * Wires the item's listeners and appends it to the last row that has room, or to a new row, so
     * it appears at once without a full rebuild.
     */
    public void addItem(final FileElementView item)
    {
        item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no multi-selection, a tap is passed to the host as an open action.
                if(selectedItems.size() == 0)
                {
                    if (listener != null)
                        listener.onItemClick(item.entry, item);
                }
                else
                {
                    // Toggles the item's membership; removing the last member calls
                    // clearSelection, which also drops the sweep and hides the icon bar.
                    if(selectedItems.contains(item))
                    {
                        selectedItems.remove(item);
                        item.setMySelected(false);
                        if (selectedItems.size() == 0)
                            clearSelection();
                    }
                    else
                    {
                        selectedItems.add(item);
                        item.setMySelected(true);
                    }
                }
            }
        });

        item.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // A long press goes to the host only when nothing is selected; otherwise it adds
                // the item to the selection.
                if(selectedItems.size() == 0)
                {
                    if (listener != null)
                        listener.onItemLongClick(item.entry, item);
                }
                else
                {
                    if (!selectedItems.contains(item))
                        selectedItems.add(item);
                    item.setMySelected(true);
                }
                // Returning true consumes the long press so no click follows it.
                return true;
            }
        });
        item.setFileDragListener(new FileElementView.FileDragListener()
        {
            @Override
            public void onDragStart(float touchX, float touchY)
            {
                if(listener != null)
                    dragActive = listener.isDragEnabled();
                if(dragActive)
                {
                    // If a selection exists, the dragged item joins it so the whole set travels;
                    // if none exists, only this item is highlighted.
                    if (selectedItems.size() > 0 && !selectedItems.contains(item))
                        selectedItems.add(item);
                    item.setMySelected(true);
                    getLocationInWindow(windowLocation);
                    dragShadow = new DragShadow(getContext());
                    dragShadow.setView(item);
                    // Touch coordinates are relative to this view; adding its window offset places
                    // the shadow in window space.
                    dragShadow.startDrag(touchX + windowLocation[0], touchY + windowLocation[1]);
                }
                else
                    item.setMySelected(false);
            }

            @Override
            public void onDragMove(float x, float y)
            {
                // Reset on each move so auto-scroll stops as soon as the pointer returns inside
                // the visible area.
                autoScrolling = false;
                getLocationInWindow(windowLocation);
                if(dragActive)
                {
                    // Centres the shadow on the finger rather than on the original touch offset.
                    dragShadow.moveTo(x - (item.getWidth() * 0.5f) + windowLocation[0], y - (item.getHeight() * 0.5f) + windowLocation[1]);

                    // Subtracting the scroll offset measures y against the visible top of
                    // scrollView: a negative result is above it and a result over its height is
                    // below it.
                    float deltaY = y - scrollView.getScrollY();
                    if(deltaY < 0)
                    {
                        scrollSpeed = deltaY;
                        autoScrolling = true;
                    }
                    if(deltaY > scrollView.getHeight())
                    {
                        // Downward speed is doubled: a pointer 30 px past the bottom gives
                        // scrollSpeed 60.
                        scrollSpeed = 2.0f * (deltaY - scrollView.getHeight());
                        autoScrolling = true;
                    }
                    if(autoScrolling)
                    {
                        if(!scrollAnimator.isRunning())
                            scrollAnimator.start();
                        // While scrolling, content moves under the finger, so any drop highlight
                        // is dropped.
                        if(hoverItem != null)
                        {
                            hoverItem.setMySelected(false);
                            hoverItem = null;
                        }
                    }
                    else
                    {
                        if(scrollAnimator.isRunning())
                            scrollAnimator.cancel();
                        // A drop target is looked up only while the pointer rests inside the
                        // visible area.
                        updateHoverItem(item, x, y);
                    }
                }
            }

            @Override
            public void onDragEnd(float x, float y)
            {
                // The host always receives the final point, even when drag was disabled at start,
                // and decides what the drop means.
                if(scrollAnimator.isRunning())
                    scrollAnimator.cancel();
                if (listener != null)
                    listener.onItemDrag(item, x, y);
                if(dragActive)
                    dragShadow.endDrag();
            }
        });
        item.setFileSelectingListener(new FileElementView.FileSelectListener()
        {
            @Override
            public void onSelectStart(float x, float y)
            {
                // A new sweep starts from this item alone; earlier sweep members are forgotten,
                // but committed selections are kept.
                rubberBandItems.clear();
                rubberBandItems.add(item);
                item.setMySelected(true);
                selectStartX = x;
                selectStartY = y;
                // The bar appears at sweep start; onSelectMove may hide it again while only one
                // item is covered.
                showIconBar();
            }

            @Override
            public void onSelectEnd(float x, float y)
            {
                if(scrollAnimator.isRunning())
                    scrollAnimator.cancel();
                // A sweep that never left its start item, with nothing selected beforehand, counts
                // as a long press. performLongClick runs the long-click listener above, which
                // reaches onItemLongClick because the selection is empty. clearSelection then
                // hides the bar shown at the start.
                if(selectedItems.size() == 0 && rubberBandItems.size() == 1)
                {
                    item.setMySelected(false);
                    item.performLongClick();
                    clearSelection();
                }
                else
                {
                    // Merging through a HashSet drops items present in both lists, but the
                    // resulting selection order is not the display order.
                    HashSet<FileElementView> hashSet = new HashSet<>(selectedItems);
                    hashSet.addAll(rubberBandItems);
                    selectedItems.clear();
                    selectedItems.addAll(hashSet);
                }
            }

            @Override
            public void onSelectMove(float x, float y)
            {
                // Sweeps that start on a system-root entry do nothing.
                if(!item.entry.isSystemRoot)
                {
                    autoScrolling = false;
                    // Min and max normalise the rectangle so the sweep works in any direction.
                    selectionRect.set(Math.min(x, selectStartX), Math.min(y, selectStartY), Math.max(x, selectStartX), Math.max(y, selectStartY));
                    for(int i = 0; i < rubberBandItems.size(); ++i)
                    {
                        // This loop variable hides the captured item, so inside the loop item
                        // means the list entry being tested.
                        FileElementView item = rubberBandItems.get(i);
                        // Bounds combine the item's x within its row and the row's y within this
                        // list, giving a rectangle in the same coordinates as the touch point.
                        itemRect.set(item.getX(), ((View)item.getParent()).getY(), item.getX() + item.getWidth(), ((View)item.getParent()).getY() + item.getHeight());
                        if(!RectF.intersects(selectionRect, itemRect))
                        {
                            item.setMySelected(false);
                            rubberBandItems.remove(item);
                            // Stepping back compensates for the shift after removal, so the next
                            // entry is not skipped.
                            i--;
                        }
                    }

                    for(FileElementView item: items)
                    {
                        if(!item.entry.isSystemRoot)
                        {
                            itemRect.set(item.getX(), ((View)item.getParent()).getY(), item.getX() + item.getWidth(), ((View)item.getParent()).getY() + item.getHeight());
                            // Items already committed are skipped so they stay selected and are
                            // not counted twice.
                            if (RectF.intersects(selectionRect, itemRect) && !rubberBandItems.contains(item) && !selectedItems.contains(item))
                            {
                                rubberBandItems.add(item);
                                item.setMySelected(true);
                            }
                        }
                    }

                    float deltaY = y - scrollView.getScrollY();
                    if(deltaY < 0)
                    {
                        scrollSpeed = deltaY;
                        autoScrolling = true;
                    }
                    if(deltaY > scrollView.getHeight())
                    {
                        scrollSpeed = 2.0f * (deltaY - scrollView.getHeight());
                        autoScrolling = true;
                    }
                    if(autoScrolling)
                    {
                        if(!scrollAnimator.isRunning())
                            scrollAnimator.start();
                    }
                    else
                    {
                        if(scrollAnimator.isRunning())
                            scrollAnimator.cancel();
                    }

                    // The bar stays while a selection exists or the sweep covers any count other
                    // than exactly one item; a sweep over just its start item hides it.
                    if(selectedItems.size() > 0 || rubberBandItems.size() != 1)
                    {
                        showIconBar();
                    }
                    else
                    {
                        hideIconBar();
                    }
                }
            }
        });
        // The item takes the current layout mode before it joins a row, so it measures correctly
        // on first layout.
        item.setLayoutType(layoutType);
        items.add(item);
        // Grid mode tops up the last row; list mode always gets a fresh row.
        getLastInsertableRow().addView(item);
    }

    // Registers the items without placing them into rows; rebuildRows() distributes them later.
    public void addItems(ArrayList<FileElementView> itemList)
    {
        // Each item gets the same tap, long-press, drag and sweep behaviour as in addItem; only
        // the row placement differs.
        for(final FileElementView item: itemList)
        {
            item.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (selectedItems.size() == 0)
                    {
                        if (listener != null)
                            listener.onItemClick(item.entry, item);
                    }
                    else
                    {
                        if (selectedItems.contains(item))
                        {
                            selectedItems.remove(item);
                            item.setMySelected(false);
                            if (selectedItems.size() == 0)
                                clearSelection();
                        }
                        else
                        {
                            selectedItems.add(item);
                            item.setMySelected(true);
                        }
                    }
                }
            });

            item.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if (selectedItems.size() == 0)
                    {
                        if (listener != null)
                            listener.onItemLongClick(item.entry, item);
                    }
                    else
                    {
                        if (!selectedItems.contains(item))
                            selectedItems.add(item);
                        item.setMySelected(true);
                    }
                    return true;
                }
            });
            item.setFileDragListener(new FileElementView.FileDragListener()
            {
                @Override
                public void onDragStart(float touchX, float touchY)
                {
                    if(listener != null)
                        dragActive = listener.isDragEnabled();
                    if(dragActive)
                    {
                        if (selectedItems.size() > 0 && !selectedItems.contains(item))
                            selectedItems.add(item);
                        item.setMySelected(true);
                        getLocationInWindow(windowLocation);
                        dragShadow = new DragShadow(getContext());
                        dragShadow.setView(item);
                        dragShadow.startDrag(touchX + windowLocation[0], touchY + windowLocation[1]);
                    }
                    else
                        item.setMySelected(false);
                }

                @Override
                public void onDragMove(float x, float y)
                {
                    autoScrolling = false;
                    getLocationInWindow(windowLocation);
                    if(dragActive)
                    {
                        dragShadow.moveTo(x - (item.getWidth() * 0.5f) + windowLocation[0], y - (item.getHeight() * 0.5f) + windowLocation[1]);
                        float deltaY = y - scrollView.getScrollY();
                        if(deltaY < 0)
                        {
                            scrollSpeed = deltaY;
                            autoScrolling = true;
                        }
                        if(deltaY > scrollView.getHeight())
                        {
                            scrollSpeed = 2.0f * (deltaY - scrollView.getHeight());
                            autoScrolling = true;
                        }
                        if(autoScrolling)
                        {
                            if(!scrollAnimator.isRunning())
                                scrollAnimator.start();
                            if(hoverItem != null)
                            {
                                hoverItem.setMySelected(false);
                                hoverItem = null;
                            }
                        }
                        else
                        {
                            if(scrollAnimator.isRunning())
                                scrollAnimator.cancel();
                            updateHoverItem(item, x, y);
                        }
                    }
                }

                @Override
                public void onDragEnd(float x, float y)
                {
                    if(scrollAnimator.isRunning())
                        scrollAnimator.cancel();
                    if (listener != null)
                        listener.onItemDrag(item, x, y);
                    if(dragActive)
                        dragShadow.endDrag();
                }
            });
            item.setFileSelectingListener(new FileElementView.FileSelectListener()
            {
                @Override
                public void onSelectStart(float x, float y)
                {
                    rubberBandItems.clear();
                    rubberBandItems.add(item);
                    item.setMySelected(true);
                    selectStartX = x;
                    selectStartY = y;
                    showIconBar();
                }

                @Override
                public void onSelectEnd(float x, float y)
                {
                    if(scrollAnimator.isRunning())
                        scrollAnimator.cancel();
                    if(selectedItems.size() == 0 && rubberBandItems.size() == 1)
                    {
                        item.setMySelected(false);
                        item.performLongClick();
                        clearSelection();
                    }
                    else
                    {
                        HashSet<FileElementView> hashSet = new HashSet<>(selectedItems);
                        hashSet.addAll(rubberBandItems);
                        selectedItems.clear();
                        selectedItems.addAll(hashSet);
                    }
                }

                @Override
                public void onSelectMove(float x, float y)
                {
                    if(!item.entry.isSystemRoot)
                    {
                        autoScrolling = false;
                        selectionRect.set(Math.min(x, selectStartX), Math.min(y, selectStartY), Math.max(x, selectStartX), Math.max(y, selectStartY));
                        for(int i = 0; i < rubberBandItems.size(); ++i)
                        {
                            FileElementView item = rubberBandItems.get(i);
                            itemRect.set(item.getX(), ((View)item.getParent()).getY(), item.getX() + item.getWidth(), ((View)item.getParent()).getY() + item.getHeight());
                            if(!RectF.intersects(selectionRect, itemRect))
                            {
                                item.setMySelected(false);
                                rubberBandItems.remove(item);
                                i--;
                            }
                        }

                        for(FileElementView item: items)
                        {
                            if(!item.entry.isSystemRoot)
                            {
                                itemRect.set(item.getX(), ((View)item.getParent()).getY(), item.getX() + item.getWidth(), ((View)item.getParent()).getY() + item.getHeight());
                                if (RectF.intersects(selectionRect, itemRect) && !rubberBandItems.contains(item) && !selectedItems.contains(item))
                                {
                                    rubberBandItems.add(item);
                                    item.setMySelected(true);
                                }
                            }
                        }

                        float deltaY = y - scrollView.getScrollY();
                        if(deltaY < 0)
                        {
                            scrollSpeed = deltaY;
                            autoScrolling = true;
                        }
                        if(deltaY > scrollView.getHeight())
                        {
                            scrollSpeed = 2.0f * (deltaY - scrollView.getHeight());
                            autoScrolling = true;
                        }
                        if(autoScrolling)
                        {
                            if(!scrollAnimator.isRunning())
                                scrollAnimator.start();
                        }
                        else
                        {
                            if(scrollAnimator.isRunning())
                                scrollAnimator.cancel();
                        }

                        if(selectedItems.size() > 0 || rubberBandItems.size() != 1)
                        {
                            showIconBar();
                        }
                        else
                        {
                            hideIconBar();
                        }
                    }
                }
            });
            item.setLayoutType(layoutType);
            // Appended in arrival order, which becomes display order once rows are rebuilt.
            items.add(item);
        }
    }

    /**
     * Runs on every scroll change through the listener added in onAttachedToWindow; banners and
     * other non-row children are skipped.
     */
    public void refreshRows()
    {
        for(int i = 0; i < getChildCount(); ++i)
        {
            View row = getChildAt(i);
            if(row instanceof ItemRow)
                ((ItemRow) row).refresh();
        }
    }

    /**
     * Detaches every item and forgets it; the rows and banners stay until adjustRowCount or
     * removePages run.
     */
    public void clearItems()
    {
        items.clear();
        for(int i = 0; i < getChildCount(); ++i)
        {
            View row = getChildAt(i);
            if(row instanceof ItemRow)
                ((ItemRow) row).removeAllViews();
        }
    }

    /**
     * Detaches items from their rows while keeping the items list. A view can have only one
     * parent, so this must happen before distributeItems adds the items again.
     */
    public void clearRowChildren()
    {
        for(int i = 0; i < getChildCount(); ++i)
        {
            View view = getChildAt(i);
            if(view instanceof ItemRow)
                ((ViewGroup)view).removeAllViews();
        }
    }

    /**
     * In list mode, or with one item per row, every call makes a new row. Otherwise only the last
     * ItemRow is checked, with any trailing banners skipped: with childPerRow 4, a last row
     * holding 3 items is returned, and one holding 4 leads to a new row.
     */
    public ItemRow getLastInsertableRow()
    {
        ItemRow row;
        if(layoutType == 1 || childPerRow == 1)
            row = new ItemRow(getContext());
        else
        {
            int count = getChildCount();
            for(int i = count - 1; i >= 0; --i)
            {
                View view = getChildAt(i);
                if(view instanceof ItemRow)
                {
                    ItemRow lastRow = (ItemRow)view;
                    if(lastRow.getChildCount() < childPerRow)
                        return lastRow;
                    break;
                }
            }
            row = new ItemRow(getContext());
        }
        // The new row goes after every child, including a banner that ends the list.
        addView(row);
        return row;
    }

    /**
     * The flag makes repeated calls forward onPageStart only once until endPageStart clears it.
     */
    public void startPages()
    {
        if(!pageStarted)
        {
            pageStarted = true;
            int count = getChildCount();
            for(int i = 0; i < count; ++i)
            {
                View view = getChildAt(i);
                if(view instanceof AdBannerView)
                    ((AdBannerView)view).onPageStart();
            }
        }
    }

    /**
     * Guarded like startPages, so banners get one onPageStop until endPageStop runs.
     */
    public void stopPages()
    {
        if(!pageStopped)
        {
            pageStopped = true;
            int count = getChildCount();
            for(int i = 0; i < count; ++i)
            {
                View view = getChildAt(i);
                if(view instanceof AdBannerView)
                    ((AdBannerView)view).onPageStop();
            }
        }
    }

    /**
     * Fills existing rows in order, perRow items each, stepping over banners. With 10 items, 4 per
     * row and the 3 rows adjustRowCount made, the rows get 4, 4 and 2. If the first child is not a
     * row, every child is removed and no item is placed. Once the rows run out, row becomes null
     * and the remaining items stay unplaced.
     */
    public void distributeItems()
    {
        int perRow = layoutType == 1? 1 : childPerRow;
        View child = null;
        if(getChildCount() > 0)
        {
            child = getChildAt(0);
            if(!(child instanceof ItemRow))
                removeAllViews();
        }
        int itemCount = 0;
        if(child instanceof ItemRow)
        {
            ItemRow row = (ItemRow)child;
            int index = 0;
            for(FileElementView item: items)
            {
                if(row != null)
                {
                    row.addView(item);
                    itemCount++;
                    if(itemCount >= perRow)
                    {
                        itemCount = 0;
                        // Skip views between rows (ad banners) to reach the next row
                        View next;
                        do
                        {
                            index++;
                            // getChildAt returns null past the last child, which ends the search.
                            next = getChildAt(index);
                        }
                        while(next != null && !(next instanceof ItemRow));
                        row = (ItemRow)next;
                    }
                }
            }
        }
    }

    /**
     * Collections.sort is stable, so entries the comparator ranks equal keep their relative order;
     * rebuildRows then re-places them.
     */
    public void sortItems(Comparator comparator)
    {
        Collections.sort(items, comparator);
        rebuildRows();
    }

    /**
     * Stepping back after each removal keeps the loop from skipping the child that slides into the
     * freed index.
     */
    public void removePages()
    {
        for(int i = 0; i < getChildCount(); ++i)
        {
            View view = getChildAt(i);
            if(view instanceof AdBannerView)
            {
                removeView(view);
                i--;
            }
        }
    }

    /**
     * The rows are rebuilt only if the item was actually in the list.
     */
    public void removeItem(FileElementView item)
    {
        if(items.remove(item))
            rebuildRows();
    }

    /**
     * The order matters: items are detached first so they can be re-added, then the row count is
     * matched to the items, then rows are filled.
     */
    public void rebuildRows()
    {
        clearRowChildren();
        adjustRowCount();
        distributeItems();
    }

    /**
     * Inserts up to pageCount banners at child indices 1, 1+d, 1+2d and so on, where d = max(5,
     * childCount / pageCount). Indices count banners already inserted: with 30 rows and pageCount
     * 3, d is 10 and the banners follow the 1st, 10th and 19th original rows. With 3 rows, d is 5
     * and only one banner goes in.
     */
    public void addPages()
    {
        int itemCount = getChildCount();
        if(itemCount > 0)
        {
            ThemeColors theme = ThemeColors.getInstance();
            int itemDelta = Math.max(5, getChildCount() / pageCount);
            int currentIndex = 1;
            int pages = 0;
            for(int i = 0; i < itemCount; i += itemDelta)
            {
                if(currentIndex <= itemCount && pages < pageCount)
                {
                    // The cast throws unless the Context is a BaseAdActivity. A null banner still
                    // uses up one of the pageCount slots.
                    AdBannerView bannerView = ((BaseAdActivity)getContext()).createAdView();
                    if(bannerView != null)
                    {
                        // Replays the current page state so a banner created mid-session matches
                        // the others.
                        if(pageStopped)
                            bannerView.onPageStop();
                        if(pageStarted)
                            bannerView.onPageStart();
                        bannerView.setColors(theme.backgroundColor, theme.folderTextColor);
                        addView(bannerView, currentIndex);
                    }
                    pages++;
                }
                currentIndex += itemDelta;
            }
        }
    }

    /**
     * Wanted rows are items divided by childPerRow, rounded up (9 items at 4 per row give 3), or
     * one per item in list mode. Rows beyond that count are removed from the end in child order
     * and banners are never touched. Missing rows are appended after every other child.
     */
    private void adjustRowCount()
    {
        int rowCount;
        if(layoutType == 1)
            rowCount = items.size();
        else
        {
            rowCount = items.size() / childPerRow;
            if (items.size() % childPerRow != 0)
                rowCount += 1;
        }
        int currentRows = 0;
        for(int i = 0; i < getChildCount(); ++i)
        {
            View view = getChildAt(i);
            if(view instanceof ItemRow)
            {
                currentRows++;
                if (currentRows > rowCount)
                {
                    currentRows--;
                    removeView(view);
                    i--;
                }
            }
        }
        int addRows = rowCount - currentRows;
        for(int i = 0; i < addRows; ++i)
            addView(new ItemRow(getContext()));
    }

    /**
     * Replaces the selection with every item that is not a system root and shows the bar; an
     * in-progress sweep list is left as it is.
     */
    public void selectAll()
    {
        selectedItems.clear();
        for(FileElementView item: items)
        {
            // System-root entries are never selected, as with the rubber band.
            if(!item.entry.isSystemRoot)
            {
                selectedItems.add(item);
                item.setMySelected(true);
            }
        }
        showIconBar();
    }

    /**
     * Stores the colours and recolours the banners already present.
     */
    public void setBannerColors(int background, int text)
    {
        bannerBackgroundColor = background;
        bannerTextColor = text;

        int count = getChildCount();
        for(int i = 0; i < count; ++i)
        {
            View view = getChildAt(i);
            if(view instanceof AdBannerView)
                ((AdBannerView)view).setColors(background, text);
        }
    }

    // Highlights the directory under the drag point as the drop target
    public void updateHoverItem(FileElementView item, float x, float y)
    {
        if(hoverItem == null)
        {
            for(FileElementView item2: items)
            {
                if(selectedItems != null && selectedItems.size() != 0)
                {
                    if(!item2.directory || item2.entry.isVirtual || selectedItems.contains(item2))
                        continue;
                    if(item2.containsPoint(x - item2.getX(), y - ((View) item2.getParent()).getY()))
                    {
                        hoverItem = item2;
                        item2.setMySelected(true);
                        break;
                    }
                }
                else
                {
                    if(!item2.directory || item2.entry.isVirtual || item == item2)
                        continue;
                    if(item2.containsPoint(x - item2.getX(), y - ((View) item2.getParent()).getY()))
                    {
                        hoverItem = item2;
                        item2.setMySelected(true);
                        break;
                    }
                }
            }
        }
        else
        {
            // An existing target is only checked for the pointer leaving it; a new target can be
            // found on a later move.
            if(!hoverItem.containsPoint(x - hoverItem.getX(), y - ((View)hoverItem.getParent()).getY()))
            {
                hoverItem.setMySelected(false);
                hoverItem = null;
            }
        }

    }

    /**
     * Applies only to items present now.
     */
    public void setSelectColors(int iconColor, int volumeColor)
    {
        for(FileElementView item: items)
            item.setSelectColors(iconColor, volumeColor);
    }

    public FileList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A ViewGroup skips onDraw unless this is cleared, and the loading message is drawn there.
        setWillNotDraw(false);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(getResources().getDimension(R.dimen.loading_message_height));
        textPaint.setColor(Color.BLACK);
        messageY = getResources().getDimensionPixelSize(R.dimen.loading_message_position);
        // Leaves room for the message when there are no rows.
        setMinimumHeight(messageY * 2);
        loadingMessage = "";

        // With splitting off, a second finger cannot start a separate gesture on another row while
        // one item is being dragged or swept.
        setMotionEventSplittingEnabled(false);

        scrollAnimator = new TimeAnimator();
        scrollAnimator.setTimeListener(new TimeAnimator.TimeListener()
        {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime)
            {
                // The int cast truncates, so a very small speed on a short frame scrolls nothing
                // that frame.
                scrollView.scrollBy(0, (int)(scrollSpeed * scrollFactor * deltaTime));
            }
        });
    }

    /**
     * Repeated calls push the 10 ms deadline back, and the flag stays set until it expires or a
     * size change consumes it.
     */
    public void scheduleReset()
    {
        removeCallbacks(resetTask);
        needsRefresh = true;
        postDelayed(resetTask, 10);
    }

    /**
     * Clears the start flag and notifies each banner that the start phase is over; without a prior
     * startPages it does nothing.
     */
    public void endPageStart()
    {
        if(pageStarted)
        {
            pageStarted = false;
            int count = getChildCount();
            for(int i = 0; i < count; ++i)
            {
                View view = getChildAt(i);
                if(view instanceof AdBannerView)
                    ((AdBannerView)view).onPageStartEnd();
            }
        }
    }

    /**
     * Mirrors endPageStart for the stop phase.
     */
    public void endPageStop()
    {
        if(pageStopped)
        {
            pageStopped = false;
            int count = getChildCount();
            for(int i = 0; i < count; ++i)
            {
                View view = getChildAt(i);
                if(view instanceof AdBannerView)
                    ((AdBannerView)view).onPageStopEnd();
            }
        }
    }

    /**
     * Sums measured heights, so it is only meaningful after the children have been measured in
     * onMeasure.
     */
    public int getDesiredHeight()
    {
        int total = 0;
        int len = getChildCount();

        for (int i = 0; i < len; i++)
        {
            View child = getChildAt(i);
            total += child.getMeasuredHeight();
        }
        return total;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The direct parent must be a MyScrollView, or the cast throws; the drag and sweep code
        // scrolls it.
        scrollView = (MyScrollView)getParent();
        getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                refreshRows();
            }
        });

    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The listener is kept in a field so that this same instance can be unregistered here.
        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        super.onDetachedFromWindow();
        scrollView = null;
    }

    /**
     * Stacks children top to bottom at x 0, each taking its measured size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int total = 0;
        int len = getChildCount();

        for (int i = 0; i < len; i++)
        {
            View child = getChildAt(i);
            int h = child.getMeasuredHeight();
            child.layout(0, total, child.getMeasuredWidth(), total + h);
            total += h;
        }
    }

    /**
     * In grid mode, each item gets rowWidth / childPerRow - 1: at 1080 px and 4 per row that is
     * 269, with a remainder of 4 and a row offset of 2. Otherwise the width is divided by at least
     * 2: 1080 with 1 per row gives 540.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int rowWidth = MeasureSpec.getSize(widthMeasureSpec);
        int childWidth;
        if(layoutType == 0)
        {
            childWidth = rowWidth / childPerRow - 1;
            remainderWidth = rowWidth - (childWidth * childPerRow);
        }
        else
        {
            childWidth = rowWidth / Math.max(childPerRow, 2);
            remainderWidth = 0;
        }

        for(int i = 0; i < getChildCount(); ++i)
        {
            View view = getChildAt(i);
            if(view instanceof ItemRow)
                ((ItemRow)view).setChildWidth(childWidth, remainderWidth / 2);
            // Children get the full width exactly and an unspecified height, so each row picks its
            // own height.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        int size = getDesiredHeight();
        // The minimum height keeps the loading message visible when rows are short or absent.
        int hSize = Math.max(size, getMinimumHeight());
        setMeasuredDimension(rowWidth, hSize);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Returning false leaves the whole gesture unconsumed, so nothing inside reacts.
        if(disabled)
            return false;
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if(needsRefresh)
        {
            // Posted so the banners are swapped after the current layout pass instead of changing
            // the hierarchy during it.
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    removePages();
                    addPages();
                }
            });
        }
        // Cleared here so one scheduleReset triggers at most one rebuild.
        needsRefresh = false;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if(showMessage)
        {
            // Centred horizontally using the width measured in setLoadingMessage; messageY is the
            // text baseline.
            canvas.drawText(loadingMessage, (getWidth() - messageWidth) * 0.5f, messageY, textPaint);
        }
    }

    public void setChildPerRow(int count)
    {
        // A value below 1 becomes 1, keeping the divisions in onMeasure and adjustRowCount away
        // from zero.
        childPerRow = Math.max(1, count);
        rebuildRows();
    }

    public void setFileListListener(FileListListener listener)
    {
        this.listener = listener;
    }

    /**
     * Items learn the mode before the rows are rebuilt, so the row count and widths match it.
     */
    public void setLayoutType(int type)
    {
        layoutType = type;
        for(FileElementView item: items)
            item.setLayoutType(type);
        rebuildRows();
    }

    public void setLoadingMessage(String message)
    {
        loadingMessage = message;
        // Measured once here so that onDraw can centre the text without measuring on every frame.
        messageWidth = textPaint.measureText(message);
        invalidate();
    }

    public void setShowMessage(boolean show)
    {
        // Redraws only on an actual change.
        if(showMessage != show)
        {
            showMessage = show;
            invalidate();
        }
    }

    /**
     * Recolours existing items and the loading message.
     */
    public void setTextColor(int color)
    {
        for(FileElementView item: items)
            item.setTextColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Builds the bar only once; later calls do nothing until it is hidden. The host may fill the
     * location array through getIconBarLayoutParams, and that array positions the bar. Without a
     * listener the bar has no icons and sits at 0, 0. Icon clicks pass the live selectedItems list
     * to the host.
     */
    public void showIconBar()
    {
        if(iconBar == null)
        {
            int location[] = new int[2];
            iconBar = new IconBar(getContext());
            if(listener != null)
            {
                iconBar.setLayoutParams(listener.getIconBarLayoutParams(location));
                final ArrayList<IconView> icons = listener.getIconItems();
                for(final IconView icon : icons)
                {
                    icon.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Feedback.playKeyFeedback();
                            if (listener != null)
                                listener.onIconClick(selectedItems, icon);
                        }
                    });
                }
                iconBar.setIcons(icons);
            }
            iconBar.setIconColors(ThemeColors.getInstance().textColor);
            iconBar.setBackgroundColor(ThemeColors.getInstance().primaryColor);
            iconBar.setPosition(location[0], location[1]);
            iconBar.setIconBarListener(new IconBar.IconBarListener()
            {
                @Override
                public void onIconBarAction()
                {
                    // Any bar action ends the selection, which also hides and discards the bar.
                    clearSelection();
                }
            });
        }
    }

    /**
     * Drops the reference so that the next showIconBar builds a fresh bar.
     */
    private void hideIconBar()
    {
        if(iconBar != null)
        {
            iconBar.hide();
            iconBar = null;
        }
    }

    /**
     * Unhighlights the committed selection, forgets the sweep and hides the bar; each step is
     * skipped when it has nothing to do.
     */
    public void clearSelection()
    {
        if(!selectedItems.isEmpty())
        {
            for(FileElementView element: selectedItems)
                element.setMySelected(false);
            selectedItems.clear();
        }
        if(!rubberBandItems.isEmpty())
        {
            rubberBandItems.clear();
        }
        if(iconBar != null)
        {
            iconBar.hide();
            iconBar = null;
        }
    }

    /**
     * Host callbacks; getIconBarLayoutParams receives a two-element array it may fill with the
     * bar's position.
     */
    public interface FileListListener
    {
        void onItemClick(FileEntry entry, FileElementView view);
        void onItemLongClick(FileEntry entry, FileElementView view);
        void onIconClick(ArrayList items, IconView icon);
        void onItemDrag(FileElementView view, float touchX, float touchY);
        boolean isDragEnabled();
        FrameLayout.LayoutParams getIconBarLayoutParams(int[] location);
        ArrayList<IconView> getIconItems();
    }

    /**
     * Runs 10 ms after scheduleReset; clearing the flag closes the window in which a size change
     * rebuilds the banners.
     */
    public class ResetRunnable implements Runnable
    {
        @Override
        public void run()
        {
            needsRefresh = false;
        }
    }
}
