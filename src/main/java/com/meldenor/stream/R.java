package com.meldenor.stream;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_chat = 2131099657;

    public static int ic_fill_light = 2131099658;

    public static int ic_launcher_background = 2131099659;

    public static int ic_launcher_foreground = 2131099660;

    public static int ic_launcher_pip = 2131099661;

    public static int ic_mic = 2131099662;

    public static int ic_mic_off = 2131099663;

    public static int ic_notification_broadcast = 2131099664;

    public static int ic_notification_exit = 2131099665;

    public static int ic_notification_stop = 2131099666;

    public static int ic_photo_camera = 2131099667;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    public static int ic_launcher_round = 2131361793;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131492867;

    public static int audio_web_source_notification_text = 2131492868;

    public static int notification_action_exit = 2131492951;

    public static int notification_action_stop = 2131492952;

    private string() {}
  }

  public static final class style {
    public static int Theme_MeldeNorStream = 2131558409;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131689472;

    public static int data_extraction_rules = 2131689473;

    private xml() {}
  }
}
