/*
 * Builds an about screen whose rows expand or collapse their detail text on tap, plus one row that
 * starts an email to the developer. The constructor runs initViews, which finds every view into a
 * field and wires its click listener. applyTheme reads those same fields to color the title bar,
 * background, dividers and text, so it depends on initViews having run first. The toggle listeners
 * keep no state of their own: each view's current visibility is the only record of whether a
 * section is open.
 */
package app.dialogs;

import ZendaTix.ParagraphTextView;
import ZendaTix.TitleView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import JalteLio.BaseDialog;
import app.color.AppSession;
import app.color.ThemeColors;
import app.color.ToastView;
import zaltara.filemanager.R;

/*
 * This class controls the about menu
 */

public class AboutDialog extends BaseDialog {

    /**
     * Shown or hidden as a whole by the open-source row, while compressionLicense has its own
     * toggle on the compression row.
     */
    LinearLayout compressionHolder;

    public TextView applicationVersion;
    public TextView applicationUpdate;
    public TextView developerView;
    public TextView developerMessage;
    public TextView contactView;
    public TextView legalView;
    public TextView openSourceView;

    public TextView compressionView;
    /**
     * ParagraphTextView rather than TextView, because applyTheme also gives these two a link color
     * and a pressed link color through setLinkState.
     */
    public ParagraphTextView compressionLicense;

    public TextView disclaimerView;
    public TextView disclaimerText;

    public TextView privacyPolicyView;
    public ParagraphTextView privacyPolicyText;

    public TitleView titleBar;
    LinearLayout elementsHolder;
    /**
     * elementsHolder2 is opened and closed by the legal row; both holders get the same divider
     * drawable in applyTheme.
     */
    LinearLayout elementsHolder2;
    View layout;

    /**
     * initViews runs straight after the base constructor, so every view field is assigned by the
     * time the constructor returns.
     */
    public AboutDialog(Context context) {
        super(context);
        initViews(context);
    }

    /*
     * Toggle the update notice when the version is clicked
     * Expand the developer message
     * Expand the privacy policy
     * Expand the disclaimer
     * Open the menu for contacting the developer
     * Expand the legal section
     */

    public void initViews(Context context) {

        // All lookups below search this inflated layout; an id missing from dialog_about_app
        // leaves its field null, and the matching setOnClickListener call then throws a
        // NullPointerException.
        layout = inflateLayout(R.layout.dialog_about_app);
        titleBar = layout.findViewById(R.id.titleBar);

        elementsHolder = layout.findViewById(R.id.elementsHolder);
        elementsHolder2 = layout.findViewById(R.id.elementsHolder2);

        compressionHolder = layout.findViewById(R.id.elementsHolderCompression);

        applicationVersion = layout.findViewById(R.id.application_version);
        applicationUpdate = layout.findViewById(R.id.application_update);

        developerView = layout.findViewById(R.id.application_developer);
        developerMessage = layout.findViewById(R.id.application_developer_message);

        contactView = layout.findViewById(R.id.application_contact);

        legalView = layout.findViewById(R.id.application_legal);
        openSourceView = layout.findViewById(R.id.application_open_source);
        compressionView = layout.findViewById(R.id.application_compression);
        compressionLicense = layout.findViewById(R.id.application_compression_license);
        disclaimerView = layout.findViewById(R.id.application_disclaimer);
        disclaimerText = layout.findViewById(R.id.application_disclaimer_text);

        privacyPolicyView = layout.findViewById(R.id.application_privacy_policy);
        privacyPolicyText = layout.findViewById(R.id.application_privacy_policy_text);

        applicationVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between GONE and VISIBLE; any other state, such as INVISIBLE, counts as
                // shown and becomes GONE. The same rule holds for every toggle below.
                applicationUpdate.setVisibility(applicationUpdate.getVisibility() == View.GONE ?
                        View.VISIBLE : View.GONE);
            }
        });
        developerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                developerMessage.setVisibility(developerMessage.getVisibility() == View.GONE ?
                        View.VISIBLE : View.GONE);
            }
        });
        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                // The recipient comes from the context's email_address string, while the subject
                // is read through AppSession.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.email_address)});
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        AppSession.getInstance().getString(R.string.app_android_name));
                try {
                    // startActivity throws ActivityNotFoundException when no installed app accepts
                    // the intent, so catching it keeps the tap from crashing the dialog.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No mail app: say so, as opening a file with no app does.
                    new ToastView(context, R.string.no_program_available).show();
                }
            }
        });
        legalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The legal row opens a whole holder rather than a single text view, so everything
                // inside elementsHolder2 appears or disappears together.
                elementsHolder2.setVisibility(elementsHolder2.getVisibility() == View.GONE ?
                        View.VISIBLE : View.GONE);
            }
        });
        openSourceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This listener never touches compressionLicense, which keeps its own visibility
                // through the compression row's toggle.
                compressionHolder.setVisibility(compressionHolder.getVisibility() == View.GONE ?
                        View.VISIBLE : View.GONE);
            }
        });
        compressionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compressionLicense.setVisibility(compressionLicense.getVisibility() == View.GONE ?
                        View.VISIBLE : View.GONE);
            }
        });
        disclaimerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disclaimerText.setVisibility(disclaimerText.getVisibility() == View.GONE ?
                        View.VISIBLE : View.GONE);

            }
        });
        privacyPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                privacyPolicyText.setVisibility(privacyPolicyText.getVisibility() == View.GONE ?
                        View.VISIBLE : View.GONE);
            }
        });
        AppSession.getInstance().applyStrings(context, this);
        setFullWidth(true);
    }

    /*
     * Set the colors of the dialog so they fit the theme
     */
    @Override
    public void applyTheme() {
        // Every color below is read from the shared ThemeColors instance at the moment applyTheme
        // runs, and every themed view is set again on each call.
        ThemeColors colors = ThemeColors.getInstance();

        titleBar.setBackgroundColor(colors.primaryColor);
        titleBar.setTextColor(colors.textColor);

        // The stroke width is rounded to whole pixels and one pixel is added before it goes to
        // CornerRadii; with a dialog_stroke of 2 px, borders is 3.0f.
        float borders = layout.getResources()
                .getDimensionPixelSize(R.dimen.dialog_stroke) + 1;
        float corners = layout.getResources()
                .getDimensionPixelSize(R.dimen.dialog_radius);
        drawables.CornerRadii cornerRadii =
                new drawables.CornerRadii(borders, corners);
        drawables.BackgroundBuilder builder =
                new drawables.BackgroundBuilder(cornerRadii);
        builder.setFillColor(colors.dialogBackgroundColor);
        builder.setStrokeColor(colors.primaryColor);
        setDialogBackground(builder);

        // One divider drawable, filled with menuDividerColor and as tall as menu_divider_width, is
        // shared by both element holders.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(colors.menuDividerColor);
        drawable.setSize(1000, context.getResources()
                .getDimensionPixelSize(R.dimen.menu_divider_width));

        // Looks the holders up again by id; these are the same views stored in elementsHolder and
        // elementsHolder2.
        LinearLayout holder = layout.findViewById(R.id.elementsHolder);
        holder.setDividerDrawable(drawable);
        holder = layout.findViewById(R.id.elementsHolder2);
        holder.setDividerDrawable(drawable);

        applicationVersion.setTextColor(colors.dialogTextColor);
        applicationUpdate.setTextColor(colors.dialogTextColor);

        developerView.setTextColor(colors.dialogTextColor);
        developerMessage.setTextColor(colors.dialogTextColor);
        contactView.setTextColor(colors.dialogTextColor);
        legalView.setTextColor(colors.dialogTextColor);
        openSourceView.setTextColor(colors.dialogTextColor);
        compressionView.setTextColor(colors.dialogTextColor);
        compressionLicense.setTextColor(colors.dialogTextColor);
        // Only the two ParagraphTextView fields get link colors; the plain TextViews receive a
        // text color alone.
        compressionLicense.setLinkState(colors.dialogLinkColor, colors.dialogLinkPressedColor);
        disclaimerView.setTextColor(colors.dialogTextColor);
        disclaimerText.setTextColor(colors.dialogTextColor);

        privacyPolicyView.setTextColor(colors.dialogTextColor);
        privacyPolicyText.setTextColor(colors.dialogTextColor);
        privacyPolicyText.setLinkState(colors.dialogLinkColor, colors.dialogLinkPressedColor);
    }
}
