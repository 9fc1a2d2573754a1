package androidx.viewpager;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int alpha = 2130968631;
		public static final int font = 2130969281;
		public static final int fontProviderAuthority = 2130969283;
		public static final int fontProviderCerts = 2130969284;
		public static final int fontProviderFetchStrategy = 2130969286;
		public static final int fontProviderFetchTimeout = 2130969287;
		public static final int fontProviderPackage = 2130969288;
		public static final int fontProviderQuery = 2130969289;
		public static final int fontStyle = 2130969291;
		public static final int fontVariationSettings = 2130969292;
		public static final int fontWeight = 2130969293;
		public static final int ttcIndex = 2130970138;

		private attr() {
		}
	}

	public static final class color {
		public static final int notification_action_color_filter = 2131100831;
		public static final int notification_icon_bg_color = 2131100832;
		public static final int ripple_material_light = 2131101223;
		public static final int secondary_text_default_material_light = 2131101226;

		private color() {
		}
	}

	public static final class dimen {
		public static final int compat_button_inset_horizontal_material = 2131165334;
		public static final int compat_button_inset_vertical_material = 2131165335;
		public static final int compat_button_padding_horizontal_material = 2131165336;
		public static final int compat_button_padding_vertical_material = 2131165337;
		public static final int compat_control_corner_material = 2131165338;
		public static final int compat_notification_large_icon_max_height = 2131165339;
		public static final int compat_notification_large_icon_max_width = 2131165340;
		public static final int notification_action_icon_size = 2131166114;
		public static final int notification_action_text_size = 2131166115;
		public static final int notification_big_circle_margin = 2131166116;
		public static final int notification_content_margin_start = 2131166117;
		public static final int notification_large_icon_height = 2131166118;
		public static final int notification_large_icon_width = 2131166119;
		public static final int notification_main_column_padding_top = 2131166120;
		public static final int notification_media_narrow_margin = 2131166121;
		public static final int notification_right_icon_size = 2131166122;
		public static final int notification_right_side_padding_top = 2131166123;
		public static final int notification_small_icon_background_padding = 2131166124;
		public static final int notification_small_icon_size_as_large = 2131166125;
		public static final int notification_subtext_size = 2131166126;
		public static final int notification_top_pad = 2131166127;
		public static final int notification_top_pad_large_text = 2131166128;

		private dimen() {
		}
	}

	public static final class drawable {
		public static final int notification_action_background = 2131231527;
		public static final int notification_bg = 2131231529;
		public static final int notification_bg_low = 2131231530;
		public static final int notification_bg_low_normal = 2131231531;
		public static final int notification_bg_low_pressed = 2131231532;
		public static final int notification_bg_normal = 2131231533;
		public static final int notification_bg_normal_pressed = 2131231534;
		public static final int notification_icon_background = 2131231535;
		public static final int notification_template_icon_bg = 2131231537;
		public static final int notification_template_icon_low_bg = 2131231538;
		public static final int notification_tile_bg = 2131231539;
		public static final int notify_panel_notification_icon_bg = 2131231540;

		private drawable() {
		}
	}

	public static final class id {
		public static final int action_container = 2131427491;
		public static final int action_divider = 2131427493;
		public static final int action_image = 2131427494;
		public static final int action_text = 2131427501;
		public static final int actions = 2131427511;
		public static final int async = 2131427691;
		public static final int blocking = 2131427717;
		public static final int chronometer = 2131427926;
		public static final int forever = 2131428427;
		public static final int icon = 2131428542;
		public static final int icon_group = 2131428543;
		public static final int info = 2131428584;
		public static final int italic = 2131428599;
		public static final int line1 = 2131428692;
		public static final int line3 = 2131428693;
		public static final int normal = 2131429323;
		public static final int notification_background = 2131429325;
		public static final int notification_main_column = 2131429326;
		public static final int notification_main_column_container = 2131429327;
		public static final int right_icon = 2131429590;
		public static final int right_side = 2131429591;
		public static final int tag_transition_group = 2131430190;
		public static final int tag_unhandled_key_event_manager = 2131430191;
		public static final int tag_unhandled_key_listeners = 2131430192;
		public static final int text = 2131430203;
		public static final int text2 = 2131430205;
		public static final int time = 2131430370;
		public static final int title = 2131430390;

		private id() {
		}
	}

	public static final class integer {
		public static final int status_bar_notification_info_maxnum = 2131492934;

		private integer() {
		}
	}

	public static final class layout {
		public static final int notification_action = 2131624562;
		public static final int notification_action_tombstone = 2131624563;
		public static final int notification_template_custom_big = 2131624570;
		public static final int notification_template_icon_group = 2131624571;
		public static final int notification_template_part_chronometer = 2131624575;
		public static final int notification_template_part_time = 2131624576;

		private layout() {
		}
	}

	public static final class string {
		public static final int status_bar_notification_info_overflow = 2132084778;

		private string() {
		}
	}

	public static final class style {
		public static final int TextAppearance_Compat_Notification = 2132148808;
		public static final int TextAppearance_Compat_Notification_Info = 2132148809;
		public static final int TextAppearance_Compat_Notification_Line2 = 2132148811;
		public static final int TextAppearance_Compat_Notification_Time = 2132148814;
		public static final int TextAppearance_Compat_Notification_Title = 2132148816;
		public static final int Widget_Compat_NotificationActionContainer = 2132149211;
		public static final int Widget_Compat_NotificationActionText = 2132149212;

		private style() {
		}
	}

	public static final class styleable {
		public static final int ColorStateListItem_alpha = 3;
		public static final int ColorStateListItem_android_alpha = 1;
		public static final int ColorStateListItem_android_color = 0;
		public static final int ColorStateListItem_android_lStar = 2;
		public static final int ColorStateListItem_lStar = 4;
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_fontVariationSettings = 4;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_ttcIndex = 3;
		public static final int FontFamilyFont_font = 5;
		public static final int FontFamilyFont_fontStyle = 6;
		public static final int FontFamilyFont_fontVariationSettings = 7;
		public static final int FontFamilyFont_fontWeight = 8;
		public static final int FontFamilyFont_ttcIndex = 9;
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFallbackQuery = 2;
		public static final int FontFamily_fontProviderFetchStrategy = 3;
		public static final int FontFamily_fontProviderFetchTimeout = 4;
		public static final int FontFamily_fontProviderPackage = 5;
		public static final int FontFamily_fontProviderQuery = 6;
		public static final int FontFamily_fontProviderSystemFontFamily = 7;
		public static final int GradientColorItem_android_color = 0;
		public static final int GradientColorItem_android_offset = 1;
		public static final int GradientColor_android_centerColor = 7;
		public static final int GradientColor_android_centerX = 3;
		public static final int GradientColor_android_centerY = 4;
		public static final int GradientColor_android_endColor = 1;
		public static final int GradientColor_android_endX = 10;
		public static final int GradientColor_android_endY = 11;
		public static final int GradientColor_android_gradientRadius = 5;
		public static final int GradientColor_android_startColor = 0;
		public static final int GradientColor_android_startX = 8;
		public static final int GradientColor_android_startY = 9;
		public static final int GradientColor_android_tileMode = 6;
		public static final int GradientColor_android_type = 2;
		public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968631, 2130969420};
		public static final int[] FontFamily = new int[]{2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290};
		public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969281, 2130969291, 2130969292, 2130969293, 2130970138};
		public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
		public static final int[] GradientColorItem = new int[]{16843173, 16844052};

		private styleable() {
		}
	}
}
