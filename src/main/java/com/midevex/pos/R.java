package com.midevex.pos;

public final class R {
    private R() {}

    public static final class string {
        public static final int add_item = 2131689499;
        public static final int add_to_cart = 2131689500;
        public static final int added_to_cart = 2131689501;
        public static final int all_categories = 2131689502;
        public static final int all_items = 2131689503;
        public static final int amount = 2131689504;
        public static final int amount_due = 2131689505;
        public static final int amount_received = 2131689506;
        public static final int amount_rs = 2131689507;
        public static final int app_name = 2131689509;
        public static final int bank_transfer = 2131689511;
        public static final int brand_name = 2131689517;
        public static final int calculated_weight = 2131689518;
        public static final int cancel = 2131689526;
        public static final int card = 2131689527;
        public static final int cart = 2131689528;
        public static final int cart_empty = 2131689529;
        public static final int cart_items = 2131689530;
        public static final int cart_items_format = 2131689531;
        public static final int cart_summary = 2131689532;
        public static final int cart_title = 2131689533;
        public static final int cart_total_format = 2131689534;
        public static final int cash = 2131689535;
        public static final int categories = 2131689536;
        public static final int change_due = 2131689537;
        public static final int checkout = 2131689541;
        public static final int choose_branch = 2131689542;
        public static final int clear_cart = 2131689543;
        public static final int close = 2131689545;
        public static final int complete_sale = 2131689564;
        public static final int confirm = 2131689565;
        public static final int content_description_back = 2131689566;
        public static final int content_description_cart = 2131689567;
        public static final int content_description_logo = 2131689568;
        public static final int content_description_sync = 2131689569;
        public static final int current_branch = 2131689570;
        public static final int customer_optional = 2131689571;
        public static final int customers = 2131689572;
        public static final int digital = 2131689573;
        public static final int digital_receipt = 2131689574;
        public static final int discount = 2131689575;
        public static final int email_or_phone = 2131689576;
        public static final int english = 2131689577;
        public static final int enter_amount = 2131689578;
        public static final int enter_weight = 2131689579;
        public static final int identity_label = 2131689587;
        public static final int identity_required = 2131689588;
        public static final int in_stock = 2131689589;
        public static final int invalid_amount = 2131689590;
        public static final int invalid_credentials = 2131689591;
        public static final int invalid_weight = 2131689592;
        public static final int invoice_number = 2131689593;
        public static final int language = 2131689595;
        public static final int language_short = 2131689596;
        public static final int login_help = 2131689597;
        public static final int login_hint = 2131689598;
        public static final int login_subtitle = 2131689599;
        public static final int login_title = 2131689600;
        public static final int logout = 2131689601;
        public static final int logout_confirmation = 2131689602;
        public static final int more = 2131689642;
        public static final int nav_customers = 2131689709;
        public static final int nav_more = 2131689710;
        public static final int nav_sale = 2131689713;
        public static final int nav_stock = 2131689714;
        public static final int network_error = 2131689715;
        public static final int new_sale = 2131689716;
        public static final int no_products = 2131689717;
        public static final int no_products_hint = 2131689718;
        public static final int not_available_yet = 2131689719;
        public static final int offline = 2131689720;
        public static final int other = 2131689721;
        public static final int out_of_stock = 2131689722;
        public static final int password = 2131689723;
        public static final int password_label = 2131689724;
        public static final int password_required = 2131689725;
        public static final int payment = 2131689731;
        public static final int payment_method = 2131689732;
        public static final int payment_title = 2131689733;
        public static final int per_unit = 2131689734;
        public static final int point_of_sale = 2131689735;
        public static final int pos_title = 2131689736;
        public static final int preset_100 = 2131689737;
        public static final int preset_1000 = 2131689738;
        public static final int preset_200 = 2131689739;
        public static final int preset_500 = 2131689740;
        public static final int processing_sale = 2131689741;
        public static final int product_image = 2131689742;
        public static final int products = 2131689743;
        public static final int profile = 2131689744;
        public static final int quantity = 2131689745;
        public static final int receipt_qr_hint = 2131689746;
        public static final int receipt_ready = 2131689747;
        public static final int received_too_low = 2131689748;
        public static final int remove = 2131689749;
        public static final int remove_item = 2131689750;
        public static final int rupees = 2131689751;
        public static final int sale = 2131689752;
        public static final int sale_complete = 2131689753;
        public static final int sale_failed = 2131689754;
        public static final int scan_barcode = 2131689755;
        public static final int scan_instruction = 2131689756;
        public static final int search_products = 2131689758;
        public static final int search_products_hint = 2131689759;
        public static final int select_customer = 2131689763;
        public static final int sell_by = 2131689764;
        public static final int sell_by_amount = 2131689765;
        public static final int sell_by_weight = 2131689766;
        public static final int session_expired = 2131689767;
        public static final int share_receipt = 2131689768;
        public static final int show_password = 2131689769;
        public static final int sign_in = 2131689772;
        public static final int signing_in = 2131689773;
        public static final int something_went_wrong = 2131689774;
        public static final int stock = 2131689776;
        public static final int stock_format = 2131689777;
        public static final int subtotal = 2131689778;
        public static final int sync_status = 2131689779;
        public static final int synced = 2131689780;
        public static final int syncing = 2131689781;
        public static final int tax = 2131689782;
        public static final int total = 2131689783;
        public static final int try_again = 2131689784;
        public static final int unit_price = 2131689785;
        public static final int unknown_branch = 2131689786;
        public static final int urdu = 2131689787;
        public static final int view_cart = 2131689788;
        public static final int weight = 2131689789;
        public static final int weight_kg = 2131689790;
        public static final int weighted_preview = 2131689791;
        public static final int weighted_sale = 2131689792;
        public static final int welcome_back = 2131689793;

        private string() {}
    }

    public static final class id {
        public static final int action_enable_notifications = 2131230782;
        public static final int action_language = 2131230784;
        public static final int action_logout = 2131230785;
        public static final int action_online_orders = 2131230791;
        public static final int action_sync = 2131230792;
        public static final int app_bar = 2131230809;
        public static final int bottom_navigation = 2131230829;
        public static final int button_add_product = 2131230835;
        public static final int button_add_weighted_item = 2131230836;
        public static final int button_cancel_scan = 2131230837;
        public static final int button_cancel_weight = 2131230838;
        public static final int button_checkout = 2131230839;
        public static final int button_complete_sale = 2131230840;
        public static final int button_empty_add_item = 2131230841;
        public static final int button_new_sale = 2131230842;
        public static final int button_payment_cash = 2131230843;
        public static final int button_payment_digital = 2131230844;
        public static final int button_preset_100 = 2131230845;
        public static final int button_preset_1000 = 2131230846;
        public static final int button_preset_200 = 2131230847;
        public static final int button_preset_500 = 2131230848;
        public static final int button_quantity_minus = 2131230849;
        public static final int button_quantity_plus = 2131230850;
        public static final int button_remove_cart_line = 2131230851;
        public static final int button_scan = 2131230852;
        public static final int button_sell_by_amount = 2131230853;
        public static final int button_sell_by_weight = 2131230854;
        public static final int button_share_receipt = 2131230855;
        public static final int button_sign_in = 2131230856;
        public static final int button_view_cart = 2131230857;
        public static final int camera_preview = 2131230860;
        public static final int card_cart_dock = 2131230862;
        public static final int card_login = 2131230863;
        public static final int card_product = 2131230864;
        public static final int card_weight_calculation = 2131230865;
        public static final int chip_category = 2131230877;
        public static final int dropdown_customer = 2131230932;
        public static final int edit_amount_received = 2131230939;
        public static final int edit_discount = 2131230940;
        public static final int edit_identity = 2131230941;
        public static final int edit_password = 2131230942;
        public static final int edit_search = 2131230944;
        public static final int edit_weight_value = 2131230946;
        public static final int image_cart_product = 2131231002;
        public static final int image_login_logo = 2131231003;
        public static final int image_product = 2131231004;
        public static final int image_receipt_qr = 2131231005;
        public static final int image_weighted_badge = 2131231006;
        public static final int landscape_body = 2131231018;
        public static final int layout_amount_received = 2131231020;
        public static final int layout_change_due = 2131231021;
        public static final int layout_customer = 2131231022;
        public static final int layout_discount = 2131231023;
        public static final int layout_empty_products = 2131231024;
        public static final int layout_identity = 2131231025;
        public static final int layout_password = 2131231026;
        public static final int layout_pos_content = 2131231027;
        public static final int layout_search = 2131231028;
        public static final int layout_weight_value = 2131231029;
        public static final int login_scroll = 2131231039;
        public static final int nav_customers = 2131231099;
        public static final int nav_more = 2131231100;
        public static final int nav_sale = 2131231101;
        public static final int nav_stock = 2131231102;
        public static final int progress_login = 2131231165;
        public static final int progress_payment = 2131231166;
        public static final int progress_products = 2131231167;
        public static final int recycler_cart_lines = 2131231171;
        public static final int recycler_categories = 2131231172;
        public static final int recycler_products = 2131231173;
        public static final int scroll_amount_presets = 2131231192;
        public static final int text_amount_due = 2131231267;
        public static final int text_calculated_weight = 2131231268;
        public static final int text_cart_count = 2131231269;
        public static final int text_cart_grand_total = 2131231270;
        public static final int text_cart_items = 2131231271;
        public static final int text_cart_line_total = 2131231272;
        public static final int text_cart_product_detail = 2131231273;
        public static final int text_cart_product_name = 2131231274;
        public static final int text_cart_quantity = 2131231275;
        public static final int text_cart_subtotal = 2131231276;
        public static final int text_cart_title = 2131231277;
        public static final int text_cart_total = 2131231278;
        public static final int text_categories_label = 2131231279;
        public static final int text_change_due = 2131231280;
        public static final int text_exact_amount_note = 2131231281;
        public static final int text_login_brand = 2131231285;
        public static final int text_login_error = 2131231286;
        public static final int text_login_help = 2131231287;
        public static final int text_login_subtitle = 2131231288;
        public static final int text_login_title = 2131231289;
        public static final int text_payment_error = 2131231290;
        public static final int text_product_name = 2131231291;
        public static final int text_product_price = 2131231292;
        public static final int text_product_stock_badge = 2131231293;
        public static final int text_product_unit = 2131231294;
        public static final int text_products_label = 2131231295;
        public static final int text_receipt_hint = 2131231296;
        public static final int text_success_invoice_number = 2131231297;
        public static final int text_success_total = 2131231298;
        public static final int text_sync_status = 2131231299;
        public static final int text_weight_error = 2131231300;
        public static final int text_weighted_product_name = 2131231301;
        public static final int text_weighted_unit_price = 2131231302;
        public static final int toggle_payment_method = 2131231314;
        public static final int toggle_weight_mode = 2131231315;
        public static final int toolbar = 2131231316;

        private id() {}
    }

    public static final class drawable {
        public static final int bg_cart_icon = 2131165305;
        public static final int bg_error_message = 2131165306;
        public static final int bg_invoice_number = 2131165307;
        public static final int bg_product_image_placeholder = 2131165308;
        public static final int bg_round_white = 2131165309;
        public static final int bg_scale_icon = 2131165310;
        public static final int bg_scanner_frame = 2131165311;
        public static final int bg_screen = 2131165312;
        public static final int bg_stock_badge = 2131165313;
        public static final int ic_app_logo = 2131165348;
        public static final int ic_arrow_forward = 2131165350;
        public static final int ic_cart_white = 2131165357;
        public static final int ic_check_circle = 2131165358;
        public static final int ic_customer_shop = 2131165361;
        public static final int ic_customers = 2131165362;
        public static final int ic_delete = 2131165363;
        public static final int ic_history_chart = 2131165366;
        public static final int ic_inventory = 2131165367;
        public static final int ic_language = 2131165369;
        public static final int ic_lock = 2131165370;
        public static final int ic_logout = 2131165371;
        public static final int ic_more = 2131165375;
        public static final int ic_person = 2131165381;
        public static final int ic_plus = 2131165382;
        public static final int ic_pos_logo = 2131165383;
        public static final int ic_pos_logo_small = 2131165384;
        public static final int ic_product_placeholder = 2131165385;
        public static final int ic_profile_back = 2131165386;
        public static final int ic_receipt_outline = 2131165387;
        public static final int ic_sale = 2131165388;
        public static final int ic_scale = 2131165389;
        public static final int ic_scan = 2131165390;
        public static final int ic_search = 2131165391;
        public static final int ic_share = 2131165393;
        public static final int ic_shop_front = 2131165394;
        public static final int ic_success_large = 2131165395;
        public static final int ic_sync = 2131165396;
        public static final int ic_updates = 2131165397;

        private drawable() {}
    }

    public static final class layout {
        public static final int activity_login = 2131427356;
        public static final int activity_main = 2131427357;
        public static final int activity_scanner = 2131427358;
        public static final int dialog_cart = 2131427375;
        public static final int dialog_payment = 2131427376;
        public static final int dialog_sale_success = 2131427377;
        public static final int dialog_weighted_item = 2131427378;
        public static final int item_cart_line = 2131427381;
        public static final int item_category = 2131427382;
        public static final int item_product = 2131427383;

        private layout() {}
    }

    public static final class menu {
        public static final int menu_bottom_navigation = 2131558400;
        public static final int menu_pos_toolbar = 2131558401;

        private menu() {}
    }

    public static final class xml {
        public static final int locales_config = 2131886080;

        private xml() {}
    }

    public static final class color {
        public static final int greenz_accent = 2131034216;
        public static final int greenz_background = 2131034217;
        public static final int greenz_error = 2131034218;
        public static final int greenz_ink = 2131034219;
        public static final int greenz_on_primary = 2131034220;
        public static final int greenz_outline = 2131034221;
        public static final int greenz_primary = 2131034222;
        public static final int greenz_primary_dark = 2131034223;
        public static final int greenz_primary_light = 2131034224;
        public static final int greenz_scrim = 2131034225;
        public static final int greenz_success = 2131034226;
        public static final int greenz_surface = 2131034227;
        public static final int greenz_text_secondary = 2131034228;
        public static final int greenz_warning = 2131034229;

        private color() {}
    }

    public static final class style {
        public static final int TextAppearance_GreenzPOS_Toolbar = 2131755513;
        public static final int Widget_GreenzPOS_Button = 2131755912;
        public static final int Widget_GreenzPOS_Card = 2131755913;
        public static final int Theme_GreenzPOS = 2131755628;

        private style() {}
    }

}
