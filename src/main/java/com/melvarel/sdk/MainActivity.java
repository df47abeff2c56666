/*
 * Base screen for showing one in-app message: it reads the message from the launching intent,
 * titles the screen with it, adds one menu entry per message button, and runs the chosen button's
 * action before closing. On stop it announces the dismissal by local broadcast and by live data.
 * Subclasses pass the layout and the menu resources through the overloaded onCreate and
 * onCreateOptionsMenu.
 */
package com.melvarel.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

class MainActivity extends SMBaseActivity {

    InternalInAppMessage message;
    Menu actionBarMenu;

    int enabledColor;
    int disabledColor;

    SMLocalBroadcastManager getSmLocalBroadcastManager() {
        return new SMLocalBroadcastManager();
    }

    void onCreate(Bundle savedInstanceState, int layoutId) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.Theme_SMTheme);
        superOnCreate(savedInstanceState);
        setContentView(layoutId);
        initView();
        initColors();
    }

    void superOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    void initView() {
        ActionBar actionBar = getSupportActionBar();
        // Null when the intent carries no "Notification" extra; later steps check for that.
        message = (InternalInAppMessage)getIntent().getSerializableExtra("Notification");

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (message != null) {
            setTitle(message.title);
        }
    }

    void initColors() {
        TypedValue textColorPrimary = getTypedValue(android.R.attr.textColorPrimary);
        // A resourceId of 0 means the attribute resolved to a raw color held in data rather than
        // to a resource reference.
        if (textColorPrimary.resourceId == 0) {
            enabledColor = textColorPrimary.data;
        } else {
            enabledColor = getResources().getColor(textColorPrimary.resourceId, getTheme());
        }

        disabledColor = getResources().getColor(R.color.sm_disabled, getTheme());
    }

    TypedValue getTypedValue(int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        return typedValue;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        superOnConfigurationChanged(newConfig);
    }

    void superOnConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        Intent intent = new Intent("SMEventWillDismissNotification");
        SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
        getSmLocalBroadcastManager().sendBroadcast(this, intent);
        // A null value serves only as the dismissal signal for observers.
        SMManager.getInstance().getObserverManager().getMessageDismissedLiveData().postValue(null);
        super.onStop();
    }

    boolean superOnOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu, int menuRes) {
        if (menu != null) {
            getMenuInflater().inflate(menuRes, menu);
        }

        if (message != null && menu != null && message.buttons != null) {
            for (int i = 0; i < message.buttons.length; ++i) {
                // Each item's id is the button index, which executeButtonAction later uses as
                // position.
                menu.add(Menu.NONE, i, i, message.buttons[i].label);
            }
        }

        actionBarMenu = menu;

        return true;
    }

    /**
     * position must be a valid index into message.buttons; finish runs even when there is no
     * message.
     */
    void executeButtonAction(int position) {
        if (message != null) {
            SMNotificationButton button = message.buttons[position];
            this.getButtonFactory().onButtonClick(this, button, message);
        }
        finish();
    }

    ButtonFactory getButtonFactory() {
        return new ButtonFactory();
    }

}
