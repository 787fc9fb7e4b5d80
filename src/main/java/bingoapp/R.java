package main.java.bingoapp;

public final class R {
    public R() {}

    public static final class attr {
        public static final int adSize = 0x7f010000;
        public static final int adSizes = 0x7f010001;
        public static final int adUnitId = 0x7f010002;
        public static final int buttonSize = 0x7f010008;
        public static final int circleCrop = 0x7f010007;
        public static final int colorScheme = 0x7f010009;
        public static final int imageAspectRatio = 0x7f010006;
        public static final int imageAspectRatioAdjust = 0x7f010005;
        public static final int metaButtonBarButtonStyle = 0x7f010004;
        public static final int metaButtonBarStyle = 0x7f010003;
        public static final int scopeUris = 0x7f01000a;
        public static final int txAdSize = 0x7f01000b;
        public static final int txAppKey = 0x7f01000c;
        public static final int txAutoPrivacyDisclaimer = 0x7f01000d;
        public static final int txRefreshTime = 0x7f01000e;
    }

    public static final class color {
        public static final int black_overlay = 0x7f050000;
        public static final int common_google_signin_btn_text_dark = 0x7f050009; 	 public static final int common_google_signin_btn_text_dark_default = 0x7f050001;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f050002;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f050003;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f050004;
        public static final int common_google_signin_btn_text_light = 0x7f05000a; 	 public static final int common_google_signin_btn_text_light_default = 0x7f050005;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f050006;
        public static final int common_google_signin_btn_text_light_focused = 0x7f050007;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f050008;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070000;
        public static final int activity_vertical_margin = 0x7f070001;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f020000;
        public static final int common_google_signin_btn_icon_dark = 0x7f020001;
        public static final int common_google_signin_btn_icon_dark_disabled = 0x7f020002;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f020003;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f020004;
        public static final int common_google_signin_btn_icon_dark_pressed = 0x7f020005;
        public static final int common_google_signin_btn_icon_light = 0x7f020006;
        public static final int common_google_signin_btn_icon_light_disabled = 0x7f020007;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f020008;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f020009;
        public static final int common_google_signin_btn_icon_light_pressed = 0x7f02000a;
        public static final int common_google_signin_btn_text_dark = 0x7f02000b;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f02000c;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f02000d;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f02000e;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f02000f;
        public static final int common_google_signin_btn_text_light = 0x7f020010;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f020011;
        public static final int common_google_signin_btn_text_light_focused = 0x7f020012;
        public static final int common_google_signin_btn_text_light_normal = 0x7f020013;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f020014;
        public static final int ic_0 = 0x7f020015;
        public static final int ic_1 = 0x7f020016;
        public static final int ic_10 = 0x7f020017;
        public static final int ic_11 = 0x7f020018;
        public static final int ic_12 = 0x7f020019;
        public static final int ic_13 = 0x7f02001a;
        public static final int ic_14 = 0x7f02001b;
        public static final int ic_15 = 0x7f02001c;
        public static final int ic_16 = 0x7f02001d;
        public static final int ic_17 = 0x7f02001e;
        public static final int ic_18 = 0x7f02001f;
        public static final int ic_19 = 0x7f020020;
        public static final int ic_2 = 0x7f020021;
        public static final int ic_20 = 0x7f020022;
        public static final int ic_21 = 0x7f020023;
        public static final int ic_22 = 0x7f020024;
        public static final int ic_23 = 0x7f020025;
        public static final int ic_24 = 0x7f020026;
        public static final int ic_25 = 0x7f020027;
        public static final int ic_3 = 0x7f020028;
        public static final int ic_4 = 0x7f020029;
        public static final int ic_5 = 0x7f02002a;
        public static final int ic_6 = 0x7f02002b;
        public static final int ic_7 = 0x7f02002c;
        public static final int ic_8 = 0x7f02002d;
        public static final int ic_9 = 0x7f02002e;
        public static final int ic_launcher = 0x7f02002f;
        public static final int ic_win = 0x7f020030;
        public static final int tappx_privacy_banner_icon_plain = 0x7f020031;
        public static final int tappx_privacy_button_background = 0x7f020032;
    }

    public static final class id {
        public static final int GameLayout = 0x7f060009;
        public static final int action_help = 0x7f060038;
        public static final int action_removeAds = 0x7f060039;
        public static final int action_resetlog = 0x7f060036;
        public static final int action_rowstowin = 0x7f060037;
        public static final int action_settings = 0x7f060034;
        public static final int action_sound = 0x7f060035;
        public static final int adFragmentHost = 0x7f060010;
        public static final int adFragmentJoin = 0x7f060014;
        public static final int adFragmentMain = 0x7f06001e;
        public static final int adView = 0x7f06002d;
        public static final int adjust_height = 0x7f060002;
        public static final int adjust_width = 0x7f060001;
        public static final int auto = 0x7f060008;
        public static final int button1 = 0x7f06002c;
        public static final int button2 = 0x7f06002b;
        public static final int buttonCancel = 0x7f060025;
        public static final int buttonClearIP = 0x7f060013;
        public static final int buttonConnect = 0x7f060011;
        public static final int buttonCopyToClipBoard = 0x7f06000d;
        public static final int buttonHost = 0x7f060018;
        public static final int buttonHostMenu = 0x7f060029;
        public static final int buttonJoin = 0x7f06001a;
        public static final int buttonMode = 0x7f06001c;
        public static final int buttonNo = 0x7f060027;
        public static final int buttonOk = 0x7f060024;
        public static final int buttonRestart = 0x7f060028;
        public static final int buttonResync = 0x7f060021;
        public static final int buttonSearchHost = 0x7f060016;
        public static final int buttonSinglePlayerGame = 0x7f06001b;
        public static final int buttonStartGame = 0x7f060022;
        public static final int buttonStartHosting = 0x7f06000f;
        public static final int buttonYes = 0x7f060026;
        public static final int dark = 0x7f060006;
        public static final int editTextIP = 0x7f060012;
        public static final int editTextName = 0x7f060019;
        public static final int icon_only = 0x7f060005;
        public static final int light = 0x7f060007;
        public static final int listView = 0x7f060017;
        public static final int listViewPlayers = 0x7f060020;
        public static final int none = 0x7f060000;
        public static final int numberPicker1 = 0x7f06002a;
        public static final int standard = 0x7f060003;
        public static final int tappx_banner = 0x7f06000a;
        public static final int tappx_privacy_button_no = 0x7f060031;
        public static final int tappx_privacy_button_yes = 0x7f060030;
        public static final int tappx_privacy_container_content = 0x7f06002e;
        public static final int tappx_privacy_container_expand_image = 0x7f060033;
        public static final int tappx_privacy_container_expand_switch = 0x7f060032;
        public static final int tappx_privacy_text_message = 0x7f06002f;
        public static final int textView = 0x7f06000c;
        public static final int textView2 = 0x7f06001d;
        public static final int textViewHelp = 0x7f06000b;
        public static final int textViewIPSearch = 0x7f060015;
        public static final int textViewPort = 0x7f06001f;
        public static final int textViewQuestion = 0x7f060023;
        public static final int textYourIP = 0x7f06000e;
        public static final int wide = 0x7f060004;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f080000;
    }

    public static final class layout {
        public static final int activity_game = 0x7f030000;
        public static final int activity_help = 0x7f030001;
        public static final int activity_host_game = 0x7f030002;
        public static final int activity_join_game = 0x7f030003;
        public static final int activity_main = 0x7f030004;
        public static final int activity_waiting_players = 0x7f030005;
        public static final int dialog_confirm_search4g = 0x7f030006;
        public static final int dialog_exit = 0x7f030007;
        public static final int dialog_restart = 0x7f030008;
        public static final int dialog_settings = 0x7f030009;
        public static final int fragment_ad = 0x7f03000a;
        public static final int tappx_privacy_message = 0x7f03000b;
    }

    public static final class menu {
        public static final int bingo = 0x7f0b0000;
    }

    public static final class raw {
        public static final int losingsound = 0x7f040000;
        public static final int winningsound = 0x7f040001;
    }

    public static final class string {
        public static final int accept = 0x7f090000;
        public static final int action_always_resetlog = 0x7f090001;
        public static final int action_help = 0x7f090002;
        public static final int action_never_resetlog = 0x7f090003;
        public static final int action_removeAds = 0x7f090004;
        public static final int action_rowstowin = 0x7f090005;
        public static final int action_settings = 0x7f090006;
        public static final int action_soundoff = 0x7f090007;
        public static final int action_soundon = 0x7f090008;
        public static final int app_name = 0x7f090009;
        public static final int banner_ad_unit_id = 0x7f09000a;
        public static final int common_google_play_services_enable_button = 0x7f09000b;
        public static final int common_google_play_services_enable_text = 0x7f09000c;
        public static final int common_google_play_services_enable_title = 0x7f09000d;
        public static final int common_google_play_services_install_button = 0x7f09000e;
        public static final int common_google_play_services_install_text = 0x7f09000f;
        public static final int common_google_play_services_install_title = 0x7f090010;
        public static final int common_google_play_services_notification_ticker = 0x7f090011;
        public static final int common_google_play_services_unknown_issue = 0x7f090012;
        public static final int common_google_play_services_unsupported_text = 0x7f090013;
        public static final int common_google_play_services_update_button = 0x7f090014;
        public static final int common_google_play_services_update_text = 0x7f090015;
        public static final int common_google_play_services_update_title = 0x7f090016;
        public static final int common_google_play_services_updating_text = 0x7f090017;
        public static final int common_google_play_services_wear_update_text = 0x7f090018;
        public static final int common_open_on_phone = 0x7f090019;
        public static final int common_signin_button_text = 0x7f09001a;
        public static final int common_signin_button_text_long = 0x7f09001b;
        public static final int create_calendar_message = 0x7f09001c;
        public static final int create_calendar_title = 0x7f09001d;
        public static final int debug_menu_ad_information = 0x7f09001e;
        public static final int debug_menu_creative_preview = 0x7f09001f;
        public static final int debug_menu_title = 0x7f090020;
        public static final int debug_menu_troubleshooting = 0x7f090021;
        public static final int decline = 0x7f090022;
        public static final int hello = 0x7f090023;
        public static final int help_instructions = 0x7f090024;
        public static final int modeDesc = 0x7f090025;
        public static final int store_picture_message = 0x7f090026;
        public static final int store_picture_title = 0x7f090027;
        public static final int title_activity_game = 0x7f090028;
        public static final int title_activity_wait = 0x7f090029;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0a0000;
        public static final int AppTheme = 0x7f0a0001;
        public static final int ButtonBar = 0x7f0a0002;
        public static final int ButtonBarButton = 0x7f0a0003;
        public static final int FullscreenActionBarStyle = 0x7f0a0007;
        public static final int FullscreenTheme = 0x7f0a0004;
        public static final int Theme_IAPTheme = 0x7f0a0005;
        public static final int Transparent = 0x7f0a0006;
    }
    public static final class styleable {
        public static final int[] AdsAttrs = { 0x7f010000, 0x7f010001, 0x7f010002 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] ButtonBarContainerTheme = { 0x7f010003, 0x7f010004 };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
        public static final int[] LoadingImageView = { 0x7f010005, 0x7f010006, 0x7f010007 };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = { 0x7f010008, 0x7f010009, 0x7f01000a };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] TappxParams = { 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e };
        public static final int TappxParams_txAdSize = 0;
        public static final int TappxParams_txAppKey = 1;
        public static final int TappxParams_txAutoPrivacyDisclaimer = 2;
        public static final int TappxParams_txRefreshTime = 3;
    }
}
