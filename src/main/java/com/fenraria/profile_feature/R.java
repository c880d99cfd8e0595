package com.fenraria.profile_feature;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int gj_icon_button_tint = 0x7d010000;
  }

  public static final class dimen {
    private dimen() {}

    public static final int big_margin = 0x7d020000;
    public static final int button_height = 0x7d020001;
    public static final int normal_elevation = 0x7d020002;
    public static final int normal_margin = 0x7d020003;
    public static final int profile_image_side_big = 0x7d020004;
    public static final int profile_image_side_big_half = 0x7d020005;
    public static final int small_elevation = 0x7d020006;
    public static final int small_margin = 0x7d020007;
    public static final int smallest_margin = 0x7d020008;
    public static final int sort_code_height = 0x7d020009;
    public static final int sort_code_width = 0x7d02000a;
    public static final int text_size_biggest = 0x7d02000b;
    public static final int text_size_large = 0x7d02000c;
    public static final int text_size_medium = 0x7d02000d;
  }

  public static final class drawable {
    private drawable() {}

    public static final int add_receipt_camera = 0x7d030000;
    public static final int app_logo = 0x7d030001;
    public static final int back_arrow_white = 0x7d030002;
    public static final int custom_button_rounded_green = 0x7d030003;
    public static final int custom_button_stroke_white_only = 0x7d030004;
    public static final int custom_edit_text = 0x7d030005;
    public static final int custom_edit_text_white = 0x7d030006;
    public static final int dislocure_green = 0x7d030007;
    public static final int genie_bottom_left = 0x7d030008;
    public static final int gray_rounded = 0x7d030009;
    public static final int green_rounded_with_white_stroke = 0x7d03000a;
    public static final int ic_apple = 0x7d03000b;
    public static final int ic_apple_square_small = 0x7d03000c;
    public static final int ic_facebook = 0x7d03000d;
    public static final int ic_hide_password = 0x7d03000e;
    public static final int ic_key = 0x7d03000f;
    public static final int ic_show_password = 0x7d030010;
    public static final int notification_icon = 0x7d030011;
    public static final int profile_birth_icon = 0x7d030012;
    public static final int profile_email_icon = 0x7d030013;
    public static final int profile_gender_icon = 0x7d030014;
    public static final int profile_icon = 0x7d030015;
    public static final int profile_newsletter_icon = 0x7d030016;
    public static final int profile_payment_icon = 0x7d030017;
    public static final int tag_icon_selected = 0x7d030018;
    public static final int tag_icon_unselected = 0x7d030019;
    public static final int tag_selected = 0x7d03001a;
    public static final int tag_unselected = 0x7d03001b;
    public static final int waiting_mail_icon = 0x7d03001c;
    public static final int white_cursor = 0x7d03001d;
    public static final int white_rounded = 0x7d03001e;
  }

  public static final class id {
    private id() {}

    public static final int accountNumberEditText = 0x7d040000;
    public static final int action_save = 0x7d040001;
    public static final int action_send = 0x7d040002;
    public static final int appBar = 0x7d040003;
    public static final int app_bar = 0x7d040004;
    public static final int backend_region_changing_layout = 0x7d040005;
    public static final int backend_region_radio_group = 0x7d040006;
    public static final int button_bottom = 0x7d040007;
    public static final int button_coupon_preference = 0x7d040008;
    public static final int button_facebook = 0x7d040009;
    public static final int button_forgot_password = 0x7d04000a;
    public static final int button_login = 0x7d04000b;
    public static final int button_open_email_app = 0x7d04000c;
    public static final int button_open_qr_code = 0x7d04000d;
    public static final int button_sign_in_with_apple = 0x7d04000e;
    public static final int button_top = 0x7d04000f;
    public static final int calculated_country_region_view = 0x7d040010;
    public static final int calculated_country_text = 0x7d040011;
    public static final int cancel_btn = 0x7d040012;
    public static final int card_view_profile_image_container = 0x7d040013;
    public static final int close_button = 0x7d040014;
    public static final int control_panel = 0x7d040015;
    public static final int date_fields = 0x7d040016;
    public static final int deeplink_checker_text = 0x7d040017;
    public static final int deeplink_checker_view = 0x7d040018;
    public static final int disclaimer = 0x7d040019;
    public static final int editTextMessage = 0x7d04001a;
    public static final int editTextSubject = 0x7d04001b;
    public static final int emailEditText = 0x7d04001c;
    public static final int email_input = 0x7d04001d;
    public static final int faq = 0x7d04001e;
    public static final int field_day = 0x7d04001f;
    public static final int field_first_name = 0x7d040020;
    public static final int field_gender = 0x7d040021;
    public static final int field_last_name = 0x7d040022;
    public static final int field_month = 0x7d040023;
    public static final int field_year = 0x7d040024;
    public static final int get_help_button = 0x7d040025;
    public static final int gj_OCR_features_enabler_layout = 0x7d040026;
    public static final int gj_backend_region_changing_layout = 0x7d040027;
    public static final int gj_layout_registration_date_of_birth = 0x7d040028;
    public static final int gj_layout_registration_email = 0x7d040029;
    public static final int gj_layout_registration_name = 0x7d04002a;
    public static final int gj_layout_registration_progress = 0x7d04002b;
    public static final int gj_layout_restricted_user_mask_on_profile = 0x7d04002c;
    public static final int guideline = 0x7d04002d;
    public static final int guideline2 = 0x7d04002e;
    public static final int holderNameEditText = 0x7d04002f;
    public static final int imageView = 0x7d040030;
    public static final int image_view = 0x7d040031;
    public static final int image_view_camera_icon = 0x7d040032;
    public static final int iv_tutorial_image = 0x7d040033;
    public static final int linearLayout2 = 0x7d040034;
    public static final int loginEmailButton = 0x7d040035;
    public static final int network_spinner = 0x7d040036;
    public static final int network_stats_text = 0x7d040037;
    public static final int network_stats_view = 0x7d040038;
    public static final int newsletter_container = 0x7d040039;
    public static final int newsletter_label = 0x7d04003a;
    public static final int newsletter_switch = 0x7d04003b;
    public static final int pager = 0x7d04003c;
    public static final int passwordEditText = 0x7d04003d;
    public static final int printprint_text = 0x7d04003e;
    public static final int printprint_view = 0x7d04003f;
    public static final int privacyPolicyButton = 0x7d040040;
    public static final int privacy_policy = 0x7d040041;
    public static final int profile_birth_date = 0x7d040042;
    public static final int profile_email = 0x7d040043;
    public static final int profile_gender = 0x7d040044;
    public static final int profile_gender_container_view = 0x7d040045;
    public static final int profile_gender_icon = 0x7d040046;
    public static final int profile_image = 0x7d040047;
    public static final int profile_payment = 0x7d040048;
    public static final int profile_payment_container = 0x7d040049;
    public static final int promo_code_text = 0x7d04004a;
    public static final int promo_code_text_container = 0x7d04004b;
    public static final int recycler_view = 0x7d04004c;
    public static final int registration_complete = 0x7d04004d;
    public static final int registration_next_gender = 0x7d04004e;
    public static final int registration_next_name = 0x7d04004f;
    public static final int registration_progress_1 = 0x7d040050;
    public static final int registration_progress_2 = 0x7d040051;
    public static final int registration_progress_3 = 0x7d040052;
    public static final int registration_view_gender = 0x7d040053;
    public static final int reward_code = 0x7d040054;
    public static final int scroll_view = 0x7d040055;
    public static final int send_button = 0x7d040056;
    public static final int sortCodeEditText1 = 0x7d040057;
    public static final int sortCodeEditText2 = 0x7d040058;
    public static final int sortCodeEditText3 = 0x7d040059;
    public static final int spacer_bottom = 0x7d04005a;
    public static final int spacer_top = 0x7d04005b;
    public static final int surface_view_container = 0x7d04005c;
    public static final int swipe_refresh_layout = 0x7d04005d;
    public static final int termsServiceButton = 0x7d04005e;
    public static final int terms_of_service = 0x7d04005f;
    public static final int textView3 = 0x7d040060;
    public static final int text_input_edit_text = 0x7d040061;
    public static final int text_input_layout = 0x7d040062;
    public static final int text_view = 0x7d040063;
    public static final int text_view_1 = 0x7d040064;
    public static final int text_view_2 = 0x7d040065;
    public static final int text_view_3 = 0x7d040066;
    public static final int text_view_answer = 0x7d040067;
    public static final int text_view_dint_receive_email = 0x7d040068;
    public static final int text_view_email = 0x7d040069;
    public static final int text_view_full_name = 0x7d04006a;
    public static final int text_view_info_and_version = 0x7d04006b;
    public static final int text_view_title = 0x7d04006c;
    public static final int texture_view = 0x7d04006d;
    public static final int toggle_button = 0x7d04006e;
    public static final int toolbar = 0x7d04006f;
    public static final int view_account_deletion = 0x7d040070;
    public static final int view_account_deletion_line = 0x7d040071;
    public static final int view_backend_region = 0x7d040072;
    public static final int view_coupon_preferences = 0x7d040073;
    public static final int view_large_coupon_view = 0x7d040074;
    public static final int view_log_out = 0x7d040075;
    public static final int view_log_out_deletion_line = 0x7d040076;
    public static final int view_ocr_features_enabler_region = 0x7d040077;
    public static final int view_profile_info_container = 0x7d040078;
    public static final int view_top_background = 0x7d040079;
    public static final int view_tutorial = 0x7d04007a;
    public static final int web_view = 0x7d04007b;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_bank = 0x7d050000;
    public static final int activity_contact = 0x7d050001;
    public static final int activity_coupon_preferences = 0x7d050002;
    public static final int activity_documents = 0x7d050003;
    public static final int activity_email = 0x7d050004;
    public static final int activity_faq_detail = 0x7d050005;
    public static final int activity_faq_list = 0x7d050006;
    public static final int activity_login = 0x7d050007;
    public static final int activity_login_with_email = 0x7d050008;
    public static final int activity_profile = 0x7d050009;
    public static final int activity_qr_login = 0x7d05000a;
    public static final int activity_register = 0x7d05000b;
    public static final int activity_treasure_link_user_input = 0x7d05000c;
    public static final int activity_tutorial = 0x7d05000d;
    public static final int activity_waiting_for_email = 0x7d05000e;
    public static final int activity_waiting_for_magic_link = 0x7d05000f;
    public static final int fragment_tutorial_page = 0x7d050010;
    public static final int gj_backend_region_changing_layout = 0x7d050011;
    public static final int gj_layout_registration_date_of_birth = 0x7d050012;
    public static final int gj_layout_registration_gender = 0x7d050013;
    public static final int gj_layout_registration_name = 0x7d050014;
    public static final int gj_layout_registration_progress = 0x7d050015;
    public static final int gj_layout_restricted_user_mask_on_profile = 0x7d050016;
    public static final int gj_ocr_features_enabler_layout = 0x7d050017;
    public static final int view_coupon_preference = 0x7d050018;
    public static final int view_faq_question_view = 0x7d050019;
    public static final int view_faq_title_view = 0x7d05001a;
    public static final int view_input_dialog = 0x7d05001b;
  }

  public static final class menu {
    private menu() {}

    public static final int save = 0x7d060000;
    public static final int send = 0x7d060001;
  }

  public static final class string {
    private string() {}

    public static final int S3A_message = 0x7d07000f;
    public static final int account_number_error = 0x7d070011;
    public static final int button_ok = 0x7d07001c;
    public static final int button_yes = 0x7d07001d;
    public static final int by_continuing_you_agree_to_our = 0x7d07001e;
    public static final int cancel = 0x7d07002d;
    public static final int continue_with_facebook = 0x7d070034;
    public static final int coupon_preferences = 0x7d070036;
    public static final int coupon_preferences_subtitle = 0x7d070037;
    public static final int date_of_birth = 0x7d070039;
    public static final int e_mail_address = 0x7d07003d;
    public static final int email_already_used_another_account_during_login_with_apple_error_message = 0x7d070040;
    public static final int email_already_used_another_account_during_login_with_apple_error_title = 0x7d070041;
    public static final int email_already_used_by_another_account_error_message = 0x7d070042;
    public static final int email_already_used_by_another_account_error_title = 0x7d070043;
    public static final int enter_your_email_toast_message = 0x7d070046;
    public static final int error_410_magiclink = 0x7d070047;
    public static final int error_410_magiclink_button_no = 0x7d070048;
    public static final int error_410_magiclink_button_yes = 0x7d070049;
    public static final int faq_disclaimer = 0x7d07004c;
    public static final int forgot_password = 0x7d07004e;
    public static final int forgot_password_success = 0x7d07004f;
    public static final int gender = 0x7d070050;
    public static final int generic_network_error_message = 0x7d070052;
    public static final int generic_soft_error = 0x7d070053;
    public static final int get_help_button = 0x7d070055;
    public static final int holder_name_error = 0x7d070058;
    public static final int how_can_we_help = 0x7d070059;
    public static final int large_coupon_view = 0x7d07005c;
    public static final int login_error_401 = 0x7d07005d;
    public static final int login_error_429 = 0x7d07005e;
    public static final int login_with_e_mail = 0x7d07005f;
    public static final int login_with_email_via_facebook_title = 0x7d070060;
    public static final int login_with_email_via_title = 0x7d070061;
    public static final int nav_contact = 0x7d070064;
    public static final int nav_tutorial = 0x7d070065;
    public static final int no_email_field_is_empty = 0x7d070067;
    public static final int no_email_placeholder = 0x7d070068;
    public static final int no_email_save = 0x7d070069;
    public static final int no_gender_text = 0x7d07006a;
    public static final int no_payment_details_text = 0x7d07006c;
    public static final int not_assigned = 0x7d07006d;
    public static final int not_valid_email_toast_message = 0x7d07006f;
    public static final int not_verified_message = 0x7d070072;
    public static final int not_verified_message_bar = 0x7d070073;
    public static final int not_verified_resend_email = 0x7d070074;
    public static final int not_verified_title = 0x7d070075;
    public static final int ok = 0x7d070078;
    public static final int open_sesame = 0x7d07007a;
    public static final int or = 0x7d07007b;
    public static final int password_guidance = 0x7d07007e;
    public static final int payment_details = 0x7d07007f;
    public static final int payment_details_text = 0x7d070080;
    public static final int paypal_email_used_528 = 0x7d070083;
    public static final int paypal_not_valid_527 = 0x7d070084;
    public static final int privacy_policy = 0x7d070087;
    public static final int profile_get_help = 0x7d070089;
    public static final int register_with_e_mail = 0x7d070098;
    public static final int reset_email_password = 0x7d07009a;
    public static final int reset_payment_method = 0x7d07009b;
    public static final int reset_settings = 0x7d07009c;
    public static final int reward_code = 0x7d07009e;
    public static final int reward_hint = 0x7d07009f;
    public static final int save_money_shop_smarter = 0x7d0700a1;
    public static final int select_payment_method = 0x7d0700a3;
    public static final int send_to_genie = 0x7d0700a5;
    public static final int sending_contact_form_error = 0x7d0700a6;
    public static final int sending_contact_form_success = 0x7d0700a7;
    public static final int sign_in_with_apple = 0x7d0700ac;
    public static final int sort_code_separator = 0x7d0700ad;
    public static final int terms = 0x7d0700af;
    public static final int terms_of_service = 0x7d0700b2;
    public static final int too_short = 0x7d0700b4;
    public static final int type_message = 0x7d0700b5;
    public static final int type_subject = 0x7d0700b6;
    public static final int version = 0x7d0700b7;
    public static final int version_restricted = 0x7d0700c0;
    public static final int waiting_for_email_intro = 0x7d0700c1;
    public static final int waiting_for_email_main_button = 0x7d0700c2;
    public static final int waiting_for_email_main_resend = 0x7d0700c3;
    public static final int waiting_for_email_ontro = 0x7d0700c4;
    public static final int waiting_for_email_title = 0x7d0700c5;
  }

  public static final class style {
    private style() {}

    public static final int ActionMenuTextAppearance = 0x7d080000;
    public static final int AppTheme = 0x7d080001;
    public static final int AppTheme_AppBarOverlay = 0x7d080002;
    public static final int PopupMenuTextAppearance_Large = 0x7d080003;
    public static final int PopupMenuTextAppearance_Small = 0x7d080004;
    public static final int RobotoTextViewStyle = 0x7d080005;
    public static final int Toolbar = 0x7d080006;
    public static final int sign_in_with_apple_button_DialogTheme = 0x7d080007;
    public static final int treasure_link_text_input_theme = 0x7d080008;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] GJIconButton = { 0x7d010000 };
    public static final int GJIconButton_gj_icon_button_tint = 0;
  }
}
