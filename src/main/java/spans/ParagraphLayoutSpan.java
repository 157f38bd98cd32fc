/*
 * An immutable span holding the alignment, the line spacing multiplier and extra, and the
 * include-padding flag for a text layout. As an UpdateLayout span, adding or removing it triggers
 * a layout update.
 */
package spans;

import android.text.Layout;
import android.text.style.UpdateLayout;

/** Layout settings for the paragraph it is attached to: alignment, line spacing and font padding. */
public class ParagraphLayoutSpan implements UpdateLayout {

	public final Layout.Alignment alignment;
	public final float spacingMult;
	public final float spacingAdd;
	public final boolean includePad;

	public ParagraphLayoutSpan(Layout.Alignment alignment, float spacingMult, float spacingAdd, boolean includePad) {
		this.alignment = alignment;
		this.spacingMult = spacingMult;
		this.spacingAdd = spacingAdd;
		this.includePad = includePad;
	}
}
