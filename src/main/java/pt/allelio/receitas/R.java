package pt.allelio.receitas;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f040000;
    public static int share_label = 0x7f040001;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_back = 0x7f020000;
    public static int ic_bag = 0x7f020001;
    public static int ic_chat = 0x7f020002;
    public static int ic_check = 0x7f020003;
    public static int ic_close = 0x7f020004;
    public static int ic_heart = 0x7f020005;
    public static int ic_heart_fill = 0x7f020006;
    public static int ic_home = 0x7f020007;
    public static int ic_link = 0x7f020008;
    public static int ic_music = 0x7f020009;
    public static int ic_pause = 0x7f02000a;
    public static int ic_play = 0x7f02000b;
    public static int ic_plus = 0x7f02000c;
    public static int ic_pot = 0x7f02000d;
    public static int ic_reset = 0x7f02000e;
    public static int ic_search = 0x7f02000f;
    public static int ic_settings = 0x7f020010;
    public static int ic_share = 0x7f020011;
    public static int ic_user = 0x7f020012;
    public static int wordmark = 0x7f020013;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f030000;
    public static int ic_launcher_round = 0x7f030003;
    public static int ic_launcher_foreground = 0x7f030001;
    public static int ic_launcher_monochrome = 0x7f030002;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f010000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f050000;
  }
}
