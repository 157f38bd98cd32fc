/*
 * Tracks a pressed flag on a clickable span. While the flag is set, the text colour is replaced
 * after the base link styling.
 */
package spans;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/** Link span that draws in the pressed link colour (paint.drawableState[0]) while pressed. */
public abstract class TouchableSpan extends ClickableSpan {

	private boolean pressed;

	public boolean isPressed() {
		return pressed;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		if (pressed)
			ds.setColor(ds.drawableState[0]);
	}
}
