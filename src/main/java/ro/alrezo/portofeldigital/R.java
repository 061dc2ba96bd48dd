package ro.alrezo.portofeldigital;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background=0x7f060041;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0d0000;

    public static int ic_launcher_foreground=0x7f0d0001;

    public static int ic_launcher_round=0x7f0d0002;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_wallet=0x7f080074;

    private drawable() {}
  }

  public static final class id {
    public static int compliance_body=0x7f090052;

    public static int compliance_title=0x7f090053;

    public static int fav_body=0x7f090066;

    public static int fav_title=0x7f090067;

    public static int widgetLine1=0x7f0900de;

    public static int widgetLine2=0x7f0900df;

    public static int widgetLine3=0x7f0900e0;

    public static int widgetRoot=0x7f0900e1;

    public static int widgetTitle=0x7f0900e2;

    private id() {}
  }

  public static final class layout {
    public static int widget_compliance=0x7f0c002a;

    public static int widget_expiry=0x7f0c002b;

    public static int widget_favorites=0x7f0c002c;

    private layout() {}
  }

  public static final class xml {
    public static int compliance_widget_info=0x7f110000;

    public static int data_extraction_rules=0x7f110001;

    public static int expiry_widget_info=0x7f110002;

    public static int favorites_widget_info=0x7f110003;

    public static int file_paths=0x7f110004;

    private xml() {}
  }

  public static final class string {
    public static int app_name=0x7f0e001e;

    public static int widget_description=0x7f0e009d;

    private string() {}
  }

  public static final class style {
    public static int Theme_PortofelDigital=0x7f0f010e;

    private style() {}
  }
}
