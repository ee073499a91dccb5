package com.priveno.chat;

public final class R {

  private R() {}

  public static final class color {

    public static int ic_launcher_background = 2131099670;

    private color() {}
  }

  public static final class drawable {

    public static int ic_launcher_background = 2131230829;

    public static int ic_launcher_foreground = 2131230830;

    public static int ic_launcher_foreground_squirrel = 2131230831;

    public static int ic_notification_message = 2131230832;

    public static int ic_notification_missed_call = 2131230833;

    public static int ic_notification_update = 2131230834;

    public static int login_bg = 2131230835;

    public static int squirrel_bg = 2131230849;

    public static int squirrel_icon = 2131230850;

    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {

    public static int action_attach = 2131755008;

    public static int action_logout = 2131755009;

    public static int action_retry = 2131755010;

    public static int action_send = 2131755011;

    public static int app_name = 2131755013;

    public static int empty_chats = 2131755044;

    public static int error_auth = 2131755045;

    public static int error_network = 2131755046;

    public static int gcm_defaultSenderId = 2131755100;

    public static int google_api_key = 2131755101;

    public static int google_app_id = 2131755102;

    public static int google_crash_reporting_api_key = 2131755103;

    public static int google_storage_bucket = 2131755104;

    public static int hint_display_name = 2131755105;

    public static int hint_email = 2131755106;

    public static int hint_message = 2131755107;

    public static int hint_password = 2131755108;

    public static int hint_search = 2131755109;

    public static int label_chats = 2131755112;

    public static int label_contacts = 2131755113;

    public static int label_profile = 2131755114;

    public static int label_settings = 2131755115;

    public static int project_id = 2131755175;

    public static int sync_notification_channel = 2131755184;

    public static int sync_notification_text = 2131755185;

    public static int sync_notification_title = 2131755186;

    private string() {}
  }

  public static final class style {

    public static int Theme_Priveno = 2131820591;

    private style() {}
  }

  public static final class xml {

    public static int file_paths = 2131951616;

    public static int network_security_config = 2131951617;

    private xml() {}
  }
}
