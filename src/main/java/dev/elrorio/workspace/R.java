package dev.elrorio.workspace;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034168;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165280;
    public static int ic_launcher_foreground = 2131165281;
    public static int ic_stat_elrorio = 2131165282;
    public static int splash = 2131165297;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_background = 2131492865;
    public static int ic_launcher_foreground = 2131492866;
    public static int ic_launcher_round = 2131492867;
  }

  public static final class raw {
    private raw() {}

    public static int notification_shim = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;
    public static int channel_messages = 2131623972;
    public static int custom_url_scheme = 2131623973;
    public static int download_unsupported = 2131623974;
    public static int downloading = 2131623975;
    public static int package_name = 2131623977;
    public static int shortcut_change_long = 2131623979;
    public static int shortcut_change_short = 2131623980;
    public static int title_activity_main = 2131623982;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689477;
    public static int AppTheme_NoActionBar = 2131689478;
    public static int AppTheme_NoActionBarLaunch = 2131689479;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131820544;
    public static int file_paths = 2131820545;
    public static int shortcuts = 2131820546;
  }
}
