/*
 * Builds the modal dialog for an in-app message. newInstance stores the message in the fragment
 * arguments, and onCreateDialog reads it back to fill the inflated layout's title, body and button
 * area. Buttons are grouped into horizontal rows, and getMaxButtonPerRow sizes those rows from 75%
 * of the screen width minus the window padding. onResume applies the same width to the window, and
 * onDismiss announces the dismissal through a local broadcast and a live-data post. Small
 * package-private methods create the builder, rows, layout params and helpers.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class SMDialogFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the message and onCreateDialog reads it back.
     */
    private static final String NOTIFICATION_ARGUMENT = "Notification";

    /**
     * Null until onCreateDialog reads it from the arguments.
     */
    InternalInAppMessage notificationMessage;
    /**
     * Shared by onResume for the window width and by onCreateDialog for the button area; on a 1080
     * px wide screen this gives 810 px.
     */
    private final float SCREEN_WIDTH_PERCENTAGE = 0.75f;
    private ButtonFactory buttonFactory;

    AlertDialog.Builder getBuilder() {
        return new AlertDialog.Builder(getActivity());
    }

    /**
     * Creates the factory on first use and returns that same instance on later calls.
     */
    ButtonFactory getButtonFactory() {
        if (buttonFactory == null) {
            return buttonFactory = new ButtonFactory();
        }

        return buttonFactory;
    }

    LinearLayout getTableRow() {
        return new LinearLayout(getActivity(), null);
    }

    LinearLayout.LayoutParams getButtonParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    StyleHelper getStyleHelper() {
        return new StyleHelper();
    }

    SMLocalBroadcastManager getSmLocalBroadcastManager() {
        return new SMLocalBroadcastManager();
    }

    /**
     * The message travels in the arguments Bundle, so it can be read again when the framework
     * recreates the fragment.
     */
    public static SMDialogFragment newInstance(InternalInAppMessage message) {
        SMDialogFragment frag = new SMDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(NOTIFICATION_ARGUMENT, message);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = getBuilder();

        if (getActivity() != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = null;
            View dialogLayout = null;

            // If inflation fails, the error is logged and dialogLayout stays null, so the title,
            // content and buttons are skipped and the dialog has no custom view.
            try {
                dialogLayout = inflater.inflate(R.layout.fragment_smdialog_material, null);
                builder.setView(dialogLayout);
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred while creating the layout of a message", e);
            }

            // This first dialog is only used to read its decor view's padding; the dialog that is
            // returned is created again from the same builder further down.
            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                view = window.getDecorView();
            }
            Bundle args = getArguments();

            if (args != null) {
                notificationMessage = (InternalInAppMessage) args.getSerializable(NOTIFICATION_ARGUMENT);

                if (dialogLayout != null) {
                    // A failure while filling the views is logged, and the dialog is still
                    // returned with whatever had been set before the error.
                    try {
                        addTitle(dialogLayout, notificationMessage);
                        addContent(dialogLayout, notificationMessage);
                        if (view != null) {
                            // Example: a 1080 px screen gives 810 px, and decor padding of 24 px
                            // on each side leaves 762 px for the button rows; buttons are added
                            // only when the decor view exists.
                            float windowWidth = getScreenWidth() * SCREEN_WIDTH_PERCENTAGE;
                            float dialogContentWidth = windowWidth - view.getPaddingLeft() - view.getPaddingRight();

                            addButtons(dialogLayout, notificationMessage, dialogContentWidth);
                        }
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "An error occurred while creating the layout of a message", e);
                    }
                }
            }
        }

        Dialog dialog = builder.create();

        if (getContext() != null) {
            Resources resources = getContext().getResources();
            // The drawable is looked up by name at runtime; getIdentifier returns 0 when the app
            // has no drawable of that name, and the default background is then kept.
            int resID = resources.getIdentifier("sm_dialog_rounded_corner", "drawable", getContext().getPackageName());
            if (resID != 0) {
                dialog.getWindow().setBackgroundDrawableResource(resID);
            }
        }

        return dialog;
    }

    @Override
    public void onResume() {
        // On each resume the window is set to 75% of the current screen width with wrapping
        // height, so it uses the display size at that moment.
        if (getDialog() != null) {
            Window dialogWindow = getDialog().getWindow();
            if (dialogWindow != null) {
                int width = (int) (getScreenWidth() * SCREEN_WIDTH_PERCENTAGE);
                dialogWindow.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
        super.onResume();
    }

    /**
     * If the fragment has no activity, the Point stays at 0,0, so this returns 0 and every width
     * derived from it is 0.
     */
    float getScreenWidth() {
        Point size = new Point();
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            display.getSize(size);
        }

        return size.x;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // On every dismissal this intent is broadcast and null is posted to the dismissed-message
        // live data, before the base class handles the dismissal.
        Intent sdkMessageDismissedIntent = new Intent("SMEventWillDismissNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
        getSmLocalBroadcastManager().sendBroadcast(getActivity(), sdkMessageDismissedIntent);
        SMManager.getInstance().getObserverManager().getMessageDismissedLiveData().postValue(null);
        super.onDismiss(dialog);
    }

    void addTitle(View dialogLayout, InternalInAppMessage notificationMessage) {
        TextView title = dialogLayout.findViewById(R.id.sm_dialog_title);
        // A null or empty title hides both the title view and the divider below it.
        if (notificationMessage.title != null && !notificationMessage.title.equals("")) {
            title.setText(notificationMessage.title);
        } else {
            title.setVisibility(View.GONE);

            View upperDivider = dialogLayout.findViewById(R.id.sm_dialog_upper_divider);
            upperDivider.setVisibility(View.GONE);
        }
    }

    void addContent(View dialogLayout, InternalInAppMessage notificationMessage) {
        TextView content = dialogLayout.findViewById(R.id.sm_dialog_message);
        content.setText(notificationMessage.body);
        content.setVerticalScrollBarEnabled(true);
        // ScrollingMovementMethod lets the user scroll a long body inside its text view.
        content.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Uses the message's buttons, or a single default one, and adds them either straight into the
     * container or into horizontal rows, depending on how many fit across maxWidth.
     */
    void addButtons(View dialogLayout, InternalInAppMessage message, float maxWidth) {
        Resources r = getResources();
        ButtonFactory buttonFactory = getButtonFactory();
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        SMNotificationButton[] buttons;
        // A null or empty button array is replaced by one button with the simple action, id "#"
        // and the button_ok string as its label.
        boolean createDefaultButton = message.buttons == null || message.buttons.length == 0;
        if (createDefaultButton) {
            buttons = new SMNotificationButton[1];
            SMNotificationButton defaultButton = new SMNotificationButton();
            defaultButton.action = SMLinkAction.simple;
            defaultButton.id = "#";
            defaultButton.label = r.getString(R.string.button_ok);

            buttons[0] = defaultButton;
        } else {
            buttons = message.buttons;
        }

        LinearLayout buttonsLayout = dialogLayout.findViewById(R.id.sm_dialog_button_container);
        // Each row takes its width from the ButtonRow style's layout_width, falling back to
        // wrap_content, and has weight 1.
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(getStyleHelper().getLayoutDimension(activity, android.R.attr.layout_width, R.style.Melvarel_Dialog_ButtonRow, ViewGroup.LayoutParams.WRAP_CONTENT), ViewGroup.LayoutParams.WRAP_CONTENT);
        // One params object is shared by every button, so margins set on it in any iteration apply
        // to all buttons added.
        LinearLayout.LayoutParams buttonParams = getButtonParams();

        buttonRowParams.weight = 1;

        int maxButtonPerRow = getMaxButtonPerRow(buttonFactory, buttons, maxWidth);

        LinearLayout tableRow = null;

        for (int i = 0; i < buttons.length; i++) {
            // Example: 5 buttons, 2 per row give positions 0,1,0,1,0, so rows are created at i =
            // 0, 2 and 4 and hold 2, 2 and 1 buttons. With 1 per row no row is made, tableRow
            // stays null, and each button goes into the container.
            int positionInRow = i % maxButtonPerRow;
            //check if we should create a table row, or if we just add the buttons directly
            if (positionInRow == 0 && maxButtonPerRow > 1) {
                tableRow = getTableRow();

                tableRow.setLayoutParams(buttonRowParams);
                tableRow.setOrientation(LinearLayout.HORIZONTAL);
                tableRow.setGravity(Gravity.BOTTOM);
                buttonsLayout.addView(tableRow);
            }

            //Create button
            Button button = buttonFactory.createButton(activity, R.layout.sm_dialog_button, activity.getLayoutInflater(), buttons[i], message, this);

            StyleHelper styleHelper = getStyleHelper();
            // A single layout_margin wins; otherwise start falls back to left and end falls back
            // to right, top and bottom are added, and if all four are zero the params keep their
            // previous margins.
            int margin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_margin, R.style.Melvarel_Dialog_Button, 0);
            if (margin != 0) {
                buttonParams.setMargins(margin, margin, margin, margin);
            } else {
                int marginLeft = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginStart, R.style.Melvarel_Dialog_Button, 0);
                if (marginLeft == 0) {
                    marginLeft = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginLeft, R.style.Melvarel_Dialog_Button, 0);
                }
                int marginRight = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginEnd, R.style.Melvarel_Dialog_Button, 0);
                if (marginRight == 0) {
                    marginRight = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginRight, R.style.Melvarel_Dialog_Button, 0);
                }
                int marginTop = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginTop, R.style.Melvarel_Dialog_Button, 0);
                int marginBottom = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_marginBottom, R.style.Melvarel_Dialog_Button, 0);
                if (marginLeft != 0 || marginTop != 0 || marginRight != 0 || marginBottom != 0) {
                    buttonParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                }
            }

            button.setLayoutParams(buttonParams);
            // Long labels wrap to at most two lines.
            button.setMaxLines(2);

            if (tableRow != null) {
                tableRow.addView(button);
            } else {
                buttonsLayout.addView(button);
            }
        }
    }

    /**
     * Returns 0 without an activity. Otherwise, if the second width from getButtonMaxWidths
     * exceeds the first, it returns 1. If not, it returns floor(maxTableRowWidth / second width);
     * for example, 762 / 200 = 3.81 gives 3.
     */
    int getMaxButtonPerRow(ButtonFactory buttonFactory, SMNotificationButton[] buttons, float maxTableRowWidth) {
        int maxButtonPerRow = 0;

        if (getActivity() != null) {
            float[] minMaxWidth = buttonFactory.getButtonMaxWidths(getActivity(), R.layout.sm_dialog_button, getActivity().getLayoutInflater(), maxTableRowWidth, buttons, R.style.Melvarel_Dialog_ButtonContainer, R.style.Melvarel_Dialog_Button);

            if (minMaxWidth[1] > minMaxWidth[0]) {
                maxButtonPerRow = 1;
            } else {
                maxButtonPerRow = (int) Math.floor((maxTableRowWidth / minMaxWidth[1]));
            }
        }
        return maxButtonPerRow;
    }
}
