package com.fennoza.library.upgrade;

/**
 * Can not modify
 */
public final class R {
  private R() {
  }
  
  public static final class color {
    public static final int black_transparent = 2131034157;

    public static final int line_e8 = 2131034266;

    public static final int red_fe = 2131034804;

    public static final int red_ff6 = 2131034805;

    public static final int text_fe = 2131034831;

    private color() {
    }
  }
  
  public static final class dimen {
    public static final int item_44 = 2131099980;

    public static final int line_normal = 2131100043;

    public static final int margin_10 = 2131100341;

    public static final int margin_15 = 2131100379;

    public static final int margin_16 = 2131100384;

    public static final int margin_18 = 2131100397;

    public static final int margin_19 = 2131100403;

    public static final int margin_20 = 2131100409;

    public static final int margin_21 = 2131100413;

    public static final int margin_22 = 2131100416;

    public static final int margin_23 = 2131100420;

    public static final int margin_3 = 2131100448;

    public static final int margin_5_point_5 = 2131100511;

    public static final int radius_14 = 2131100821;

    public static final int radius_16 = 2131100823;

    public static final int radius_23 = 2131100830;

    public static final int sp_15 = 2131100849;

    public static final int sp_17 = 2131100851;

    public static final int sp_23 = 2131100857;

    private dimen() {
    }
  }
  
  public static final class id {
    public static final int iv_bg = 2131231087;

    public static final int iv_cancel = 2131231088;

    public static final int pb_download = 2131231228;

    public static final int tv_cancel = 2131231435;

    public static final int tv_check = 2131231436;

    public static final int tv_confirm = 2131231438;

    public static final int tv_content = 2131231439;

    public static final int tv_download = 2131231443;

    public static final int tv_password = 2131231450;

    public static final int tv_progress = 2131231453;

    public static final int tv_title = 2131231460;

    public static final int v_line_horizontal = 2131231491;

    public static final int v_line_vertical = 2131231492;

    private id() {
    }
  }
  
  public static final class layout {
    public static final int upgrade_layout_dev_version = 2131427517;

    public static final int upgrage_layout_dialog_update_info = 2131427518;

    public static final int upgrage_layout_pop_confirm = 2131427519;

    private layout() {
    }
  }
  
  public static final class mipmap {
    public static final int upgrade_ic_bg = 2131623953;

    public static final int upgrade_ic_close = 2131623954;

    private mipmap() {
    }
  }
  
  public static final class string {
    public static final int cancel = 2131820581;

    public static final int confirm = 2131820586;

    public static final int upgrade_now = 2131821001;

    private string() {
    }
  }
  
  public static final class style {
    public static final int CenterDialogStyle = 2131886367;

    private style() {
    }
  }
}
