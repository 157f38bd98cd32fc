/*
 * Gathers the app's generated styleable attribute arrays from R into static fields of one class,
 * so views in other packages can reach them without importing R.
 */
package res;

import zaltara.filemanager.R;

/** Attribute arrays of the custom views, in the index order each view reads them. */
public class StyleAttributes {
	public static int[] settingsItemAttrs = R.styleable.settingsItemAttrs;
	public static int[] SimpleImageView = R.styleable.SimpleImageView;
	public static int[] MyTitleBar = R.styleable.MyTitleBar;
	public static int[] ParagraphTextView = R.styleable.ParagraphTextView;
	public static int[] titleViewAttrs = R.styleable.titleViewAttrs;
	public static int[] dialogIconText = R.styleable.dialogIconText;
	public static int[] sliderViewAttrs = R.styleable.sliderViewAttrs;
	public static int[] pdfScroller = R.styleable.pdfScroller;
}
