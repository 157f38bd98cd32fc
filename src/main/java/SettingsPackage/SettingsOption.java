package SettingsPackage;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.filepicker.Feedback;

/**
 * A row with its title and the current choice under it; a tap opens the list of choices
 * (type 3: the list is closed again by Settings.resetOptions).
 */
public class SettingsOption extends SettingsItemView {

    String[] items = {""};
    int current;
    TextPaint smallPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    StaticLayout valueLayout;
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
                listener.onTextChanged(index, viewId, current, items[current]);
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onUpdate() {
        if (popup != null)
            popup.dismiss();
    }

    @Override
    public void setOptions(String[] items, int currentIndex) {
        this.items = items;
        setValueTextIndex(currentIndex);
    }

    @Override
    public void setValueTextIndex(int index) {
        current = index;
        requestLayout();
        invalidate();
    }

    @Override
    public void setSmallTextColor(int color) {
        smallPaint.setColor(color);
        invalidate();
    }

    @Override
    protected int measureContent(int unit, int w) {
        int textWidth = (int) (w - 2 * horizontalPadding);
        smallPaint.setTextSize(textSize * 0.8f);
        textLayout = new StaticLayout(titleText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        valueLayout = new StaticLayout(items[current], smallPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        return (int) (2 * gap + textLayout.getHeight() + smallGap + valueLayout.getHeight());
    }

    @Override
    protected void layoutContent() {
    }

    @Override
    protected void drawContent(Canvas canvas) {
        canvas.save();
        canvas.translate(horizontalPadding, gap);
        textLayout.draw(canvas);
        canvas.translate(0, textLayout.getHeight() + smallGap);
        valueLayout.draw(canvas);
        canvas.restore();
    }
}
