/*
 * Shows a themed popup for picking one colour, combining a SingleColorSelector with copy, paste
 * and save/load buttons and reporting changes through ColorListener. Callers set a listener and
 * open the popup with showAt, which seeds the controls with the colour, runs applyTheme to build
 * the background and then shows the window. Copy stores the colour in
 * AppSettings.singleColorPaste, which the paste button reads back. Save/load opens a DialogBuilder
 * menu whose choice reaches onItemClick. That method either launches FileSelectActivity through
 * the hosting FileManagerBaseActivity's launchers or asks the activity to pick a default folder
 * first.
 */
package app.color;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import BrareRo.FileEntry;
import SettingsPackage.CopyPasteColors;
import SettingsPackage.SingleColorSelector;
import JalteLio.BaseDialog;
import JalteLio.CustomPopupWindow;
import dialogs.DialogBuilder;
import app.filepicker.UnitConverter;
import drawables.BackgroundBuilder;
import drawables.CornerRadii;
import zaltara.filemanager.FileManagerBaseActivity;
import zaltara.filemanager.FileSelectActivity;
import zaltara.filemanager.R;

public class ColorPickerDialog implements DialogBuilder.ItemListener {

    /**
     * onOpen and onClose are driven by the window's shown and dismissed callbacks; onColorChange
     * fires from setColor on each selector change or paste.
     */
    public interface ColorListener {
        void onColorChange(int color);
        void onClose();
        void onOpen();
    }

    Context context;
    View view;
    /**
     * Colour last handed to the save/load button, kept so onItemClick can pass it to the activity
     * when saving.
     */
    int color;
    SingleColorSelector colorSelector;
    CopyPasteColors copyButton, pasteButton, saveLoadButton;
    BackgroundBuilder background;
    CustomPopupWindow dialog;
    DialogBuilder popup;
    float[] center = new float[2];
    int selectorOffset;
    int padding;

    int selectedIndex=-1;
    String title="";
    ColorListener listener;

    public ColorPickerDialog(Context context) {
        this.context = context;
        dialog  = new CustomPopupWindow(context);
        dialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        view = dialog.inflate(R.layout.insert_text_color);
        dialog.setFocusable(true);
        dialog.setTouchable(false);
        dialog.setOutsideTouchable(true);
        dialog.setDimmed(true);
        dialog.setAnimate(true);
        dialog.setMinWidth(200);
        dialog.setMinHeight(200);
        dialog.setCancelable(true);
        dialog.setFocusOnTouch(true);
        dialog.setCornerRadius(UnitConverter.toPixels(5.0f));
        dialog.setScreenPadding(context.getResources().getDimension(R.dimen.colSelScreenPadding));
        dialog.setAutoHide(true);
        // Maps the window lifecycle to the listener; the null checks let the dialog open and close
        // before setListener is called.
        dialog.setListener(new CustomPopupWindow.PopupListener() {
            @Override
            public void onDismiss() {
                if(listener!=null) {
                    listener.onClose();
                }
            }
            @Override
            public void onHidden() {}
            @Override
            public void onShown() {
                if(listener!=null) {
                    listener.onOpen();
                }
            }
            @Override
            public void onHiding() {}
        });

        selectorOffset = context.getResources().getDimensionPixelSize(R.dimen.colorSelPos);

        popup = new DialogBuilder(context,0, R.string.Color);
        popup.setItemListener(this);
        popup.setCancelable(true);
        popup.setFullWidth(true);
        popup.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);

        // The negative offset lifts the bottom-anchored menu by the menus_bottom dimension.
        popup.setOffset(0,-context.getResources().getDimension(R.dimen.menus_bottom));


        padding = context.getResources().getDimensionPixelSize(R.dimen.colorSelPadding);
        view.setPadding(padding, padding, padding, padding);
        colorSelector
                = (SingleColorSelector) view.findViewById(R.id.colorSelector);
        copyButton = (CopyPasteColors) view.findViewById(R.id.copyColor);
        // Each button gets its own type code, 0, 1 or 2, and the listeners below give each one its
        // action.
        copyButton.setType(0);
        pasteButton = (CopyPasteColors) view.findViewById(R.id.pasteColor);
        pasteButton.setType(1);
        saveLoadButton = (CopyPasteColors) view.findViewById(R.id.saveLoadColor);
        saveLoadButton.setType(2);
        pasteButton.setListener(new CopyPasteColors.ColorSelectListener() {
            @Override
            public void onColorSelected(int index, int color) {
                setColor(color);
                colorSelector.setValueColor(color);
            }
        });
        copyButton.setListener(new CopyPasteColors.ColorSelectListener() {
            @Override
            public void onColorSelected(int index, int color) {
                // Copy writes the shared paste colour and refreshes the paste button, so its
                // swatch shows what paste will apply.
                AppSettings.getInstance().singleColorPaste=color;
                pasteButton.setValueColor(color);
            }
        });
        saveLoadButton.setListener(new CopyPasteColors.ColorSelectListener() {
            @Override
            public void onColorSelected(int index, int c) {
                color=c;
                // center is a two-slot buffer for the button's centre in window coordinates.
                // popup receives that centre through setAnchorX and setAnchorY as its anchor.
                saveLoadButton.getCenterInWindow(center);
                popup.setAnchorX(center[0]);
                popup.setAnchorY(center[1]);
                // Re-reads the button centre on each reposition, so the menu stays anchored if the
                // layout moves.
                popup.setPositionListener(new BaseDialog.PositionListener() {
                    @Override
                    public void onReposition() {
                        saveLoadButton.getCenterInWindow(center);
                        popup.setAnchorX(center[0]);
                        popup.setAnchorY(center[1]);
                    }
                });
                popup.show();
            }
        });

        colorSelector.listener = new SingleColorSelector.ValueChangeListener() {
            @Override
            public void onValueChanged(int index, int textColor, int color) {
                setColor(color);
            }
        };
    }

    @Override
    public void onItemClick(int popupType, int id) {
        Context context=this.context;
        FileEntry entry;
        AppSettings settings;
        switch(popupType) {
            case 0://save
                if(id==0 && context instanceof FileManagerBaseActivity) {
                    entry=((FileManagerBaseActivity)context).savedFolder;
                    settings=AppSettings.getInstance();
                    // Launching needs a stored saveFolderUri and an existing savedFolder;
                    // otherwise the activity is asked to pick a default folder, anchored at the
                    // save/load button centre. tempSelector and the current colour are handed to
                    // the activity before launching.
                    if (settings.saveFolderUri != null && entry != null && entry.exists()) {
                        ((FileManagerBaseActivity) context).tempSelector=this;
                        ((FileManagerBaseActivity) context).color = color;
                        Intent intent = new Intent(context, FileSelectActivity.class);
                        intent.setData(settings.saveFolderUri);
                        // type 0 marks a save, as type 1 marks a load below; startFolders is added
                        // only when singleColorFolders is set.
                        intent.putExtra("type", 0);
                        intent.putExtra("xmlFileType", 0);
                        if (settings.singleColorFolders != null)
                            intent.putExtra("startFolders", settings.singleColorFolders);
                        ((FileManagerBaseActivity) context).exportLauncher.launch(intent);
                    } else {
                        saveLoadButton.getCenterInWindow(center);
                        ((FileManagerBaseActivity) context).pickDefaultFolder(center[0], center[1], true);
                    }
                }
                break;
            case 1://load
                if(id==0 && context instanceof FileManagerBaseActivity) {
                    entry = ((FileManagerBaseActivity) context).savedFolder;
                    settings = AppSettings.getInstance();
                    // Same checks as saving, but no colour is handed to the activity and
                    // importLauncher is used.
                    if (settings.saveFolderUri != null && entry != null && entry.exists()) {
                        ((FileManagerBaseActivity) context).tempSelector=this;
                        Intent intent = new Intent(context, FileSelectActivity.class);
                        intent.setData(settings.saveFolderUri);
                        intent.putExtra("type", 1);
                        intent.putExtra("xmlFileType", 0);
                        if (settings.singleColorFolders != null)
                            intent.putExtra("startFolders", settings.singleColorFolders);
                        ((FileManagerBaseActivity) context).importLauncher.launch(intent);
                    } else {
                        saveLoadButton.getCenterInWindow(center);
                        ((FileManagerBaseActivity) context).pickDefaultFolder(center[0], center[1], true);
                    }
                }
                break;
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public int getWidth() {
        return dialog.getWidth();
    }

    public int getHeight() {
        return dialog.getHeight();
    }

    public void show() {
        dialog.show();
    }

    /**
     * Uses background, which only applyTheme creates, so applyTheme must have run first (showAt
     * runs it). pasteButton is left alone because it shows the copied colour instead.
     */
    public void setColor(int color) {
        this.colorSelector.setValueColor(color);
        this.copyButton.setValueColor(color);
        this.saveLoadButton.setValueColor(color);
        if(this.listener!=null) {
            this.listener.onColorChange(color);
        }
        background.setStrokeColor(ThemeColors.getInstance().primaryColor);
    }

    public void applyTheme() {
        ThemeColors theme = ThemeColors.getInstance();
        colorSelector.setTextColor(theme.dialogTextColor);
        copyButton.setIconColor(theme.dialogTextColor);
        pasteButton.setIconColor(theme.dialogTextColor);
        saveLoadButton.setIconColor(theme.dialogTextColor);
        view.findViewById(R.id.butColorDiv1).setBackgroundColor(theme.dialogDividerColor);
        view.findViewById(R.id.butColorDiv2).setBackgroundColor(theme.dialogDividerColor);
        view.findViewById(R.id.butColorDiv3).setBackgroundColor(theme.dialogDividerColor);
        float strokeWidth = view.getResources().getDimensionPixelSize(R.dimen.colorSelPadding);
        float radius = view.getResources().getDimension(R.dimen.dialog_radius);
        // The stroke width reuses the colorSelPadding dimension, the same size as the padding the
        // constructor puts around the view.
        CornerRadii radii = new CornerRadii(strokeWidth, radius);
        background = new BackgroundBuilder(radii);
        background.setFillColor(theme.dialogBackgroundColor);
        background.setStrokeColor(theme.primaryColor);
        dialog.setBackground(background);
    }

    public void setListener(ColorListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.colorSelector.setTitleText(title);
    }

    /**
     * The pivot is the centre of the given rectangle: x 100 and width 40 give pivotX 120. The
     * window itself is shown centred with Gravity.CENTER.
     */
    public void showAt(int color, float x, float y, float width, float height) {
        this.colorSelector.setValueColor(color);
        this.copyButton.setValueColor(color);
        this.saveLoadButton.setValueColor(color);
        this.pasteButton.setValueColor(AppSettings.getInstance().singleColorPaste);
        // Rebuilt on every show, so a theme change since the last show takes effect and background
        // exists before any setColor call.
        applyTheme();
        dialog.setPivotX(x + width * 0.5f);
        dialog.setPivotY(y + height * 0.5f);
        dialog.showAt(Gravity.CENTER, 0, 0);
    }

}
