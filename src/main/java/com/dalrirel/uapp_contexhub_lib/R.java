package com.dalrirel.uapp_contexhub_lib;

public final class R {
	public static final class anim {
		public static int down_0_d_100 = 2130968583;
		public static int down_100_0 = 2130968584;
		public static int up_d_100_0 = 2130968605;
	}
	public static final class attr {
        public static int UappEditTextBackground = 2130771990;
        public static int UappEditTextButton = 2130771991;
        public static int UappEditTextType = 2130771989;
        public static int alertNotNull = 2130771988;
        public static int arc_angle = 2130772008;
        public static int arc_bottom_text = 2130772018;
        public static int arc_bottom_text_size = 2130772019;
        public static int arc_finished_color = 2130772012;
        public static int arc_max = 2130772010;
        public static int arc_progress = 2130772006;
        public static int arc_progress_visibility = 2130772007;
        public static int arc_stroke_width = 2130772009;
        public static int arc_suffix_text = 2130772015;
        public static int arc_suffix_text_padding = 2130772017;
        public static int arc_suffix_text_size = 2130772016;
        public static int arc_text_color = 2130772014;
        public static int arc_text_size = 2130772013;
        public static int arc_unfinished_color = 2130772011;
        public static int border_color = 2130771974;
        public static int border_width = 2130771973;
        public static int button_background = 2130771983;
        public static int button_textSize = 2130771984;
        public static int button_title = 2130771982;
        public static int checked_img = 2130771969;
        public static int circular_parallax = 2130771978;
        public static int custom_font = 2130771979;
        public static int d_hint = 2130771985;
        public static int dividerColor = 2130772022;
        public static int dividerPadding = 2130772025;
        public static int indicatorColor = 2130772020;
        public static int indicatorHeight = 2130772023;
        public static int inner_parallax_factor = 2130771976;
        public static int loading_title = 2130771980;
        public static int max = 2130771996;
        public static int maxLength = 2130771986;
        public static int max_count = 2130771993;
        public static int numberProgressBarStyle = 2130772005;
        public static int parallax_factor = 2130771975;
        public static int parallax_views_num = 2130771977;
        public static int progress = 2130771995;
        public static int progress_reached_bar_height = 2130771999;
        public static int progress_reached_color = 2130771998;
        public static int progress_text_color = 2130772002;
        public static int progress_text_offset = 2130772003;
        public static int progress_text_size = 2130772001;
        public static int progress_text_visibility = 2130772004;
        public static int progress_unreached_bar_height = 2130772000;
        public static int progress_unreached_color = 2130771997;
        public static int radio_text = 2130771971;
        public static int scrollOffset = 2130772027;
        public static int shouldExpand = 2130772029;
        public static int sidebuffer = 2130771968;
        public static int success_title = 2130771981;
        public static int tabBackground = 2130772028;
        public static int tabPaddingLeftRight = 2130772026;
        public static int text = 2130771994;
        public static int textAllCaps = 2130772030;
        public static int textColor = 2130771972;
        public static int textSelectedColor = 2130772031;
        public static int textSelectedSize = 2130772032;
        public static int text_format = 2130771992;
        public static int unchecked_img = 2130771970;
        public static int underlineColor = 2130772021;
        public static int underlineHeight = 2130772024;
        public static int verifyNotNull = 2130771987;
    }
    public static final class color {
        public static int background_tab_pressed = 2131230720;
        public static int dark_gray = 2131230726;
        public static int gray = 2131230723;
        public static int gray_91 = 2131230727;
        public static int gray_f8 = 2131230725;
        public static int light_gray = 2131230724;
        public static int purple = 2131230721;
        public static int purple_b3 = 2131230729;
        public static int purple_hint = 2131230728;
        public static int yellow = 2131230722;
    }
    public static final class dimen {
        public static int activity_horizontal_margin = 2131296265;
        public static int activity_vertical_margin = 2131296266;
        public static int add_contact_button_margin = 2131296356;
        public static int cart_padding = 2131296289;
        public static int cart_padding_h = 2131296288;
        public static int cart_padding_v = 2131296290;
        public static int cart_settle_tsize = 2131296287;
        public static int cart_total_count_tsize = 2131296286;
        public static int cart_total_price_tsize = 2131296285;
        public static int catefory_second_level_left = 2131296323;
        public static int category_first_level_width = 2131296325;
        public static int category_first_list_height = 2131296327;
        public static int category_first_list_image_width = 2131296330;
        public static int category_first_list_leftpadding = 2131296329;
        public static int category_first_list_text_width = 2131296331;
        public static int category_nac_text_size = 2131296320;
        public static int category_nav_spinner_height = 2131296319;
        public static int category_nav_spinner_left_padding = 2131296321;
        public static int category_nav_spinner_width = 2131296318;
        public static int category_second_level_height = 2131296326;
        public static int category_second_level_width = 2131296322;
        public static int category_second_list_height = 2131296328;
        public static int category_width = 2131296317;
        public static int contact_item_height = 2131296353;
        public static int contact_padding = 2131296354;
        public static int edit_text_padding = 2131296355;
        public static int filter_shadow_width = 2131296272;
        public static int filter_slidingmenu_offset = 2131296271;
        public static int fu_category_second_level_width = 2131296324;
        public static int fu_register_button_height = 2131296339;
        public static int list_padding = 2131296269;
        public static int loading_button_height = 2131296357;
        public static int min_dp = 2131296264;
        public static int normal_margin = 2131296267;
        public static int order_button_height = 2131296358;
        public static int order_detail_padding = 2131296359;
        public static int pay_center_add_address_margin_left = 2131296349;
        public static int pay_center_address_margin = 2131296344;
        public static int pay_center_edit_width = 2131296352;
        public static int pay_center_line_margin = 2131296345;
        public static int pay_center_mode_margin_b = 2131296347;
        public static int pay_center_mode_margin_t = 2131296346;
        public static int pay_center_name_margin = 2131296343;
        public static int pay_center_padding_h = 2131296342;
        public static int pay_center_padding_top = 2131296341;
        public static int pay_center_phone_margin_left = 2131296350;
        public static int pay_center_product_tip_margin_left = 2131296351;
        public static int pay_center_tips_margin_l = 2131296348;
        public static int product_image_padding = 2131296295;
        public static int product_image_size = 2131296296;
        public static int product_info_height = 2131296297;
        public static int product_num_margin_top = 2131296301;
        public static int product_tip_margin_left = 2131296299;
        public static int product_tip_margin_top = 2131296300;
        public static int product_tip_size = 2131296298;
        public static int recommend_alert_margin = 2131296304;
        public static int recommend_alert_size = 2131296303;
        public static int recommend_alert_title_margin_left = 2131296302;
        public static int recommend_title_padding = 2131296306;
        public static int recommend_top_holder_padding_v = 2131296305;
        public static int register_button_height = 2131296338;
        public static int register_captcha_image_height = 2131296332;
        public static int register_edittext_height = 2131296333;
        public static int register_edittext_to_null_image_height = 2131296335;
        public static int register_edittext_to_null_image_marginbottom = 2131296337;
        public static int register_edittext_to_null_image_marginright = 2131296336;
        public static int register_edittext_to_null_image_width = 2131296334;
        public static int register_text_small_size = 2131296340;
        public static int screen_25_percent = 2131296310;
        public static int screen_3_percent = 2131296311;
        public static int screen_5_percent = 2131296308;
        public static int screen_61_5_percent = 2131296309;
        public static int screen_width = 2131296307;
        public static int search_auto_list = 2131296360;
        public static int search_auto_listh = 2131296361;
        public static int settle_area_height = 2131296291;
        public static int settle_button_height = 2131296294;
        public static int settle_button_width = 2131296293;
        public static int settle_total_count_margin = 2131296292;
        public static int shadow_width = 2131296270;
        public static int side_cart_count_bk_radius = 2131296284;
        public static int side_cart_count_text_size = 2131296283;
        public static int side_item_height = 2131296274;
        public static int side_item_line_height = 2131296278;
        public static int side_item_padding_h = 2131296275;
        public static int side_item_text_margin_left = 2131296276;
        public static int side_item_title_size = 2131296277;
        public static int side_margin_top = 2131296273;
        public static int side_sub_item_height = 2131296282;
        public static int side_sub_item_margin = 2131296281;
        public static int side_sub_item_padding_h = 2131296279;
        public static int side_sub_item_text_margin_left = 2131296280;
        public static int single_product_ad_padding = 2131296312;
        public static int single_product_ad_width = 2131296313;
        public static int single_product_indicator_padding = 2131296314;
        public static int single_product_indicator_width = 2131296315;
        public static int single_product_video_logo_width = 2131296316;
        public static int slidingmenu_offset = 2131296268;
        public static int tsize_33 = 2131296259;
        public static int tsize_36 = 2131296258;
        public static int tsize_42 = 2131296257;
        public static int tsize_48 = 2131296256;
        public static int tsize_51 = 2131296263;
        public static int tsize_57 = 2131296262;
        public static int tsize_60 = 2131296260;
        public static int tsize_66 = 2131296261;
    }
    public static final class drawable {
        public static int background_tab = 2130837543;
        public static int button_bk_extra = 2130837555;
        public static int button_bk_extra_isenable = 2130837556;
        public static int button_bk_purple = 2130837557;
        public static int button_bk_white = 2130837558;
        public static int clean = 2130837560;
        public static int clean_down = 2130837561;
        public static int clear_black_btn = 2130837562;
        public static int clear_btn = 2130837563;
        public static int default_loading = 2130837584;
        public static int edit_black = 2130837585;
        public static int edit_black_down = 2130837586;
        public static int edittext_line = 2130837587;
        public static int edittext_line_bg = 2130837588;
        public static int edittext_line_black_bg = 2130837589;
        public static int edittext_line_down = 2130837590;
        public static int edittext_to_null = 2130837591;
        public static int ic_clear_pressed = 2130837637;
        public static int ic_clear_unpress = 2130837638;
        public static int ic_launcher = 2130837645;
        public static int ic_right = 2130837649;
        public static int loading = 2130837692;
        public static int purple_button = 2130837714;
        public static int purple_button_bk_normal = 2130837715;
        public static int purple_button_bk_pressed = 2130837716;
        public static int purple_button_extra = 2130837717;
        public static int test = 2130837745;
        public static int textfield_default_holo_light = 2130837746;
    }
    public static final class id {
        public static int action_settings = 2131493401;
        public static int auto_complete_item_text = 2131493161;
        public static int d_delete_button = 2131493186;
        public static int d_edit_text = 2131493185;
        public static int invisible = 2131492882;
        public static int loading_button_pregress_holder = 2131493294;
        public static int loading_button_preogess_title = 2131493295;
        public static int loading_button_progress = 2131493296;
        public static int loading_button_success_holder = 2131493297;
        public static int loading_button_success_icon = 2131493299;
        public static int loading_button_success_title = 2131493298;
        public static int loading_button_text = 2131493300;
        public static int radio_left_icon = 2131493168;
        public static int radio_text = 2131493169;
        public static int type_none = 2131492880;
        public static int type_phone = 2131492881;
        public static int visible = 2131492883;
    }
    public static final class layout {
        public static int activity_main = 2130903064;
        public static int auto_complete_item = 2130903085;
        public static int c_radiobutton = 2130903087;
        public static int d_edit_text = 2130903089;
        public static int loading_button = 2130903108;
    }
    public static final class menu {
        public static int main = 2131558415;
    }
    public static final class string {
        public static int action_settings = 2131361793;
        public static int app_name = 2131361792;
        public static int empty = 2131361795;
        public static int hello_world = 2131361796;
        public static int loading = 2131361794;
    }
    public static final class style {
        public static int AppBaseTheme = 2131427328;
        public static int AppTheme = 2131427329;
        public static int NumberProgressBar_Beauty_Red = 2131427332;
        public static int NumberProgressBar_Default = 2131427330;
        public static int NumberProgressBar_Passing_Green = 2131427331;
        public static int NumberProgressBar_Warning_Red = 2131427333;
        public static int NumberProgressBar_Relax_Blue = 2131427334;
        public static int NumberProgressBar_Grace_Purple = 2131427335;
        public static int NumberProgressBar_Funny_Orange = 2131427336;
        public static int NumberProgressBar_Twinkle_Night = 2131427337;
        public static int progress = 2131427338;
    }
    public static final class styleable {
        public static final int[] ArcProgress = {
            2130772006, 2130772007, 2130772008, 2130772009,
            2130772010, 2130772011, 2130772012, 2130772013,
            2130772014, 2130772015, 2130772016, 2130772017,
            2130772018, 2130772019
        };
        public static int ArcProgress_arc_angle = 2;
        public static int ArcProgress_arc_bottom_text = 12;
        public static int ArcProgress_arc_bottom_text_size = 13;
        public static int ArcProgress_arc_finished_color = 6;
        public static int ArcProgress_arc_max = 4;
        public static int ArcProgress_arc_progress = 0;
        public static int ArcProgress_arc_progress_visibility = 1;
        public static int ArcProgress_arc_stroke_width = 3;
        public static int ArcProgress_arc_suffix_text = 9;
        public static int ArcProgress_arc_suffix_text_padding = 11;
        public static int ArcProgress_arc_suffix_text_size = 10;
        public static int ArcProgress_arc_text_color = 8;
        public static int ArcProgress_arc_text_size = 7;
        public static int ArcProgress_arc_unfinished_color = 5;
        public static final int[] CRadioButton = {
            2130771969, 2130771970, 2130771971, 2130771972
        };
        public static int CRadioButton_checked_img = 0;
        public static int CRadioButton_radio_text = 2;
        public static int CRadioButton_textColor = 3;
        public static int CRadioButton_unchecked_img = 1;
        public static final int[] CircleImageView = {
            2130771973, 2130771974
        };
        public static int CircleImageView_border_color = 1;
        public static int CircleImageView_border_width = 0;
        public static final int[] FontTextView = {
            2130771979
        };
        public static int FontTextView_custom_font = 0;
        public static final int[] NumberProgressBar = {
            2130771995, 2130771996, 2130771997, 2130771998,
            2130771999, 2130772000, 2130772001, 2130772002,
            2130772003, 2130772004
        };
        public static int NumberProgressBar_max = 1;
        public static int NumberProgressBar_progress = 0;
        public static int NumberProgressBar_progress_reached_bar_height = 4;
        public static int NumberProgressBar_progress_reached_color = 3;
        public static int NumberProgressBar_progress_text_color = 7;
        public static int NumberProgressBar_progress_text_offset = 8;
        public static int NumberProgressBar_progress_text_size = 6;
        public static int NumberProgressBar_progress_text_visibility = 9;
        public static int NumberProgressBar_progress_unreached_bar_height = 5;
        public static int NumberProgressBar_progress_unreached_color = 2;
        public static final int[] PagerSlidingTabStrip = {
            2130772020, 2130772021, 2130772022, 2130772023,
            2130772024, 2130772025, 2130772026, 2130772027,
            2130772028, 2130772029, 2130772030, 2130772031,
            2130772032
        };
        public static int PagerSlidingTabStrip_dividerColor = 2;
        public static int PagerSlidingTabStrip_dividerPadding = 5;
        public static int PagerSlidingTabStrip_indicatorColor = 0;
        public static int PagerSlidingTabStrip_indicatorHeight = 3;
        public static int PagerSlidingTabStrip_scrollOffset = 7;
        public static int PagerSlidingTabStrip_shouldExpand = 9;
        public static int PagerSlidingTabStrip_tabBackground = 8;
        public static int PagerSlidingTabStrip_tabPaddingLeftRight = 6;
        public static int PagerSlidingTabStrip_textAllCaps = 10;
        public static int PagerSlidingTabStrip_textSelectedColor = 11;
        public static int PagerSlidingTabStrip_textSelectedSize = 12;
        public static int PagerSlidingTabStrip_underlineColor = 1;
        public static int PagerSlidingTabStrip_underlineHeight = 4;
        public static final int[] ParallaxScroll = {
            2130771975, 2130771976, 2130771977, 2130771978
        };
        public static int ParallaxScroll_circular_parallax = 3;
        public static int ParallaxScroll_inner_parallax_factor = 1;
        public static int ParallaxScroll_parallax_factor = 0;
        public static int ParallaxScroll_parallax_views_num = 2;
        public static final int[] Themes = {
            2130772005
        };
        public static int Themes_numberProgressBarStyle = 0;
        public static final int[] UappEditText = {
            2130771989, 2130771990, 2130771991
        };
        public static int UappEditText_UappEditTextBackground = 1;
        public static int UappEditText_UappEditTextButton = 2;
        public static int UappEditText_UappEditTextType = 0;
        public static final int[] ViewFlow = {
            2130771968
        };
        public static int ViewFlow_sidebuffer = 0;
        public static final int[] counting_button = {
            2130771992, 2130771993, 2130771994
        };
        public static int counting_button_max_count = 1;
        public static int counting_button_text = 2;
        public static int counting_button_text_format = 0;
        public static final int[] d_edittext = {
            2130771985, 2130771986, 2130771987, 2130771988
        };
        public static int d_edittext_alertNotNull = 3;
        public static int d_edittext_d_hint = 0;
        public static int d_edittext_maxLength = 1;
        public static int d_edittext_verifyNotNull = 2;
        public static final int[] loading_button = {
            2130771980, 2130771981, 2130771982, 2130771983,
            2130771984
        };
        public static int loading_button_button_background = 3;
        public static int loading_button_button_textSize = 4;
        public static int loading_button_button_title = 2;
        public static int loading_button_loading_title = 0;
        public static int loading_button_success_title = 1;
    }
}
