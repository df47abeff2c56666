package com.melvarel.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
 * Builds the buttons of the message dialog and runs the link action of a clicked button or link.
 */
class ButtonFactory {

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    StyleHelper getStyleHelper() {
        return new StyleHelper();
    }

    SMLocalBroadcastManager getSmLocalBroadcastManager() {
        return new SMLocalBroadcastManager();
    }

    /**
     * Reports the click as a ButtonClick event of the message, tells the button observers and the
     * button broadcast, then runs the action: deeplink opens the button value with ACTION_VIEW,
     * simple does nothing more (the caller closes its message).
     */
    void onButtonClick(Context context, SMNotificationButton button, BaseMessage message) {
        SMManager smManager = getSMManager();
        smManager.getWebServiceManager().sendEvent(context, new SMEventButtonClick(button.id, button.label, message.id, message.logicalType, message.data, button.data));
        smManager.getObserverManager().getClickedButtonLiveData().postValue(button);
        Intent clicked = new Intent("SMEventButtonClicked");
        clicked.putExtra("SMDataButton", button);
        getSmLocalBroadcastManager().sendBroadcast(context, clicked);

        if (button.action == SMLinkAction.deeplink) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(button.value));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                SMLog.e("SM_SDK", "No application can open " + button.value, e);
            }
        }
    }

    /**
     * Inflates layoutRes into a button labelled with the button's label. A click runs its action
     * and dismisses the dialog.
     */
    Button createButton(Activity activity, int layoutRes, LayoutInflater inflater, SMNotificationButton notificationButton, InternalInAppMessage message, SMDialogFragment dialog) {
        Button button = (Button) inflater.inflate(layoutRes, null);
        button.setText(notificationButton.label);
        button.setOnClickListener(v -> {
            onButtonClick(activity, notificationButton, message);
            dialog.dismiss();
        });
        return button;
    }

    /**
     * [0] is the width a row offers (maxRowWidth less the container's side margins) and [1] the
     * width the widest button needs (its label measured in layoutRes, plus the button's side
     * margins).
     */
    float[] getButtonMaxWidths(Activity activity, int layoutRes, LayoutInflater inflater, float maxRowWidth, SMNotificationButton[] buttons, int containerStyle, int buttonStyle) {
        StyleHelper styleHelper = getStyleHelper();
        int containerMargin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_margin, containerStyle, 0);
        int buttonMargin = styleHelper.getDimensionInPixelFromStyle(activity, android.R.attr.layout_margin, buttonStyle, 0);

        float widest = 0;
        for (SMNotificationButton notificationButton : buttons) {
            Button button = (Button) inflater.inflate(layoutRes, null);
            button.setText(notificationButton.label);
            button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            widest = Math.max(widest, button.getMeasuredWidth() + 2 * buttonMargin);
        }
        return new float[]{maxRowWidth - 2 * containerMargin, widest};
    }
}
