package com.google.android.gms.tagmanager.impl;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    /** Tag Manager preview dialog button */
    public static int tagmanager_preview_dialog_button = 2131689599;

    /** Tag Manager preview dialog message */
    public static int tagmanager_preview_dialog_message = 2131689600;

    /** Tag Manager preview dialog title */
    public static int tagmanager_preview_dialog_title = 2131689601;
  }
}
