/*
 * Keeps a list of choice strings and the current index, and shows the chosen string as the label's
 * second line. A tap builds a PopupMenu anchored to the row, with one item per choice whose id and
 * order are its index. Picking an item updates the label and reports the index and its text.
 * onUpdate closes a menu that is still open.
 */
package SettingsPackage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.filepicker.Feedback;

/**
 * A row with its title and the current choice as its second line; a tap opens the list of choices
 * (type 3: the list is closed again by Settings.resetOptions).
 */
public class SettingsOption extends SettingsLabel {

    /**
     * A single empty choice keeps items[current] valid before setOptions is called.
     */
    String[] items = {""};
    int current;
    PopupMenu popup;

    public SettingsOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        type = 3;
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Feedback.playKeyFeedback();
        popup = new PopupMenu(getContext(), this);
        for (int i = 0; i < items.length; i++)
            popup.getMenu().add(0, i, i, items[i]);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setValueTextIndex(item.getItemId());
                // current has just been set, so the listener gets the picked index and its string.
                listener.onTextChanged(index, viewId, current, items[current]);
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onUpdate() {
        // Only the menu from the latest tap is kept and closed.
        if (popup != null)
            popup.dismiss();
    }

    @Override
    public void setOptions(String[] items, int currentIndex) {
        this.items = items;
        // The list is replaced before indexing, so currentIndex must lie within the new array.
        setValueTextIndex(currentIndex);
    }

    @Override
    public void setValueTextIndex(int index) {
        current = index;
        setSecondLabel(items[index]);
        invalidate();
    }
}
