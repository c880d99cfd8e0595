package com.fenraria.receipts_feature;

public final class R {
    public static final class attr {
        public static final int gj_icon_button_tint = 2113994752;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int big_margin = 2114060288;
        public static final int button_text_size = 2114060289;
        public static final int common_recycler_view_item_views_height = 2114060290;
        public static final int default_card_radius = 2114060291;
        public static final int gj_icon_button_default_side = 2114060292;
        public static final int normal_margin = 2114060293;
        public static final int small_elevation = 2114060294;
        public static final int small_margin = 2114060295;
        public static final int smallest_margin = 2114060296;
        public static final int text_size_large = 2114060297;
        public static final int text_size_medium = 2114060298;
        public static final int text_size_small = 2114060299;
        public static final int text_size_very_tiny = 2114060300;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int app_logo = 2114125824;
        public static final int custom_button = 2114125825;
        public static final int footer_logo = 2114125826;
        public static final int ic_hint = 2114125827;
        public static final int ic_influnecer_mode_icon = 2114125828;
        public static final int ic_receipt_inreview = 2114125829;
        public static final int ic_receipts_cashback = 2114125830;
        public static final int ic_status_accepted = 2114125831;
        public static final int ic_status_review = 2114125832;
        public static final int notification_icon = 2114125833;

        private drawable() {
        }
    }

    public static final class id {
        public static final int add_picture = 2114191360;
        public static final int bottom_claim_value = 2114191361;
        public static final int bottom_navigation_view = 2114191362;
        public static final int cashback_claim = 2114191363;
        public static final int cashback_hint = 2114191364;
        public static final int cashback_paid = 2114191365;
        public static final int cashback_total = 2114191366;
        public static final int claim_container = 2114191367;
        public static final int comment = 2114191368;
        public static final int comment_container = 2114191369;
        public static final int control_panel = 2114191370;
        public static final int delete_btn = 2114191371;
        public static final int error_button = 2114191372;
        public static final int error_change_email_button = 2114191373;
        public static final int error_container = 2114191374;
        public static final int error_email = 2114191375;
        public static final int guideline = 2114191376;
        public static final int header_cell = 2114191377;
        public static final int header_view = 2114191378;
        public static final int hint_button = 2114191379;
        public static final int imageView = 2114191380;
        public static final int imageView2 = 2114191381;
        public static final int image_view_receipt_status = 2114191382;
        public static final int image_view_right = 2114191383;
        public static final int influencer_cell = 2114191384;
        public static final int layout_2 = 2114191385;
        public static final int link_clicks = 2114191386;
        public static final int photo_container = 2114191387;
        public static final int progress_circular = 2114191388;
        public static final int receipt_photo = 2114191389;
        public static final int receipt_photo_overlay = 2114191390;
        public static final int receipts_cashback_image_view = 2114191391;
        public static final int receipts_claim = 2114191392;
        public static final int receipts_empty_view = 2114191393;
        public static final int receipts_list = 2114191394;
        public static final int receipts_swipe_refresh_layout = 2114191395;
        public static final int recycler_view_coupons = 2114191396;
        public static final int recycler_view_photos = 2114191397;
        public static final int redemptions = 2114191398;
        public static final int referral_earnings = 2114191399;
        public static final int reopened_expire_date_text_view = 2114191400;
        public static final int resubmit_receipt_button = 2114191401;
        public static final int slider_view = 2114191402;
        public static final int spinner = 2114191403;
        public static final int textView = 2114191404;
        public static final int text_view_hint = 2114191405;
        public static final int text_view_photo_header = 2114191406;
        public static final int text_view_receipt_date = 2114191407;
        public static final int text_view_receipt_local_id = 2114191408;
        public static final int text_view_receipt_shop = 2114191409;
        public static final int text_view_receipt_status = 2114191410;
        public static final int text_view_reward_caption = 2114191411;
        public static final int toolbar = 2114191412;
        public static final int view_receipt_item_container = 2114191413;
        public static final int view_separator = 2114191414;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_receipt_details = 2114256896;
        public static final int activity_receipts = 2114256897;
        public static final int activity_show_photo = 2114256898;
        public static final int gj_influencer_header_cell = 2114256899;
        public static final int gj_receipt_header_cell = 2114256900;
        public static final int gj_receipt_header_container = 2114256901;
        public static final int gj_receipt_header_view = 2114256902;
        public static final int item_receipt_details_photo = 2114256903;
        public static final int view_hint = 2114256904;
        public static final int view_receipt = 2114256905;

        private layout() {
        }
    }

    public static final class string {
        public static final int ClaimRequest_payment_subtitle = 2114322433;
        public static final int ClaimRequest_payment_title = 2114322434;
        public static final int ClaimSuccessful_Message = 2114322435;
        public static final int ClaimSuccessful_Title = 2114322436;
        public static final int button_proceed_anyway = 2114322461;
        public static final int button_yes = 2114322462;
        public static final int call_to_action_go_to_profile = 2114322466;
        public static final int cancel = 2114322477;
        public static final int cashback = 2114322481;
        public static final int claim = 2114322482;
        public static final int comment = 2114322484;
        public static final int coupons = 2114322488;
        public static final int delete = 2114322490;
        public static final int generic_network_error_message = 2114322507;
        public static final int hint_cashback = 2114322510;
        public static final int link_clicks = 2114322514;
        public static final int ocr_success_rate_failure_message = 2114322535;
        public static final int ocr_success_rate_failure_title = 2114322536;
        public static final int ok = 2114322537;
        public static final int ok_got_it = 2114322539;
        public static final int paid_out = 2114322542;
        public static final int payment_required_error = 2114322545;
        public static final int photos = 2114322547;
        public static final int receipt_sending_error_with_coupons_in_cart = 2114322556;
        public static final int receipt_sending_error_with_no_coupons_in_cart = 2114322557;
        public static final int receipt_status_description_accepted = 2114322558;
        public static final int redemptions = 2114322567;
        public static final int referral_earnings = 2114322568;
        public static final int resubmit_message = 2114322573;
        public static final int reward_receipt = 2114322575;
        public static final int savings = 2114322577;
        public static final int shop_and_save = 2114322584;
        public static final int still_no_receipts_to_show = 2114322587;
        public static final int submit_for_verification = 2114322588;
        public static final int to_claim = 2114322593;
        public static final int total_savings = 2114322594;
        public static final int your_cashback = 2114322606;

        private string() {
        }
    }

    public static final class style {
        public static final int ActionMenuTextAppearance = 2114387968;
        public static final int AppTheme = 2114387969;
        public static final int AppTheme_AppBarOverlay = 2114387970;
        public static final int PopupMenuTextAppearance_Large = 2114387971;
        public static final int PopupMenuTextAppearance_Small = 2114387972;
        public static final int RobotoTextViewStyle = 2114387973;
        public static final int Toolbar = 2114387974;
        public static final int medium_white_text = 2114387975;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] GJIconButton = {2113994752};
        public static final int GJIconButton_gj_icon_button_tint = 0;

        private styleable() {
        }
    }

    private R() {
    }
}
