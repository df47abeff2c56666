package com.garsatia.core;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_name = 2131165308;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689505;

    public static int track_paste_clip_data_null = 2131689609;

    public static int track_paste_item_null = 2131689610;

    public static int track_paste_negative = 2131689611;

    public static int track_paste_pasted_text_null = 2131689612;

    public static int track_paste_wrong_clip_mime_type = 2131689613;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules_31_and_above = 2131886080;
    public static int backup_rules_until_30 = 2131886081;
  }
}
