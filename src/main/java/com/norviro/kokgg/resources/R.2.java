package com.norviro.kokgg.resources;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static final int app_icon = 0x7f0c0000;

    public static final int push_icon = 0x7f0c0004;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f0e0024;
  }

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 0x7f110002;
  }
}
