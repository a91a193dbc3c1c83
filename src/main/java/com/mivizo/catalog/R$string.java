package com.mivizo.catalog;

/**
 * Each field holds an Android resource identifier for a string. Code passes it to calls such as
 * getString to get the text for the current locale. The number is never shown to the user. Every
 * value must match an entry in the resource table packaged with the app. If a number is edited by
 * hand without that entry, the lookup fails at run time with Resources.NotFoundException instead
 * of failing at build time.
 */
public abstract class R$string {
    /**
     * The fields are public, static and non-final, so any code can reassign one. After that, every
     * later lookup through the field returns the new resource, or fails if no resource has that
     * identifier. Because the fields are not constants, callers read them at run time rather than
     * copying them in.
     */
    public static int login_subtitle = 2131689661;
    /**
     * Fields appear in no alphabetical or numeric order. Adding, moving or removing a field does
     * not change any other field's value here, because each value is written out explicitly.
     */
    public static int username = 2131689896;
    public static int password = 2131689763;
    public static int server_active_connections = 2131689813;
    public static int allowed_connections = 2131689488;
    public static int login = 2131689652;
    public static int login_tagline = 2131689662;
    public static int brand_logo = 2131689492;
    public static int no_results = 2131689758;
    public static int connecting = 2131689515;
    public static int action_details = 2131689477;
    public static int loading_details = 2131689651;
    public static int play = 2131689769;
    public static int continue_watching = 2131689516;
    public static int continue_watching_label = 2131689517;
    public static int saved_accounts = 2131689804;
    public static int account_name = 2131689473;
    public static int account_name_optional = 2131689474;
    public static int add_panel = 2131689485;
    public static int login_server_title = 2131689660;
    public static int login_server_label = 2131689657;
    public static int login_server_hint = 2131689654;
    public static int login_server_preset = 2131689658;
    public static int cancel = 2131689502;
    public static int confirm = 2131689514;
    public static int login_server_http = 2131689655;
    public static int login_server_invalid = 2131689656;
    /**
     * Several entries, such as this one, are likely format strings whose text takes arguments. The
     * argument count and types come from the resource text itself. A mismatch with the format call
     * shows up only when the string is formatted at run time.
     */
    public static int player_minutes_left = 2131689775;
    public static int multi_title = 2131689751;
    public static int live_shortcut = 2131689648;
    public static int multi_open_mark = 2131689749;
    public static int multi_make_big = 2131689745;
    public static int multi_close_all = 2131689735;
    public static int multi_audio = 2131689733;
    public static int multi_video_crop = 2131689752;
    public static int multi_video_fit = 2131689753;
    public static int epg_now = 2131689532;
    public static int epg_next = 2131689530;
    public static int epg_next_at = 2131689531;
    public static int epg_remaining = 2131689533;
    public static int epg_elapsed = 2131689529;
    public static int epg_unavailable = 2131689534;
    public static int opening_account = 2131689761;
    public static int nav_live_short = 2131689756;
    public static int language = 2131689645;
    public static int history_hint = 2131689632;
    public static int refresh_catalog = 2131689797;
    public static int clear_history = 2131689509;
    public static int exit = 2131689566;
    public static int your_history = 2131689899;
    public static int favorites_hint = 2131689624;
    public static int live_hint = 2131689647;
    public static int settings_subtitle = 2131689815;
    public static int about_this_build = 2131689472;
    public static int welcome = 2131689897;
    public static int catalog_empty = 2131689505;
    public static int catalog_empty_hint = 2131689506;
    public static int cached_catalog = 2131689493;
    public static int cached_catalog_hint = 2131689494;
    public static int action_continue = 2131689476;
    public static int action_trailer = 2131689482;
    public static int action_play = 2131689481;
    public static int action_from_start = 2131689479;
    public static int action_my_list = 2131689480;
    public static int add_favorite = 2131689484;
    public static int remove_favorite = 2131689799;
    public static int cast_title = 2131689504;
    public static int tmdb_attribution = 2131689858;
    public static int your_account = 2131689898;
    public static int account_status = 2131689475;
    /**
     * The three renewal entries are separate resources. Choosing among them, and any plural
     * handling, happens in the calling code, not here.
     */
    public static int renewal_days = 2131689800;
    public static int renewal_today = 2131689801;
    public static int renewal_tomorrow = 2131689802;
    public static int in_your_catalog = 2131689638;
    public static int all_categories = 2131689487;
    public static int explore = 2131689621;
    public static int preview = 2131689782;
    public static int details = 2131689525;
    public static int live = 2131689646;
    public static int movies = 2131689728;
    public static int series = 2131689812;
    public static int my_space = 2131689755;
    public static int kind_channel = 2131689644;
    public static int resume = 2131689803;
    public static int movie = 2131689727;
    /**
     * The episode and season number entries are separate identifiers from the plain episode entry
     * below. Swapping one for the other compiles, because both are ints, but shows different text.
     */
    public static int episode_number = 2131689536;
    public static int season_number = 2131689810;
    public static int clear = 2131689508;
    public static int demo_note = 2131689524;
    public static int integration_note = 2131689640;
    public static int device_test_note = 2131689526;
    public static int implemented_note = 2131689636;
    public static int search_placeholder = 2131689808;
    public static int no_results_hint = 2131689759;
    public static int loading_catalog = 2131689650;
    public static int episodes_unavailable = 2131689537;
    public static int episode = 2131689535;
    public static int trailer_unavailable = 2131689862;
    public static int player_loading = 2131689774;
    public static int player_tuning = 2131689781;
    public static int player_no_signal = 2131689777;
    /**
     * This is a distinct resource from player_no_signal. Both exist so callers can show a message
     * with or without a code. Both are plain ints, so the compiler cannot tell them apart if they
     * are mixed up.
     */
    public static int player_no_signal_code = 2131689778;
    public static int player_live_badge = 2131689773;
    public static int player_hint_live = 2131689771;
    public static int player_hint_vod = 2131689772;
    public static int player_options_live = 2131689779;
    public static int player_options_vod = 2131689780;
    public static int back_hint_menu = 2131689491;
    public static int multiview_notice = 2131689754;
    public static int demo_access = 2131689521;
    public static int adult_section = 2131689486;
    public static int close = 2131689511;
    public static int exit_confirm = 2131689567;
    public static int multi_marked = 2131689746;
    public static int multi_hint = 2131689736;
    public static int multi_limit = 2131689744;
    public static int multi_layout_hint = 2131689739;
    public static int multi_capacity_reduced = 2131689734;
    public static int panel_limit_hint = 2131689762;
    public static int multi_layout_row = 2131689741;
    public static int multi_no_audio = 2131689747;
    /**
     * The tv_ prefixed entries are their own resources, separate from the similarly named entries
     * without the prefix, such as search_placeholder. Each one must be changed on its own.
     */
    public static int tv_search_initial_hint = 2131689879;
    public static int multi_layout_left_big = 2131689740;
    public static int multi_layout_top_big = 2131689743;
    public static int multi_layout_bottom_big = 2131689738;
    public static int favorites_empty = 2131689622;
    public static int favorites_empty_hint = 2131689623;
    public static int multi_layout_title = 2131689742;
    public static int live_shortcut_hint = 2131689649;
    public static int show = 2131689816;
    public static int hide = 2131689631;
    public static int search_results = 2131689809;
    public static int search_coverage_note = 2131689806;
    public static int tv_no_episodes = 2131689876;
    public static int tv_no_synopsis = 2131689877;
    public static int progress_remaining = 2131689787;
    public static int sign_out = 2131689817;
    public static int tv_channel_guide = 2131689865;
    public static int tv_epg_loading = 2131689866;
    public static int tv_play_episode = 2131689878;
    public static int tv_search_no_results_hint = 2131689882;
    public static int tv_search_preparing = 2131689884;
    public static int remove = 2131689798;
    public static int tv_live_empty_hint = 2131689871;
    public static int tv_search_placeholder = 2131689883;
    public static int tv_search_no_results = 2131689881;
    public static int picker_title = 2131689766;
    public static int picker_empty = 2131689764;
    public static int demo_login_note = 2131689523;
    public static int picker_hint = 2131689765;
    public static int tv_explore_movies = 2131689868;
    public static int multi_only = 2131689748;
    public static int hero_general = 2131689630;
    public static int tv_live_pick_hint = 2131689874;
    public static int tv_search_initial_title = 2131689880;
    public static int tv_category_empty_title = 2131689864;
    public static int tv_favorites_empty_title = 2131689870;
    public static int trailer = 2131689861;
    public static int search_channels = 2131689805;
    public static int preview_choose = 2131689783;
    public static int search_hint = 2131689807;
    public static int hero_featured_premieres = 2131689628;
    public static int multi_remove = 2131689750;
    public static int minutes = 2131689726;
    public static int fullscreen = 2131689625;
    public static int multi_add_unavailable = 2131689731;
    public static int player_empty = 2131689770;
    public static int multi_add_placeholder = 2131689729;
    public static int tv_live_ok_hint = 2131689873;
    public static int multi_already_open = 2131689732;
    public static int multi_add_screen = 2131689730;
    public static int rail_favorites = 2131689791;
    public static int rail_live = 2131689792;
    public static int rail_multiview = 2131689793;
    public static int rail_search = 2131689794;
    /**
     * The rail entries are labels distinct from the nav drawables with similar names, which live
     * in another class and use a different range of identifiers.
     */
    public static int rail_adult_pin = 2131689790;
    public static int cast = 2131689503;
    public static int categories = 2131689507;
    public static int clear_history_confirm = 2131689510;
    public static int demo_badge = 2131689522;
    public static int expiration = 2131689620;
    public static int home = 2131689633;
    public static int http_login_notice = 2131689634;
    public static int http_provider_notice = 2131689635;
    public static int login_instructions = 2131689653;
    public static int player_next_episode = 2131689776;
    public static int preview_choose_hint = 2131689784;
    public static int program_guide = 2131689785;
    public static int progress_episode_watched = 2131689786;
    public static int progress_seen = 2131689788;
    public static int progress_watched = 2131689789;
    public static int settings = 2131689814;
    public static int tv_category_empty_hint = 2131689863;
    public static int tv_epg_unavailable_short = 2131689867;
    public static int tv_favorites_empty_hint = 2131689869;
    public static int tv_live_empty_title = 2131689872;
    public static int tv_loading_episodes = 2131689875;
}
