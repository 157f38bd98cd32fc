/*
 * Extends the AppCompat edit text with a hint that shows only while the field is empty, optional
 * soft-keyboard handling on focus changes, and a back key that drops focus. The text watcher added
 * in init, setBackgroundText and setShowBackgroundText all read the backgroundText and
 * showBackgroundText fields, so the hint follows one rule whichever of them changes.
 * onFocusChanged shows or hides the keyboard as the two keyboard flags allow. onKeyPreIme posts
 * clearFocus, which leads back into onFocusChanged. setAnchorColors tints the selection handles
 * and cursor that init made mutable.
 */
package ZendaTix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import app.color.ThemeColors;

public class MyEditText extends AppCompatEditText  {

	/**
	 * Hint shown while the field is empty and showBackgroundText is true.
	 */
	String backgroundText = "";
	/**
	 * When false, a back press no longer clears focus in onKeyPreIme.
	 */
	boolean allowClearFocus = true;
	boolean showBackgroundText = true;
	boolean openKeyboardOnFocus = true;
	boolean closeKeyboardOnUnfocus = true;

	public interface TextChangedListener {
	}

	public MyEditText(Context context) {
		super(ThemeColors.getInstance().createThemedContext(context));
		init();
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(ThemeColors.getInstance().createThemedContext(context), attrs);
		init();
	}

	private void init() {
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, so the hint follows the current length: typing one character
				// clears it, and deleting back to empty restores backgroundText unless
				// showBackgroundText is false.
				setHint(s.length() > 0 || !showBackgroundText ? "" : backgroundText);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		setPadding(0, 0, 0, 0);
		// The handle and cursor getters exist from API 29 (Q). Mutating each drawable gives this
		// view its own drawable state, so the color filters from setAnchorColors tint only this
		// field and not other views that share the same drawables.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			Drawable mDraw = getTextSelectHandleLeft();
			if (mDraw != null)
				mDraw.mutate();
			mDraw = getTextSelectHandleRight();
			if (mDraw != null)
				mDraw.mutate();
			mDraw = getTextSelectHandle();
			if (mDraw != null)
				mDraw.mutate();
			mDraw = getTextCursorDrawable();
			if (mDraw != null)
				mDraw.mutate();
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			if (openKeyboardOnFocus)
				showKeyboard();
		}
		else if (closeKeyboardOnUnfocus)
			hideKeyboard();
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Read before super handles the key, so it reflects the state in which back was pressed:
		// with text selected, back leaves focus alone.
		boolean selecting = hasSelection();
		boolean result = super.onKeyPreIme(keyCode, event);
		// Acts only on the release of back, and only when super did not consume it. clearFocus is
		// posted so it runs after the current key dispatch has finished.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !result && !selecting && allowClearFocus) {
			post(new Runnable() {
				public void run() {
					clearFocus();
				}
			});
		}
		return result;
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	public void setAllowClearFocus(boolean allowClearFocus) {
		this.allowClearFocus = allowClearFocus;
	}

	public void setAnchorColors(int color) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			Drawable mDraw = getTextSelectHandleLeft();
			if (mDraw != null)
				mDraw.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
			mDraw = getTextSelectHandleRight();
			if (mDraw != null)
				mDraw.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
			mDraw = getTextSelectHandle();
			if (mDraw != null)
				mDraw.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
			mDraw = getTextCursorDrawable();
			if (mDraw != null)
				mDraw.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		}
		// The selection highlight keeps the same RGB at alpha 80 of 255, so 0xFF2196F3 becomes
		// 0x502196F3.
		setHighlightColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
	}

	public void setBackgroundText(String text) {
		backgroundText = text;
		// Only an empty field shows the new hint at once; otherwise the watcher shows it when the
		// field next becomes empty.
		if (length() == 0 && showBackgroundText)
			setHint(text);
	}

	public void setOnTextChangedListener(TextChangedListener listener) {
	}

	public void setOpenKeyboardOnFocus(boolean open) {
		openKeyboardOnFocus = open;
	}

	public void setShowBackgroundText(boolean show) {
		showBackgroundText = show;
		// Same rule as the text watcher, applied now so a change of flag shows without waiting for
		// an edit.
		setHint(length() > 0 || !show ? "" : backgroundText);
	}

	@Override
	public void setTextSize(float size) {
		// The size is always taken as raw pixels, not the scaled-pixel unit that TextView's
		// one-argument setTextSize uses.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void showKeyboard() {
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as hideKeyboard does
		// when focus is lost.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
	}
}
