package com.galvaren.app;

public final class R {

  private R() {}

  public static final class array {

    private array() {}

    public static int splash_indicator_colors = 2130903041;

  }

  public static final class color {

    private color() {}

    public static int accent_blue = 2131099673;

    public static int bg_card_color = 2131099682;

    public static int bg_elevated = 2131099683;

    public static int bg_main = 2131099684;

    public static int bottom_nav_tint = 2131099685;

    public static int card_stroke = 2131099694;

    public static int card_surface = 2131099695;

    public static int divider = 2131099753;

    public static int md_theme_background = 2131100336;

    public static int md_theme_dark_surfaceVariant = 2131100337;

    public static int md_theme_onBackground = 2131100338;

    public static int md_theme_onPrimary = 2131100339;

    public static int md_theme_onPrimaryContainer = 2131100340;

    public static int md_theme_onSecondary = 2131100341;

    public static int md_theme_onSecondaryContainer = 2131100342;

    public static int md_theme_onSurface = 2131100343;

    public static int md_theme_outline = 2131100344;

    public static int md_theme_primary = 2131100345;

    public static int md_theme_primaryContainer = 2131100346;

    public static int md_theme_primary_bg = 2131100347;

    public static int md_theme_secondary = 2131100348;

    public static int md_theme_secondaryContainer = 2131100349;

    public static int md_theme_surface = 2131100350;

    public static int md_theme_surfaceVariant = 2131100351;

    public static int text_muted = 2131100430;

    public static int text_primary = 2131100431;

    public static int text_secondary = 2131100432;

  }

  public static final class dimen {

    private dimen() {}

    public static int home_card_spacing = 2131165373;

    public static int home_screen_bottom_padding = 2131165374;

    public static int home_screen_horizontal_padding = 2131165375;

    public static int home_screen_top_padding = 2131165376;

    public static int home_section_bottom_padding = 2131165377;

    public static int home_section_title_size = 2131165378;

    public static int home_section_top_padding = 2131165379;

    public static int home_view_all_text_size = 2131165380;

    public static int movie_card_corner = 2131165783;

    public static int movie_card_margin = 2131165784;

    public static int movie_card_width = 2131165785;

    public static int movie_poster_height = 2131165786;

    public static int movie_title_size = 2131165787;

    public static int movie_view_all_height = 2131165788;

  }

  public static final class drawable {

    private drawable() {}

    public static int actor_no_photo = 2131230839;

    public static int avatar_placeholder = 2131230840;

    public static int badge_bg = 2131230843;

    public static int bg_chip_dark = 2131230844;

    public static int bg_cinema_favorite_button = 2131230845;

    public static int bg_cinema_info_panel = 2131230846;

    public static int bg_cinema_meta_chip = 2131230847;

    public static int bg_cinema_player_button = 2131230848;

    public static int bg_cinema_rating_panel = 2131230849;

    public static int bg_circle = 2131230850;

    public static int bg_circle_button = 2131230851;

    public static int bg_comment_input = 2131230852;

    public static int bg_detail_actions_fade = 2131230853;

    public static int bg_detail_backdrop_actions_tv = 2131230854;

    public static int bg_detail_backdrop_scrim = 2131230855;

    public static int bg_detail_backdrop_scrim_tv = 2131230856;

    public static int bg_detail_bottom_fade = 2131230857;

    public static int bg_detail_gradient_fallback = 2131230858;

    public static int bg_gradient_bottom = 2131230859;

    public static int bg_primary_button = 2131230860;

    public static int bg_search_action_focus = 2131230861;

    public static int bg_search_clear_focus = 2131230862;

    public static int bg_search_field_focus = 2131230863;

    public static int bg_search_primary_focus = 2131230864;

    public static int bg_snackbar_modern = 2131230865;

    public static int bg_top_notice = 2131230866;

    public static int bg_top_notice_icon = 2131230867;

    public static int bg_tv_action_button = 2131230868;

    public static int bg_tv_action_button_primary = 2131230869;

    public static int bg_tv_circle_button = 2131230870;

    public static int bg_tv_cursor_dot = 2131230871;

    public static int bg_tv_secondary_button = 2131230872;

    public static int bg_vote_dislike_button = 2131230873;

    public static int bg_vote_like_button = 2131230874;

    public static int bg_vote_share_button = 2131230875;

    public static int dislike = 2131230910;

    public static int featured_bottom_fade = 2131230990;

    public static int ic_account = 2131230993;

    public static int ic_arrow_forward = 2131230995;

    public static int ic_article = 2131230996;

    public static int ic_bell = 2131230997;

    public static int ic_bookmark = 2131230998;

    public static int ic_bookmark_filled = 2131230999;

    public static int ic_chat = 2131231000;

    public static int ic_close = 2131231003;

    public static int ic_comment = 2131231004;

    public static int ic_done = 2131231005;

    public static int ic_done_all = 2131231006;

    public static int ic_edit = 2131231007;

    public static int ic_eye = 2131231008;

    public static int ic_fullscreen = 2131231009;

    public static int ic_info = 2131231010;

    public static int ic_launcher_background = 2131231012;

    public static int ic_mic = 2131231016;

    public static int ic_more_vert = 2131231017;

    public static int ic_msg_ticks = 2131231018;

    public static int ic_notifications = 2131231023;

    public static int ic_person = 2131231024;

    public static int ic_play = 2131231025;

    public static int ic_search = 2131231026;

    public static int ic_sort = 2131231028;

    public static int ic_thumb_down = 2131231029;

    public static int ic_thumb_up = 2131231030;

    public static int ic_video_badge = 2131231031;

    public static int like = 2131231033;

    public static int movie_card_focus_selector = 2131231055;

    public static int new_close = 2131231094;

    public static int new_micro = 2131231095;

    public static int new_play = 2131231096;

    public static int new_search = 2131231097;

    public static int new_share = 2131231098;

    public static int news_placeholder = 2131231099;

    public static int no_poster = 2131231100;

    public static int shimmer_gradient = 2131231113;

    public static int tv_banner = 2131231117;

  }

  public static final class id {

    private id() {}

    public static int action_bookmark = 2131361851;

    public static int action_edit_profile = 2131361855;

    public static int action_more = 2131361862;

    public static int action_search = 2131361863;

    public static int action_sort = 2131361864;

    public static int avatar = 2131361887;

    public static int avatar_left = 2131361888;

    public static int avatar_right = 2131361889;

    public static int badge = 2131361890;

    public static int block_actors = 2131361896;

    public static int block_rating_dle = 2131361897;

    public static int block_report = 2131361898;

    public static int block_share = 2131361899;

    public static int block_share_bottom = 2131361900;

    public static int block_xfields = 2131361901;

    public static int bottom_nav = 2131361904;

    public static int btn_about = 2131361909;

    public static int btn_add_post = 2131361910;

    public static int btn_bookmarks = 2131361911;

    public static int btn_check_updates = 2131361912;

    public static int btn_delete = 2131361913;

    public static int btn_edit_profile = 2131361914;

    public static int btn_edit_profile_card = 2131361915;

    public static int btn_favorite = 2131361916;

    public static int btn_filter = 2131361917;

    public static int btn_login = 2131361918;

    public static int btn_logout = 2131361919;

    public static int btn_notifications = 2131362523;

    public static int btn_pick = 2131361920;

    public static int btn_pick_image = 2131361921;

    public static int btn_pick_video = 2131361922;

    public static int btn_publish = 2131361923;

    public static int btn_rate = 2131361924;

    public static int btn_rating_down = 2131361925;

    public static int btn_rating_up = 2131361926;

    public static int btn_save = 2131361927;

    public static int btn_search_clear = 2131361928;

    public static int btn_send = 2131361929;

    public static int btn_site = 2131361930;

    public static int btn_site2 = 2131361931;

    public static int btn_sort = 2131361932;

    public static int btn_trailer = 2131361933;

    public static int btn_voice_search = 2131361934;

    public static int btn_watch = 2131361935;

    public static int bubble = 2131361936;

    public static int cb_privacy = 2131361943;

    public static int comment_author = 2131361962;

    public static int comment_avatar = 2131361963;

    public static int comment_date = 2131361964;

    public static int comment_like_btn = 2131361965;

    public static int comment_like_count = 2131361966;

    public static int comment_reply_btn = 2131361967;

    public static int comment_reply_to = 2131361968;

    public static int comment_text = 2131361969;

    public static int container = 2131361973;

    public static int content_container = 2131361976;

    public static int detail_bottom_nav = 2131362000;

    public static int detail_content = 2131362001;

    public static int detail_nav_rail = 2131362002;

    public static int empty_auth = 2131362028;

    public static int empty_container = 2131362029;

    public static int empty_dialogs = 2131362030;

    public static int et = 2131362036;

    public static int et_email = 2131362037;

    public static int et_full = 2131362038;

    public static int et_fullname = 2131362039;

    public static int et_info = 2131362040;

    public static int et_land = 2131362041;

    public static int et_login = 2131362042;

    public static int et_name = 2131362043;

    public static int et_password = 2131362044;

    public static int et_query = 2131362045;

    public static int et_search = 2131362046;

    public static int et_short = 2131362047;

    public static int et_tags = 2131362048;

    public static int et_title = 2131362049;

    public static int featured_content = 2131362103;

    public static int featured_media = 2131362104;

    public static int header_name = 2131362133;

    public static int img = 2131362147;

    public static int iv_actor_photo = 2131362157;

    public static int iv_avatar = 2131362158;

    public static int iv_backdrop = 2131362159;

    public static int iv_logo = 2131362160;

    public static int iv_poster = 2131362161;

    public static int iv_preview = 2131362162;

    public static int last = 2131362166;

    public static int ll_xfields = 2131362177;

    public static int main_container = 2131362179;

    public static int name = 2131362241;

    public static int nav_about = 2131362242;

    public static int nav_catalog = 2131362243;

    public static int nav_home = 2131362244;

    public static int nav_my = 2131362245;

    public static int nav_posts = 2131362246;

    public static int nav_profile = 2131362247;

    public static int nav_rail = 2131362248;

    public static int nav_search = 2131362249;

    public static int nt_sub = 2131362268;

    public static int nt_title = 2131362269;

    public static int pager_posts = 2131362278;

    public static int player_view = 2131362290;

    public static int post_comments = 2131362294;

    public static int post_date = 2131362295;

    public static int post_desc = 2131362296;

    public static int post_image = 2131362297;

    public static int post_likes = 2131362298;

    public static int post_title = 2131362299;

    public static int post_video_badge = 2131362300;

    public static int post_views = 2131362301;

    public static int profile_avatar = 2131362303;

    public static int profile_info = 2131362304;

    public static int profile_land = 2131362305;

    public static int profile_name = 2131362306;

    public static int profile_subtitle = 2131362307;

    public static int progress = 2131362308;

    public static int progress_shimmer = 2131362311;

    public static int progress_wrap = 2131362312;

    public static int recent_queries_container = 2131362315;

    public static int root = 2131362322;

    public static int rv = 2131362325;

    public static int rv_actors = 2131362326;

    public static int rv_bookmarks = 2131362327;

    public static int rv_history = 2131362328;

    public static int rv_home_sections = 2131362329;

    public static int rv_notifications = 2131362330;

    public static int rv_posts = 2131362331;

    public static int rv_recommended = 2131362332;

    public static int rv_results = 2131362333;

    public static int rv_section_posts = 2131362334;

    public static int search_home_scroll = 2131362352;

    public static int sp_category = 2131362388;

    public static int sub = 2131362412;

    public static int sw_news = 2131362417;

    public static int swipe = 2131362418;

    public static int swipe_home = 2131362419;

    public static int tab_categories = 2131362421;

    public static int tag_home_tv_navigation_installed = 2131362426;

    public static int text = 2131362436;

    public static int ticks = 2131362453;

    public static int time = 2131362454;

    public static int toolbar = 2131362459;

    public static int tv_about = 2131362471;

    public static int tv_actor_name = 2131362472;

    public static int tv_age = 2131362473;

    public static int tv_app_name = 2131362474;

    public static int tv_countries = 2131362475;

    public static int tv_description = 2131362476;

    public static int tv_dev = 2131362477;

    public static int tv_director = 2131362478;

    public static int tv_empty = 2131362479;

    public static int tv_empty_bookmarks = 2131362480;

    public static int tv_empty_dialogs = 2131362481;

    public static int tv_empty_history = 2131362482;

    public static int tv_error = 2131362483;

    public static int tv_fact_line = 2131362484;

    public static int tv_genres = 2131362485;

    public static int tv_hint = 2131362486;

    public static int tv_loading = 2131362487;

    public static int tv_meta = 2131362488;

    public static int tv_name = 2131362489;

    public static int tv_need_login = 2131362490;

    public static int tv_notice_text = 2131362491;

    public static int tv_percent = 2131362492;

    public static int tv_premiere = 2131362493;

    public static int tv_rating_dislikes = 2131362494;

    public static int tv_rating_dle = 2131362495;

    public static int tv_rating_dle_label = 2131362496;

    public static int tv_rating_imdb = 2131362497;

    public static int tv_rating_kp = 2131362498;

    public static int tv_rating_likes = 2131362499;

    public static int tv_section_title = 2131362500;

    public static int tv_stats = 2131362501;

    public static int tv_subtitle = 2131362502;

    public static int tv_title = 2131362503;

    public static int tv_version = 2131362504;

    public static int tv_video_name = 2131362505;

    public static int tv_year = 2131362506;

    public static int webview = 2131362522;

  }

  public static final class layout {

    private layout() {}

    public static int activity_about = 2131558428;

    public static int activity_add_post = 2131558429;

    public static int activity_avatar = 2131558430;

    public static int activity_bookmarks = 2131558431;

    public static int activity_chat = 2131558432;

    public static int activity_edit_profile = 2131558433;

    public static int activity_login = 2131558434;

    public static int activity_main = 2131558435;

    public static int activity_notifications = 2131558436;

    public static int activity_person_posts = 2131558437;

    public static int activity_post_detail = 2131558438;

    public static int activity_post_detail_tv = 2131558439;

    public static int activity_profile = 2131558440;

    public static int activity_search = 2131558441;

    public static int activity_section_posts = 2131558442;

    public static int activity_splash_custom = 2131558443;

    public static int activity_tag_posts = 2131558444;

    public static int activity_user_search = 2131558445;

    public static int activity_video_player = 2131558446;

    public static int activity_webview = 2131558447;

    public static int dialog_apk_download = 2131558464;

    public static int dialog_login = 2131558465;

    public static int dialog_register = 2131558466;

    public static int exo_player_controls_min = 2131558472;

    public static int fragment_catalog = 2131558478;

    public static int fragment_main = 2131558479;

    public static int fragment_messages = 2131558480;

    public static int fragment_my = 2131558481;

    public static int fragment_notifications = 2131558482;

    public static int fragment_post_list = 2131558483;

    public static int fragment_profile = 2131558484;

    public static int fragment_search = 2131558485;

    public static int item_actor = 2131558486;

    public static int item_comment = 2131558487;

    public static int item_dialog = 2131558488;

    public static int item_home_section = 2131558489;

    public static int item_home_view_all = 2131558490;

    public static int item_image = 2131558491;

    public static int item_message = 2131558492;

    public static int item_movie_card = 2131558493;

    public static int item_notification = 2131558494;

    public static int item_post_compact = 2131558495;

    public static int item_post_featured = 2131558496;

    public static int item_user_search = 2131558497;

    public static int nav_header = 2131558549;

    public static int view_top_notice = 2131558570;

  }

  public static final class menu {

    private menu() {}

    public static int bottom_nav_menu = 2131689472;

    public static int drawer_menu = 2131689473;

    public static int main_toolbar = 2131689474;

    public static int post_detail_menu = 2131689475;

    public static int profile_activity_menu = 2131689476;

  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131755008;

    public static int ic_launcher2 = 2131755009;

    public static int ic_launcher_foreground = 2131755010;

    public static int ic_launcher_foreground2 = 2131755011;

    public static int ic_launcher_round = 2131755012;

    public static int ic_launcher_round2 = 2131755013;

  }

  public static final class string {

    private string() {}

    public static int app_name = 2131951644;

    public static int gcm_defaultSenderId = 2131951733;

    public static int google_api_key = 2131951734;

    public static int google_app_id = 2131951735;

    public static int google_crash_reporting_api_key = 2131951736;

    public static int google_storage_bucket = 2131951737;

    public static int guest = 2131951738;

    public static int logged_in = 2131951742;

    public static int login = 2131951743;

    public static int menu_about = 2131951781;

    public static int menu_posts = 2131951782;

    public static int menu_profile = 2131951783;

    public static int menu_search = 2131951784;

    public static int menu_sort = 2131951785;

    public static int navigation_drawer_close = 2131951848;

    public static int navigation_drawer_open = 2131951849;

    public static int password = 2131951850;

    public static int project_id = 2131951856;

  }

  public static final class style {

    private style() {}

    public static int ShapeAppearanceOverlay_App_RoundedPoster = 2132017566;

    public static int ShapeAppearanceOverlay_MyApp_Button_Rounded = 2132017586;

    public static int Theme_DemoNews = 2132017734;

    public static int Theme_DemoNews_Splash = 2132017735;

  }

  public static final class xml {

    private xml() {}

    public static int file_paths = 2132148224;

    public static int network_security_config = 2132148225;

  }
}
