package com.fentevel.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f040007;
    public static int ic_launcher_foreground = 0x7f040008;
    public static int ic_notification = 0x7f040009;
    public static int ic_soundcloud = 0x7f04000a;
    public static int ic_yandexmusic = 0x7f04000b;
    public static int fentevel_logo = 0x7f040065;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;

    private string() {}
  }
}
