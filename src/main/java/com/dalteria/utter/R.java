package com.dalteria.utter;

public final class R {
  private R() {
  }
  public static final class drawable {
    public static int feat_apps=0x7f040001;

    public static int feat_dictate=0x7f040002;

    public static int feat_fix=0x7f040003;

    public static int feat_history=0x7f040004;

    public static int feat_keyboard=0x7f040005;

    public static int feat_quick=0x7f040006;

    public static int feat_style=0x7f040007;

    public static int feat_words=0x7f040008;

    public static int ic_add=0x7f040009;

    public static int ic_apps=0x7f04000a;

    public static int ic_backspace=0x7f04000b;

    public static int ic_check=0x7f040012;

    public static int ic_check_circle=0x7f040013;

    public static int ic_circle_outline=0x7f040014;

    public static int ic_close=0x7f040015;

    public static int ic_copy=0x7f040016;

    public static int ic_delete=0x7f040017;

    public static int ic_edit=0x7f040018;

    public static int ic_expand_more=0x7f040019;

    public static int ic_fix=0x7f04001a;

    public static int ic_history=0x7f04001b;

    public static int ic_home=0x7f04001c;

    public static int ic_keyboard=0x7f04001d;

    public static int ic_keyboard_hide=0x7f04001e;

    public static int ic_launcher_background=0x7f04001f;

    public static int ic_launcher_foreground=0x7f040020;

    public static int ic_mic=0x7f040021;

    public static int ic_open=0x7f040022;

    public static int ic_refresh=0x7f040023;

    public static int ic_return=0x7f040024;

    public static int ic_send=0x7f040025;

    public static int ic_settings=0x7f040026;

    public static int ic_setup=0x7f040027;

    public static int ic_space=0x7f040028;

    public static int ic_stop=0x7f040029;

    public static int ic_visibility=0x7f04002a;

    public static int ic_visibility_off=0x7f04002b;

    public static int ic_volume=0x7f04002c;

    public static int ic_words=0x7f04002d;

    public static int setup_a11y_list=0x7f04003b;

    public static int setup_a11y_switch=0x7f04003c;

    public static int setup_allow_restricted=0x7f04003d;

    public static int setup_denied=0x7f04003e;

    public static int setup_keyboard=0x7f04003f;

    public static int setup_locked_switch=0x7f040040;
    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f080000;

    public static int ic_launcher_round=0x7f080001;
    private mipmap() {
    }
  }

  public static final class string {
    public static int accessibility_description=0x7f090000;

    public static int accessibility_label=0x7f090001;

    public static int accessibility_summary=0x7f090002;

    public static int app_name=0x7f090004;

    public static int ime_label=0x7f090011;

    public static int ime_subtype=0x7f090012;
    private string() {
    }
  }

  public static final class style {
    public static int Theme_Utter=0x7f0a000a;
    private style() {
    }
  }

  public static final class xml {
    public static int accessibility_service_config=0x7f0c0000;

    public static int method=0x7f0c0001;

    public static int network_security_config=0x7f0c0002;
    private xml() {
    }
  }
}
