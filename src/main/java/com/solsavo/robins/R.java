package com.solsavo.robins;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int app_blue=0x7f040007;
        public static final int app_white=0x7f040008;
        public static final int parameter_bg=0x7f040003;
        public static final int parameter_gap=0x7f040004;
        public static final int parameter_title=0x7f040005;
        public static final int photo_black=0x7f040006;
        public static final int settings_group_bg=0x7f040002;
        public static final int settings_item_bg=0x7f040000;
        public static final int settings_item_detail=0x7f040001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int no_margin=0x7f050002;
        public static final int param_bottom=0x7f05000a;
        public static final int param_left=0x7f050007;
        public static final int param_number_txt_size=0x7f05000c;
        public static final int param_right=0x7f050008;
        public static final int param_title_height=0x7f05000b;
        public static final int param_top=0x7f050009;
        public static final int set_group_height=0x7f050006;
        public static final int set_item_height=0x7f050003;
        public static final int set_item_logo_margin=0x7f050004;
        public static final int set_item_margin=0x7f050005;
    }
    public static final class drawable {
        public static final int action_photo=0x7f020000;
        public static final int action_setting=0x7f020001;
        public static final int action_train=0x7f020002;
        public static final int app_icon=0x7f020003;
        public static final int camera=0x7f020004;
        public static final int flash_auto=0x7f020005;
        public static final int flash_off=0x7f020006;
        public static final int flash_on=0x7f020007;
        public static final int fore_grd_icon=0x7f020008;
        public static final int login_background=0x7f020009;
        public static final int login_bk=0x7f02000a;
        public static final int logo=0x7f02000b;
        public static final int param_calories=0x7f02000c;
        public static final int param_distance=0x7f02000d;
        public static final int param_hr=0x7f02000e;
        public static final int param_speed=0x7f02000f;
        public static final int param_time=0x7f020010;
        public static final int set_11_lang=0x7f020011;
        public static final int set_12_length=0x7f020012;
        public static final int set_13_press=0x7f020013;
        public static final int set_14_temp=0x7f020014;
        public static final int set_15_date=0x7f020015;
        public static final int set_21_24h=0x7f020016;
        public static final int set_22_shake=0x7f020017;
        public static final int set_23_bright=0x7f020018;
        public static final int set_31_step=0x7f020019;
        public static final int set_32_target=0x7f02001a;
        public static final int set_33_alarm=0x7f02001b;
        public static final int set_checked=0x7f02001c;
        public static final int set_new=0x7f02001d;
        public static final int set_nothing=0x7f02001e;
        public static final int set_right=0x7f02001f;
        public static final int set_swt_off=0x7f020020;
        public static final int set_swt_on=0x7f020021;
    }
    public static final class id {
        public static final int ImageView_settings_switch_switch=0x7f090034;
        public static final int LinearLayout1=0x7f090005;
        public static final int RelativeLayout1=0x7f090027;
        public static final int action_photo=0x7f090036;
        public static final int action_settings=0x7f090035;
        public static final int button_login_search=0x7f090004;
        public static final int button_photo_cancel=0x7f090009;
        public static final int button_photo_ok=0x7f090008;
        public static final int button_setting_ok=0x7f090011;
        public static final int editText_login_number=0x7f090002;
        public static final int editText_setting_number=0x7f090010;
        public static final int imageButton_camera=0x7f09000c;
        public static final int imageView1=0x7f090000;
        public static final int imageView_setting_commbo_checked=0x7f090029;
        public static final int imageView_settings_detail=0x7f09002f;
        public static final int imageView_settings_logo=0x7f09002c;
        public static final int imageView_settings_switch_image=0x7f090031;
        public static final int image_distance_logo=0x7f09001c;
        public static final int image_hr_logo=0x7f090014;
        public static final int image_speed_logo=0x7f090018;
        public static final int image_step_logo=0x7f090024;
        public static final int image_time_logo=0x7f090020;
        public static final int linearLayout1=0x7f09002b;
        public static final int linearLayout2=0x7f090033;
        public static final int listView_commbo=0x7f09000e;
        public static final int list_settings=0x7f09000d;
        public static final int mapview=0x7f090007;
        public static final int progressBar_update=0x7f090030;
        public static final int relative_layout1=0x7f090013;
        public static final int surfaceView_photo=0x7f09000b;
        public static final int textView1=0x7f090001;
        public static final int textView_distance_title=0x7f09001d;
        public static final int textView_distance_value=0x7f09001e;
        public static final int textView_hr_title=0x7f090015;
        public static final int textView_hr_value=0x7f090016;
        public static final int textView_login_failed=0x7f090003;
        public static final int textView_number_note=0x7f090012;
        public static final int textView_photo_prompt=0x7f09000a;
        public static final int textView_setting_commbo_value=0x7f090028;
        public static final int textView_setting_number_title=0x7f09000f;
        public static final int textView_settings_group=0x7f09002a;
        public static final int textView_settings_switch_item=0x7f090032;
        public static final int textView_settings_title=0x7f09002d;
        public static final int textView_settings_value=0x7f09002e;
        public static final int textView_speed_title=0x7f090019;
        public static final int textView_speed_value=0x7f09001a;
        public static final int textView_step_title=0x7f090025;
        public static final int textView_step_value=0x7f090026;
        public static final int textView_time_title=0x7f090021;
        public static final int textView_time_value=0x7f090022;
        public static final int view_distance=0x7f09001b;
        public static final int view_parameter=0x7f090006;
        public static final int view_speed=0x7f090017;
        public static final int view_step=0x7f090023;
        public static final int view_time=0x7f09001f;
    }
    public static final class layout {
        public static final int activity_login=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_photo=0x7f030002;
        public static final int activity_setting=0x7f030003;
        public static final int activity_setting_commbo=0x7f030004;
        public static final int activity_setting_number=0x7f030005;
        public static final int parameter_view=0x7f030006;
        public static final int settings_commbo_item=0x7f030007;
        public static final int settings_group=0x7f030008;
        public static final int settings_item=0x7f030009;
        public static final int settings_switch=0x7f03000a;
    }
    public static final class menu {
        public static final int activity_login=0x7f080000;
        public static final int activity_setting_commbo=0x7f080001;
        public static final int activity_setting_number=0x7f080002;
        public static final int main=0x7f080003;
        public static final int photo=0x7f080004;
        public static final int setting=0x7f080005;
    }
    public static final class string {
        public static final int action_settings=0x7f060002;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f06003f;
        public static final int login_failed=0x7f06000f;
        public static final int login_prompt=0x7f06000d;
        public static final int login_search=0x7f06000e;
        public static final int main_title=0x7f060010;
        public static final int param_dist_title=0x7f060013;
        public static final int param_hr_title=0x7f060011;
        public static final int param_speed_title=0x7f060012;
        public static final int param_step_title=0x7f060015;
        public static final int param_time_title=0x7f060014;
        public static final int photo_cancel=0x7f06001a;
        public static final int photo_enter_mode_fail=0x7f060017;
        public static final int photo_enter_mode_wait=0x7f060018;
        public static final int photo_ok=0x7f060019;
        public static final int photo_prompt=0x7f06001b;
        public static final int photo_title=0x7f060016;
        public static final int photo_watch_prompt_chinese=0x7f06001c;
        public static final int photo_watch_prompt_english=0x7f06001d;
        public static final int service_ble_close=0x7f060006;
        public static final int service_ble_connect=0x7f060009;
        public static final int service_ble_idle=0x7f060007;
        public static final int service_ble_init=0x7f06000a;
        public static final int service_ble_ready=0x7f06000b;
        public static final int service_ble_scan=0x7f060008;
        public static final int service_ble_setting=0x7f06000c;
        public static final int service_foreground_ticker=0x7f060005;
        public static final int service_foreground_title=0x7f060004;
        public static final int service_wait=0x7f060003;
        public static final int setting_number_note=0x7f06003b;
        public static final int setting_number_ok=0x7f060039;
        public static final int setting_number_title=0x7f060038;
        public static final int setting_up_res=0x7f06003c;
        public static final int setting_up_sys=0x7f06003d;
        public static final int setting_version_title=0x7f06003a;
        public static final int settings_24hours=0x7f060024;
        public static final int settings_alarm=0x7f06002b;
        public static final int settings_bright=0x7f060026;
        public static final int settings_cel=0x7f060034;
        public static final int settings_chinese=0x7f06002e;
        public static final int settings_date=0x7f060023;
        public static final int settings_ddmm=0x7f060037;
        public static final int settings_english=0x7f06002f;
        public static final int settings_fah=0x7f060035;
        public static final int settings_feet=0x7f060031;
        public static final int settings_hpa=0x7f060032;
        public static final int settings_inhg=0x7f060033;
        public static final int settings_language=0x7f06001f;
        public static final int settings_length=0x7f060020;
        public static final int settings_logout=0x7f06002d;
        public static final int settings_meter=0x7f060030;
        public static final int settings_mmdd=0x7f060036;
        public static final int settings_press=0x7f060021;
        public static final int settings_service=0x7f060028;
        public static final int settings_shake=0x7f060025;
        public static final int settings_step_dis=0x7f060029;
        public static final int settings_target=0x7f06002a;
        public static final int settings_temp=0x7f060022;
        public static final int settings_title=0x7f06001e;
        public static final int settings_update=0x7f06002c;
        public static final int settings_wakeup=0x7f060027;
        public static final int title_activity_activity_login=0x7f06003e;
        public static final int title_activity_main=0x7f060001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int my_actionbar_style=0x7f070002;
    }
}
