package com.melvarel.sdk;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's activities that show a message under an action bar.
 */
abstract class SMBaseActivity extends AppCompatActivity {
}
