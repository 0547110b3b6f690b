package com.teldabex.teacher;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;

    public static int primary = 2131034833;

    public static int purple_200 = 2131034842;

    public static int purple_500 = 2131034843;

    public static int purple_700 = 2131034844;

    public static int teal_200 = 2131034857;

    public static int teal_700 = 2131034858;

    public static int transparent = 2131034861;

    public static int white = 2131034864;

    private color() {}
  }

  public static final class drawable {
    public static int background = 2131165305;

    public static int branding_1__2_ = 2131165306;

    public static int branding_image = 2131165307;

    public static int ic_launcher_background = 2131165333;

    public static int ic_launcher_foreground = 2131165334;

    public static int ic_launcher_splash_screen = 2131165335;

    public static int ic_photo_upload_back_chevron = 2131165343;

    public static int ic_photo_upload_v2_album = 2131165344;

    public static int ic_photo_upload_v2_confirm = 2131165345;

    public static int ic_photo_upload_v2_flash = 2131165346;

    public static int ic_photo_upload_v2_retake = 2131165347;

    public static int ic_photo_upload_v2_rotate_left = 2131165348;

    public static int splash_img = 2131165423;

    public static int unconnect = 2131165427;

    private drawable() {}
  }

  public static final class id {
    public static int splashImage = 2131231102;

    private id() {}
  }

  public static final class layout {
    public static int activity_splash = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    public static int lnc = 2131689534;

    public static int slogan = 2131689707;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_Teacher = 2131755125;

    public static int Theme_Teacher = 2131755640;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;

    public static int network_security_config = 2131886083;

    private xml() {}
  }
}
