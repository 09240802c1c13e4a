package com.prinolix.tv;

public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 0x7f050000;

    public static int ic_action_info = 0x7f050052;

    public static int ic_action_play = 0x7f050053;

    public static int ic_auth_tv = 0x7f050054;

    public static int ic_detail_more = 0x7f05005b;

    public static int ic_detail_star = 0x7f05005c;

    public static int ic_launcher = 0x7f05005d;

    public static int ic_player_back = 0x7f05005e;

    public static int ic_player_chevron_down = 0x7f05005f;

    public static int ic_player_forward = 0x7f050060;

    public static int ic_player_fullscreen = 0x7f050061;

    public static int ic_player_pause = 0x7f050062;

    public static int ic_player_replay = 0x7f050063;

    public static int ic_player_volume = 0x7f050064;

    public static int ic_side_bookmark = 0x7f050065;

    public static int ic_side_clapper = 0x7f050066;

    public static int ic_side_folder = 0x7f050067;

    public static int ic_side_home = 0x7f050068;

    public static int ic_side_search = 0x7f050069;

    public static int ic_side_settings = 0x7f05006a;

    public static int ic_side_user = 0x7f05006b;

    public static int logo = 0x7f05006c;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f0b0001;

    private string() {}
  }

  public static final class style {
    public static int Theme_VodTv = 0x7f0c002d;

    private style() {}
  }

  public static final class xml {
    public static int debug_network_security_config = 0x7f0e0000;

    private xml() {}
  }
}
