/*
 * Maps each string resource name to the fixed int ID that Android resource lookups take, such as
 * Resources.getString or TextView.setText with an ID. The class holds only static final int fields
 * set to constants, so the Java compiler copies each value into the code that reads it; a caller
 * built against an older copy of this class keeps the old number until it is recompiled. Fields
 * are listed in name order with ascending values, which is why unrelated names sit side by side
 * and related names can be far apart.
 */
package com.yw.acsh;

public final class R$string {
    /**
     * The constructor is private and does nothing, so no instance can be made; callers only read
     * the static fields as R$string.name.
     */
    private R$string() {
    }

    /**
     * Names that start with an uppercase letter come first, as in ASCII order, and their values
     * climb from here. For example, AddElectronFence is 2131427328 and Address is 2131427329. That
     * order runs through Wed at 2131427372, and the lowercase names continue from
     * abc_action_bar_home_description at 2131427373.
     */
    public static final int AddElectronFence = 2131427328;
    /**
     * Address and the lowercase address further down are separate fields, because Java names are
     * case-sensitive. They also have separate values, 2131427329 and 2131427415, so a reference
     * that uses the wrong case compiles but points at a different resource.
     */
    public static final int Address = 2131427329;
    public static final int Arrears = 2131427330;
    public static final int BDS = 2131427331;
    public static final int Contacts = 2131427332;
    public static final int ContactsAndPhone = 2131427333;
    public static final int FenceName = 2131427334;
    /**
     * The weekday fields are sorted by name, not by calendar order. Fri is 2131427335, Mon
     * 2131427353, Sat 2131427362, Sun 2131427366, Thr 2131427367, Tue 2131427370 and Wed
     * 2131427372. Code that turns a day number into one of these IDs needs an explicit table;
     * adding a day offset to Mon will not give the next day.
     */
    public static final int Fri = 2131427335;
    public static final int Full_electric_reminder = 2131427336;
    public static final int GPS = 2131427337;
    public static final int Geofence = 2131427338;
    public static final int History = 2131427339;
    public static final int IMEI_hint = 2131427340;
    public static final int IMEI_or_pwd_error = 2131427341;
    public static final int InputFence_Name = 2131427342;
    /**
     * The values skip one here. InputFence_Name is 2131427342 and LBS is 2131427344, so the ID of
     * a neighbour cannot be derived by adding or subtracting one; always refer to the field by
     * name.
     */
    public static final int LBS = 2131427344;
    public static final int Loading = 2131427345;
    public static final int LoggedOff = 2131427346;
    public static final int Login = 2131427347;
    public static final int LoginForID = 2131427348;
    public static final int LoginbyPlate = 2131427349;
    public static final int LoginbyUserName = 2131427350;
    public static final int LogoTitle = 2131427351;
    public static final int Message = 2131427352;
    public static final int Mon = 2131427353;
    public static final int Move = 2131427354;
    /**
     * NoData here and no_data further down are different fields with different values, 2131427355
     * and 2131427614. The same holds for pairs such as appName and app_name, so choose the exact
     * field that a layout or message expects.
     */
    public static final int NoData = 2131427355;
    public static final int NoHistoryData = 2131427356;
    public static final int No_Access_operating_equipment = 2131427357;
    public static final int Offline = 2131427358;
    public static final int PS_lbs = 2131427359;
    public static final int PS_new_version = 2131427360;
    public static final int PhoneNumber = 2131427361;
    public static final int Sat = 2131427362;
    public static final int SerialNumber = 2131427363;
    public static final int Speed_Alarm = 2131427364;
    public static final int Stop = 2131427365;
    public static final int Sun = 2131427366;
    public static final int Thr = 2131427367;
    public static final int Tilting_alarm = 2131427368;
    public static final int Tracking = 2131427369;
    public static final int Tue = 2131427370;
    public static final int UserInfo = 2131427371;
    public static final int Wed = 2131427372;
    /**
     * The names with the abc_ prefix form one unbroken run, from 2131427373 through
     * abc_toolbar_collapse_description at 2131427411. Renaming or removing one of these fields
     * breaks every Java reference to it at compile time, not at run time.
     */
    public static final int abc_action_bar_home_description = 2131427373;
    public static final int abc_action_bar_up_description = 2131427374;
    public static final int abc_action_menu_overflow_description = 2131427375;
    public static final int abc_action_mode_done = 2131427376;
    public static final int abc_activity_chooser_view_see_all = 2131427377;
    public static final int abc_activitychooserview_choose_application = 2131427378;
    public static final int abc_capital_off = 2131427379;
    public static final int abc_capital_on = 2131427380;
    public static final int abc_font_family_body_1_material = 2131427381;
    public static final int abc_font_family_body_2_material = 2131427382;
    public static final int abc_font_family_button_material = 2131427383;
    public static final int abc_font_family_caption_material = 2131427384;
    public static final int abc_font_family_display_1_material = 2131427385;
    public static final int abc_font_family_display_2_material = 2131427386;
    public static final int abc_font_family_display_3_material = 2131427387;
    public static final int abc_font_family_display_4_material = 2131427388;
    public static final int abc_font_family_headline_material = 2131427389;
    public static final int abc_font_family_menu_material = 2131427390;
    public static final int abc_font_family_subhead_material = 2131427391;
    public static final int abc_font_family_title_material = 2131427392;
    public static final int abc_menu_alt_shortcut_label = 2131427393;
    public static final int abc_menu_ctrl_shortcut_label = 2131427394;
    public static final int abc_menu_delete_shortcut_label = 2131427395;
    public static final int abc_menu_enter_shortcut_label = 2131427396;
    public static final int abc_menu_function_shortcut_label = 2131427397;
    public static final int abc_menu_meta_shortcut_label = 2131427398;
    public static final int abc_menu_shift_shortcut_label = 2131427399;
    public static final int abc_menu_space_shortcut_label = 2131427400;
    public static final int abc_menu_sym_shortcut_label = 2131427401;
    public static final int abc_prepend_shortcut_label = 2131427402;
    public static final int abc_search_hint = 2131427403;
    public static final int abc_searchview_description_clear = 2131427404;
    public static final int abc_searchview_description_query = 2131427405;
    public static final int abc_searchview_description_search = 2131427406;
    public static final int abc_searchview_description_submit = 2131427407;
    public static final int abc_searchview_description_voice = 2131427408;
    public static final int abc_shareactionprovider_share_with = 2131427409;
    public static final int abc_shareactionprovider_share_with_application = 2131427410;
    public static final int abc_toolbar_collapse_description = 2131427411;
    public static final int active_time = 2131427412;
    public static final int add_fail = 2131427413;
    public static final int add_success = 2131427414;
    public static final int address = 2131427415;
    public static final int ailpay = 2131427416;
    /**
     * The alarm fields in camelCase run from alarmAlert at 2131427417 to alarmZoneOut at
     * 2131427437. Their underscore-named counterparts follow right after: alarm_type is
     * 2131427438, alarm_zone_in is 2131427439 and alarm_zone_out is 2131427440. So alarmType and
     * alarm_type, and alarmZoneIn and alarm_zone_in, are different IDs, even though their names
     * differ only in case and underscores.
     */
    public static final int alarmAlert = 2131427417;
    public static final int alarmCutLine = 2131427418;
    public static final int alarmDeviceFailure = 2131427419;
    public static final int alarmDisPower = 2131427420;
    public static final int alarmDisplacement = 2131427421;
    public static final int alarmExpire = 2131427422;
    public static final int alarmFallOff = 2131427423;
    public static final int alarmFatigue = 2131427424;
    public static final int alarmIllegalLaunch = 2131427425;
    public static final int alarmLowPower = 2131427426;
    public static final int alarmOffline = 2131427427;
    public static final int alarmOilAnomaly = 2131427428;
    public static final int alarmPhone = 2131427429;
    public static final int alarmRouteDeviation = 2131427430;
    public static final int alarmSOS = 2131427431;
    /**
     * alarmType is 2131427432 and alarm_type is 2131427438. The two are not interchangeable,
     * because each resolves to its own string resource.
     */
    public static final int alarmType = 2131427432;
    public static final int alarmUncap = 2131427433;
    public static final int alarmVSS = 2131427434;
    public static final int alarmVibration = 2131427435;
    public static final int alarmZoneIn = 2131427436;
    public static final int alarmZoneOut = 2131427437;
    public static final int alarm_type = 2131427438;
    public static final int alarm_zone_in = 2131427439;
    public static final int alarm_zone_out = 2131427440;
    public static final int album = 2131427441;
    public static final int alertSound = 2131427442;
    public static final int alertVibration = 2131427443;
    public static final int alter_fail = 2131427444;
    public static final int alter_head = 2131427445;
    public static final int amap_map3d_app_name = 2131427446;
    public static final int answer_result = 2131427447;
    public static final int appName = 2131427448;
    public static final int app_name = 2131427449;
    public static final int back = 2131427450;
    public static final int baidu = 2131427451;
    public static final int baidu_map = 2131427452;
    public static final int bind_mobile_phone_number = 2131427453;
    public static final int bind_mobile_phone_number_des = 2131427454;
    public static final int binding = 2131427455;
    public static final int binding_failed = 2131427456;
    public static final int binding_success = 2131427457;
    public static final int camera = 2131427458;
    public static final int cancel = 2131427459;
    public static final int cancel_share = 2131427460;
    public static final int car_number_existed = 2131427461;
    public static final int car_plate_hint = 2131427462;
    public static final int car_plate_or_pwd_error = 2131427463;
    public static final int changeElectronFence = 2131427464;
    public static final int change_passWord = 2131427465;
    public static final int change_skin = 2131427466;
    public static final int check_upgrade = 2131427467;
    public static final int clear = 2131427468;
    public static final int clear_share = 2131427469;
    public static final int clear_share_PS = 2131427470;
    public static final int click_has_more = 2131427471;
    public static final int click_have_more = 2131427472;
    public static final int code_error = 2131427473;
    public static final int code_requests_frequent = 2131427474;
    public static final int code_sendFailed = 2131427475;
    public static final int code_sendSuccess = 2131427476;
    public static final int collect_suc = 2131427477;
    public static final int commandSend = 2131427478;
    public static final int commandSendError = 2131427479;
    public static final int command_record = 2131427480;
    public static final int commandsend_save = 2131427481;
    public static final int commandsendsuccess = 2131427482;
    /**
     * The names with the common_google_play_services_ prefix occupy the unbroken run 2131427483
     * through 2131427497. common_open_on_phone and the two sign-in button names follow directly
     * after it.
     */
    public static final int common_google_play_services_enable_button = 2131427483;
    public static final int common_google_play_services_enable_text = 2131427484;
    public static final int common_google_play_services_enable_title = 2131427485;
    public static final int common_google_play_services_install_button = 2131427486;
    public static final int common_google_play_services_install_text = 2131427487;
    public static final int common_google_play_services_install_title = 2131427488;
    public static final int common_google_play_services_notification_channel_name = 2131427489;
    public static final int common_google_play_services_notification_ticker = 2131427490;
    public static final int common_google_play_services_unknown_issue = 2131427491;
    public static final int common_google_play_services_unsupported_text = 2131427492;
    public static final int common_google_play_services_update_button = 2131427493;
    public static final int common_google_play_services_update_text = 2131427494;
    public static final int common_google_play_services_update_title = 2131427495;
    public static final int common_google_play_services_updating_text = 2131427496;
    public static final int common_google_play_services_wear_update_text = 2131427497;
    public static final int common_open_on_phone = 2131427498;
    public static final int common_signin_button_text = 2131427499;
    public static final int common_signin_button_text_long = 2131427500;
    public static final int company = 2131427501;
    public static final int confirm = 2131427502;
    public static final int contactphone = 2131427503;
    public static final int copy_link = 2131427504;
    public static final int copy_suc = 2131427505;
    public static final int current = 2131427506;
    public static final int day = 2131427507;
    public static final int day_name_format = 2131427508;
    public static final int day_num = 2131427509;
    public static final int debinding = 2131427510;
    public static final int del_fail = 2131427511;
    public static final int delete = 2131427512;
    public static final int delete_success = 2131427513;
    public static final int deviceInfo = 2131427514;
    public static final int device_Instructions = 2131427515;
    public static final int device_report = 2131427516;
    public static final int device_status = 2131427517;
    public static final int devicecarno = 2131427518;
    public static final int deviceexpreid = 2131427519;
    public static final int devicemodel = 2131427520;
    public static final int devicename = 2131427521;
    public static final int devicephone = 2131427522;
    public static final int devicesn = 2131427523;
    public static final int direction = 2131427524;
    public static final int distance = 2131427525;
    public static final int distance_between_you_and_car = 2131427526;
    public static final int down_load = 2131427527;
    public static final int drawLine = 2131427528;
    /**
     * The values skip one again. draw_dot is 2131427529 and due_east is 2131427531, so IDs in this
     * class are not a dense range that could be indexed from a base value.
     */
    public static final int draw_dot = 2131427529;
    /**
     * The compass names are sorted alphabetically, not by bearing. due_east, due_north, due_south
     * and due_west are 2131427531 to 2131427534, while northeast, northwest, southeast and
     * southwest appear much later. Code that maps an angle to a label needs its own ordered list
     * of these fields.
     */
    public static final int due_east = 2131427531;
    public static final int due_north = 2131427532;
    public static final int due_south = 2131427533;
    public static final int due_west = 2131427534;
    public static final int edit_name = 2131427535;
    public static final int effort_load = 2131427536;
    public static final int email = 2131427537;
    public static final int emilAndAddress = 2131427538;
    public static final int enable = 2131427539;
    public static final int endTime = 2131427540;
    public static final int enter_remind = 2131427541;
    public static final int entered_correctly_please = 2131427542;
    public static final int feedback = 2131427543;
    public static final int fence_name_nil = 2131427544;
    public static final int fence_type = 2131427545;
    public static final int finish = 2131427546;
    public static final int follow = 2131427547;
    public static final int footer_hint_normal = 2131427548;
    public static final int footer_hint_ready = 2131427549;
    public static final int forever = 2131427550;
    public static final int gaode = 2131427551;
    public static final int gaode_map = 2131427552;
    public static final int getDevicList_fail = 2131427553;
    public static final int get_data_fail = 2131427554;
    public static final int get_device_info_fail = 2131427555;
    public static final int get_location_fail = 2131427556;
    public static final int get_user_info_fail = 2131427557;
    public static final int google = 2131427558;
    public static final int google_map = 2131427559;
    public static final int got_it = 2131427560;
    public static final int h = 2131427561;
    public static final int has_been_sent = 2131427562;
    public static final int have_new_version = 2131427563;
    public static final int header_hint_loading = 2131427564;
    public static final int header_hint_normal = 2131427565;
    public static final int header_hint_ready = 2131427566;
    public static final int header_last_time = 2131427567;
    public static final int header_loaded = 2131427568;
    public static final int header_loading_more = 2131427569;
    public static final int high_temperature_alert = 2131427570;
    public static final int homepage = 2131427571;
    public static final int hours = 2131427572;
    public static final int house = 2131427573;
    public static final int input_phone_num = 2131427574;
    public static final int input_recharge_num = 2131427575;
    public static final int install_navi_first = 2131427576;
    public static final int instructions = 2131427577;
    public static final int invalid_date = 2131427578;
    public static final int is_new_version = 2131427579;
    public static final int just = 2131427580;
    public static final int last_update = 2131427581;
    public static final int later = 2131427582;
    public static final int latitude = 2131427583;
    public static final int load = 2131427584;
    public static final int location = 2131427585;
    public static final int location_permission_check = 2131427586;
    public static final int location_permission_disable = 2131427587;
    public static final int login_dataless = 2131427588;
    public static final int login_fail = 2131427589;
    public static final int login_loading = 2131427590;
    public static final int login_paramerter_error = 2131427591;
    public static final int login_success = 2131427592;
    public static final int long_audio = 2131427593;
    public static final int longitude = 2131427594;
    public static final int look_forward = 2131427595;
    public static final int loosen_load = 2131427596;
    public static final int low_temperature_alert = 2131427597;
    public static final int m = 2131427598;
    public static final int metre = 2131427599;
    public static final int mh = 2131427600;
    public static final int mileage = 2131427601;
    public static final int mileage_count = 2131427602;
    public static final int minute = 2131427603;
    public static final int money_1 = 2131427604;
    public static final int month_name_format = 2131427605;
    public static final int moreThan = 2131427606;
    public static final int msg = 2131427607;
    public static final int my_location = 2131427608;
    public static final int nearby = 2131427609;
    public static final int network_not_available = 2131427610;
    public static final int noLocationData = 2131427611;
    public static final int no_adaptation_google = 2131427612;
    public static final int no_code = 2131427613;
    public static final int no_data = 2131427614;
    public static final int no_log = 2131427615;
    public static final int no_null = 2131427616;
    public static final int no_panorama = 2131427617;
    public static final int no_phone_number = 2131427618;
    public static final int no_result = 2131427619;
    public static final int northeast = 2131427620;
    public static final int northwest = 2131427621;
    public static final int not_binding = 2131427622;
    public static final int offline_activation = 2131427623;
    public static final int offline_map = 2131427624;
    public static final int oiloff = 2131427625;
    public static final int oilon = 2131427626;
    public static final int oldPassword_Null = 2131427627;
    public static final int order_fail_setup = 2131427628;
    public static final int order_processing = 2131427629;
    public static final int other = 2131427630;
    public static final int out_remind = 2131427631;
    public static final int panorama = 2131427632;
    public static final int parameter_error = 2131427633;
    public static final int parking = 2131427634;
    public static final int parking_duration = 2131427635;
    public static final int password = 2131427636;
    public static final int password_cannot_be_null = 2131427637;
    public static final int password_null_error = 2131427638;
    public static final int password_simple_ps = 2131427639;
    public static final int phoneNumber_less_than_11_digits = 2131427640;
    public static final int phone_number_and_verification_code_format_incorrect = 2131427641;
    public static final int pleas_again_Password = 2131427642;
    public static final int pleas_input_newPassword = 2131427643;
    public static final int pleas_input_oldPassword = 2131427644;
    public static final int please_enter_mobile_phone_number = 2131427645;
    public static final int please_enter_the_verification_code = 2131427646;
    public static final int press_exit = 2131427647;
    public static final int privacy_agree = 2131427648;
    public static final int privacy_content = 2131427649;
    public static final int privacy_content2 = 2131427650;
    public static final int privacy_content_check = 2131427651;
    public static final int privacy_content_check_alert = 2131427652;
    public static final int privacy_disagree = 2131427653;
    public static final int privacy_title = 2131427654;
    public static final int produce = 2131427655;
    public static final int pwd_different = 2131427656;
    public static final int pwd_error_and_login = 2131427657;
    public static final int quit = 2131427658;
    public static final int radius = 2131427659;
    public static final int recharge = 2131427660;
    public static final int recharge_confirming = 2131427661;
    public static final int recharge_fail = 2131427662;
    public static final int recharge_money = 2131427663;
    public static final int recharge_success = 2131427664;
    public static final int recharge_type = 2131427665;
    public static final int refresh_amount = 2131427666;
    public static final int remember = 2131427667;
    public static final int remind_message = 2131427668;
    public static final int remove_alarm = 2131427669;
    public static final int removefence = 2131427670;
    public static final int reset_password_tips = 2131427671;
    public static final int response_time = 2131427672;
    public static final int s = 2131427673;
    public static final int searchTitle = 2131427674;
    public static final int search_btn = 2131427675;
    public static final int search_device = 2131427676;
    public static final int search_menu_title = 2131427677;
    public static final int select_date = 2131427678;
    public static final int select_right_time = 2131427679;
    public static final int select_time = 2131427680;
    public static final int select_top = 2131427681;
    public static final int send_result = 2131427682;
    public static final int send_time = 2131427683;
    public static final int send_verification_code = 2131427684;
    public static final int server = 2131427685;
    public static final int server_cannot_be_null = 2131427686;
    public static final int setfence = 2131427687;
    public static final int setting = 2131427688;
    public static final int share_fail = 2131427689;
    public static final int share_history_description = 2131427690;
    public static final int share_history_title = 2131427691;
    public static final int share_suc = 2131427692;
    public static final int share_tracking_description = 2131427693;
    public static final int share_tracking_title = 2131427694;
    public static final int single_devicInfo = 2131427695;
    public static final int southeast = 2131427696;
    public static final int southwest = 2131427697;
    public static final int speed = 2131427698;
    public static final int speed_limit_count = 2131427699;
    public static final int startTime = 2131427700;
    public static final int starting_point = 2131427701;
    public static final int status = 2131427702;
    public static final int status_bar_notification_info_overflow = 2131427703;
    public static final int stop_count = 2131427704;
    public static final int stop_duration = 2131427705;
    public static final int sure_del = 2131427706;
    public static final int sure_discard_edit = 2131427707;
    public static final int system_error = 2131427708;
    public static final int tamper_alert = 2131427709;
    public static final int time = 2131427710;
    public static final int timeToRefresh = 2131427711;
    public static final int today = 2131427712;
    public static final int today_kh = 2131427713;
    /**
     * The fields with the user and username prefixes are all distinct IDs: user_hint is
     * 2131427717, user_name 2131427718, username 2131427720 and username_cannot_be_null
     * 2131427722. user_or_pwd_error sits between them at 2131427719 only because of name order.
     */
    public static final int updated_success = 2131427714;
    public static final int upgrade_now = 2131427715;
    public static final int user_cancel = 2131427716;
    public static final int user_hint = 2131427717;
    public static final int user_name = 2131427718;
    public static final int user_or_pwd_error = 2131427719;
    public static final int username = 2131427720;
    public static final int usernameOrPassword_error = 2131427721;
    public static final int username_cannot_be_null = 2131427722;
    public static final int vip = 2131427723;
    public static final int vip_des = 2131427724;
    public static final int vip_pay = 2131427725;
    public static final int vip_rights_des = 2131427726;
    public static final int vip_rights_value = 2131427727;
    public static final int vip_set = 2131427728;
    public static final int vip_set2 = 2131427729;
    public static final int vip_set3 = 2131427730;
    public static final int vip_set_call = 2131427731;
    public static final int vip_set_call_desc = 2131427732;
    public static final int vip_set_call_desc2 = 2131427733;
    public static final int vip_set_poi = 2131427734;
    /**
     * vip_set_poi_0 is 2131427735 and vip_set_poi_1 is 2131427736. The suffix matches the
     * difference from vip_set_poi_0 in the values shown, but nothing in this class keeps that true
     * after other resource names are added.
     */
    public static final int vip_set_poi_0 = 2131427735;
    public static final int vip_set_poi_1 = 2131427736;
    public static final int vip_set_poi_desc = 2131427737;
    public static final int vip_set_poi_desc2 = 2131427738;
    public static final int vip_set_refresh = 2131427739;
    /**
     * The refresh fields are ordered by text, so the suffix _10 sorts before _15 and _5. Their
     * values are vip_set_refresh_10 at 2131427740, vip_set_refresh_15 at 2131427741 and
     * vip_set_refresh_5 at 2131427742. Walking these IDs in numeric order yields 10, 15, 5, not 5,
     * 10, 15.
     */
    public static final int vip_set_refresh_10 = 2131427740;
    public static final int vip_set_refresh_15 = 2131427741;
    public static final int vip_set_refresh_5 = 2131427742;
    public static final int vip_set_refresh_desc = 2131427743;
    /**
     * vip_type_1, vip_type_2 and vip_type_3 are 2131427744, 2131427745 and 2131427746, and
     * vip_type_3_desc follows at 2131427747. Adding to vip_type_1 reaches vip_type_3 with the
     * current numbers, but one step further lands on the description, not on a fourth type.
     */
    public static final int vip_type_1 = 2131427744;
    public static final int vip_type_2 = 2131427745;
    public static final int vip_type_3 = 2131427746;
    public static final int vip_type_3_desc = 2131427747;
    public static final int wait = 2131427748;
    public static final int waring_internet_error = 2131427749;
    public static final int waring_time5 = 2131427750;
    public static final int warn_count = 2131427751;
    /**
     * weixin_pay holds the highest value in this class, 2131427752. Any value above it is not one
     * of these string IDs.
     */
    public static final int weixin_pay = 2131427752;
}
