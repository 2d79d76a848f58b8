package com.teltario.socialnetwork.plurk;

/**
 * Wrapper class for the application's resources.
 */
public final class R {

	public static final class string {
		public static final int action_done = 2131231002;
		public static final int action_loading;
		public static final int dialog_msg_market_login_account;
		public static final int dialog_title_market_login_account;
		public static final int error_server_not_find = 2131231000;
		public static final int warning_sending_fail = 2131231001;
		public static final int ga_logLevel = 2131230992;
		public static final int update_fb_app = 2131230993;
		public static final int only_one_account_support = 2131230994;
		public static final int login_again_later = 2131230995;
		public static final int login_again = 2131230996;
		public static final int login_fail = 2131230997;
		public static final int login_account_miss = 2131231023;
		public static final int plurk;
		public static final int sinaweibo = 2131231027;
		public static final int flickr = 2131231028;
		public static final int facebook = 2131231024;
		public static final int twitter = 2131231026;
		public static final int plurk_for_asus = 2131231035;
		public static final int twitter_for_asus = 2131231034;
		public static final int facebook_for_asus = 2131231033;
		public static final int google = 2131231032;
		public static final int tencentweibo = 2131231031;
		public static final int linkedin = 2131231029;
		public static final int renren = 2131231030;
		public static final int weibo_for_asus = 2131231036;
		public static final int renren_for_asus = 2131231037;
		public static final int linkedin_for_asus = 2131231038;
		public static final int tencentweibo_for_asus = 2131231039;
		public static final int flickr_for_asus = 2131231040;
		public static final int date_index_yesterday = 2131231041;
		public static final int date_index_today = 2131231042;
		public static final int date_index_hours_ago_s = 2131231043;
		public static final int date_index_hours_ago_p = 2131231044;
		public static final int date_index_minutes_ago_s = 2131231045;
		public static final int date_index_minutes_ago_p = 2131231046;
		public static final int date_index_seconds_ago_p = 2131231048;
		public static final int date_index_seconds_ago_s = 2131231047;
		public static final int days_2 = 2131231020;
		public static final int week_1 = 2131231021;
		public static final int plurk_notify;
		public static final int flickr_photostream = 2131231051;
		public static final int sms_not_support = 2131231050;
		public static final int dialog_title_ssl_error = 2131231052;
		public static final int dialog_msg_ssl_error = 2131231053;
		public static final int add_reminder = 2131231010;
		public static final int add_reminder_dialog_title = 2131231012;
		public static final int add_reminder_info = 2131231011;
		public static final int add_reminder_time = 2131231013;
		public static final int funfact_best_4th = 2131231014;
		public static final int hour_1 = 2131231015;
		public static final int hours_12 = 2131231018;
		public static final int hours_2 = 2131231016;
		public static final int hours_24 = 2131231019;
		public static final int hours_3 = 2131231017;
		public static final int sync_calendar = 2131231008;
		public static final int sync_calendar_event_info = 2131231049;
		public static final int sync_calendar_info = 2131231009;
		public static final int sync_contacts = 2131231006;
		public static final int sync_contacts_info = 2131231007;
		public static final int sync_options = 2131231005;
		public static final int title_set_sync = 2131231004;

		static {
			dialog_msg_market_login_account = 2131230999;
			dialog_title_market_login_account = 2131230998;
			action_loading = 2131231003;
			plurk = 2131231025;
			plurk_notify = 2131231022;
		}
	}

	public static final class drawable {
		public static final int asus_ic_ab_back_dark = 2130837615;
		public static final int asus_ic_ab_back_light = 2130837616;
		public static final int ic_launcher = 2130837732;
		public static final int sync_auth_icon_plurk;
		public static final int setting_title = 2130837744;

		public static final int sync_auth_icon_fb = 2130837767;
		public static final int sync_auth_icon_twitter = 2130837773;
		public static final int sync_auth_icon_weibo = 2130837774;
		public static final int sync_auth_icon_tencentweibo = 2130837772;
		public static final int sync_auth_icon_renren = 2130837771;
		public static final int sync_auth_icon_linkedin = 2130837769;
		public static final int sync_auth_icon_flickr = 2130837768;

		static {
			sync_auth_icon_plurk = 2130837770;
		}
	}
}
