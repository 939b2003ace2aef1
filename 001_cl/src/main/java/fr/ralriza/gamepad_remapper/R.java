package fr.ralriza.gamepad_remapper;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int back_arrow = 2131230806;

    public static final int button_a = 2131230822;

    public static final int button_b = 2131230823;

    public static final int button_select = 2131230824;

    public static final int button_start = 2131230825;

    public static final int button_x = 2131230826;

    public static final int button_y = 2131230827;

    public static final int dpad_down = 2131230830;

    public static final int dpad_left = 2131230831;

    public static final int dpad_right = 2131230832;

    public static final int dpad_up = 2131230833;

    public static final int no_focus_shown = 2131230879;

    public static final int shoulder_left = 2131230894;

    public static final int shoulder_right = 2131230895;

    public static final int stick_left = 2131230898;

    public static final int stick_left_click = 2131230899;

    public static final int stick_right = 2131230900;

    public static final int stick_right_click = 2131230901;

    public static final int trigger_left = 2131230905;

    public static final int trigger_right = 2131230906;

    private drawable() {}
  }

  public static final class id {
    public static final int back_button = 2131361879;

    public static final int remapper_view = 2131362229;

    public static final int skip_button = 2131362279;

    private id() {}
  }

  public static final class layout {
    public static final int remapper_view = 2131558487;

    private layout() {}
  }

  public static final class string {
    public static final int bind_process_bottom = 2131755045;

    public static final int bind_process_down = 2131755046;

    public static final int bind_process_left = 2131755047;

    public static final int bind_process_right = 2131755048;

    public static final int bind_process_up = 2131755049;

    public static final int bind_process_waiting_button = 2131755050;

    public static final int bind_process_waiting_joystick = 2131755051;

    public static final int button_a = 2131755055;

    public static final int button_b = 2131755056;

    public static final int button_dpad = 2131755057;

    public static final int button_joystick = 2131755058;

    public static final int button_select = 2131755059;

    public static final int button_shoulder = 2131755060;

    public static final int button_start = 2131755061;

    public static final int button_trigger = 2131755062;

    public static final int button_x = 2131755063;

    public static final int button_y = 2131755064;

    public static final int skip = 2131755466;

    private string() {}
  }
}
