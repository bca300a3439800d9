/*
 * Maps each drawable resource name to the 32-bit integer ID that Android resource lookups take, as
 * a flat table of int constants with no methods or state. Every value shares the high bytes
 * 0x7f07, so only the low 16 bits differ from one entry to the next. Entries are listed in sorted
 * name order, and those low bits rise by one per line from 0x0000 to 0x0109 with no gaps. Because
 * each field is a compile-time constant, code that uses it gets the number copied in when it is
 * compiled rather than reading it here at run time.
 */
package com.dorsalio.app;

/**
 * Declared final and holding only static fields, so it cannot be subclassed and serves purely as a
 * namespace for the constants. Since the constants are inlined into every class that names them,
 * editing a value here without recompiling those classes leaves them holding the old number, which
 * would then point at a different drawable or at none.
 */
public final class R$drawable {
  /**
   * An ID splits into three parts under the standard Android layout: the top byte 0x7f marks the
   * application's own package, the next byte 0x07 is the resource type shared by this whole table,
   * and the low 16 bits are the entry index. Here that index is 0x0000, so this name sorts first
   * among the drawables.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070000;
  public static final int abc_action_bar_item_background_material = 0x7f070001;
  public static final int abc_btn_borderless_material = 0x7f070002;
  public static final int abc_btn_check_material = 0x7f070003;
  public static final int abc_btn_check_material_anim = 0x7f070004;
  /**
   * Frame names end in zero-padded numbers such as 000 and 015, so plain string order matches
   * numeric order and the two IDs stay adjacent, 0x05 then 0x06.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f070005;
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f070006;
  public static final int abc_btn_colored_material = 0x7f070007;
  public static final int abc_btn_default_mtrl_shape = 0x7f070008;
  public static final int abc_btn_radio_material = 0x7f070009;
  public static final int abc_btn_radio_material_anim = 0x7f07000a;
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f07000b;
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f07000c;
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f07000d;
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f07000e;
  public static final int abc_cab_background_internal_bg = 0x7f07000f;
  public static final int abc_cab_background_top_material = 0x7f070010;
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f070011;
  public static final int abc_control_background_material = 0x7f070012;
  public static final int abc_dialog_material_background = 0x7f070013;
  public static final int abc_edit_text_material = 0x7f070014;
  public static final int abc_ic_ab_back_material = 0x7f070015;
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f070016;
  public static final int abc_ic_clear_material = 0x7f070017;
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070018;
  public static final int abc_ic_go_search_api_material = 0x7f070019;
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f07001a;
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f07001b;
  public static final int abc_ic_menu_overflow_material = 0x7f07001c;
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f07001d;
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f07001e;
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f07001f;
  public static final int abc_ic_search_api_material = 0x7f070020;
  public static final int abc_ic_voice_search_api_material = 0x7f070021;
  public static final int abc_item_background_holo_dark = 0x7f070022;
  public static final int abc_item_background_holo_light = 0x7f070023;
  public static final int abc_list_divider_material = 0x7f070024;
  public static final int abc_list_divider_mtrl_alpha = 0x7f070025;
  public static final int abc_list_focused_holo = 0x7f070026;
  public static final int abc_list_longpressed_holo = 0x7f070027;
  public static final int abc_list_pressed_holo_dark = 0x7f070028;
  public static final int abc_list_pressed_holo_light = 0x7f070029;
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f07002a;
  public static final int abc_list_selector_background_transition_holo_light = 0x7f07002b;
  public static final int abc_list_selector_disabled_holo_dark = 0x7f07002c;
  public static final int abc_list_selector_disabled_holo_light = 0x7f07002d;
  public static final int abc_list_selector_holo_dark = 0x7f07002e;
  public static final int abc_list_selector_holo_light = 0x7f07002f;
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070030;
  public static final int abc_popup_background_mtrl_mult = 0x7f070031;
  public static final int abc_ratingbar_indicator_material = 0x7f070032;
  public static final int abc_ratingbar_material = 0x7f070033;
  public static final int abc_ratingbar_small_material = 0x7f070034;
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f070035;
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f070036;
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070037;
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070038;
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070039;
  public static final int abc_seekbar_thumb_material = 0x7f07003a;
  public static final int abc_seekbar_tick_mark_material = 0x7f07003b;
  public static final int abc_seekbar_track_material = 0x7f07003c;
  public static final int abc_spinner_mtrl_am_alpha = 0x7f07003d;
  public static final int abc_spinner_textfield_background_material = 0x7f07003e;
  public static final int abc_star_black_48dp = 0x7f07003f;
  public static final int abc_star_half_black_48dp = 0x7f070040;
  public static final int abc_switch_thumb_material = 0x7f070041;
  public static final int abc_switch_track_mtrl_alpha = 0x7f070042;
  public static final int abc_tab_indicator_material = 0x7f070043;
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f070044;
  public static final int abc_text_cursor_material = 0x7f070045;
  public static final int abc_text_select_handle_left_mtrl = 0x7f070046;
  public static final int abc_text_select_handle_middle_mtrl = 0x7f070047;
  public static final int abc_text_select_handle_right_mtrl = 0x7f070048;
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070049;
  public static final int abc_textfield_default_mtrl_alpha = 0x7f07004a;
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f07004b;
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f07004c;
  public static final int abc_textfield_search_material = 0x7f07004d;
  /**
   * Worked example of the index: 0x7f07004e minus the shared base 0x7f070000 leaves 0x4e, which is
   * 78, so this is the 79th entry counting from zero at the top.
   */
  public static final int abc_vector_test = 0x7f07004e;
  /**
   * Sorting compares character by character, so every abc_ name ends before this one because b
   * comes before p in the second position, and the index carries on from 0x4e to 0x4f without
   * skipping.
   */
  public static final int app_update_progress = 0x7f07004f;
  public static final int arrow_right = 0x7f070050;
  public static final int arrows_right = 0x7f070051;
  public static final int bg_game_classify_view = 0x7f070052;
  public static final int bg_setting_check_selector = 0x7f070053;
  public static final int bg_shape_choice_pic = 0x7f070054;
  public static final int bg_shape_circle_white = 0x7f070055;
  public static final int bg_shape_clickunable_gray = 0x7f070056;
  public static final int bg_shape_dash_line = 0x7f070057;
  /**
   * The three grabamount entries sort by the first differing character after their shared prefix:
   * 0 comes before m, which comes before n, giving indexes 0x58, 0x59 and 0x5a.
   */
  public static final int bg_shape_grabamount_0 = 0x7f070058;
  public static final int bg_shape_grabamount_morethan0 = 0x7f070059;
  public static final int bg_shape_grabamount_now_0 = 0x7f07005a;
  public static final int bg_shape_gray_solid_white_rectangle = 0x7f07005b;
  public static final int bg_shape_hb_gray = 0x7f07005c;
  public static final int bg_shape_net_load_progress = 0x7f07005d;
  public static final int bg_shape_permission = 0x7f07005e;
  public static final int bg_shape_pic_icon = 0x7f07005f;
  public static final int bg_shape_pictask = 0x7f070060;
  public static final int bg_shape_platform_task_icon = 0x7f070061;
  public static final int bg_shape_prepage = 0x7f070062;
  public static final int bg_shape_pro_circle = 0x7f070063;
  public static final int bg_shape_requage_btn = 0x7f070064;
  public static final int bg_shape_sign_overdue = 0x7f070065;
  public static final int bg_shape_signtask = 0x7f070066;
  public static final int bg_shape_supportsign = 0x7f070067;
  public static final int bg_shape_task_num = 0x7f070068;
  public static final int bg_shape_task_num_gray = 0x7f070069;
  public static final int bg_shape_taskstep_rectangle = 0x7f07006a;
  public static final int bg_shape_usage_item = 0x7f07006b;
  public static final int bg_shape_usage_toset = 0x7f07006c;
  public static final int bg_shape_web_reload = 0x7f07006d;
  public static final int bg_view_native_toast = 0x7f07006e;
  /**
   * Within the checkbox group, checked_mtrl precedes checked_to_unchecked because m sorts before
   * t, so a drawable and its transition animation are not guaranteed to sit next to each other.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f07006f;
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f070070;
  public static final int btn_checkbox_unchecked_mtrl = 0x7f070071;
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f070072;
  public static final int btn_purple_selector = 0x7f070073;
  public static final int btn_radio_off_mtrl = 0x7f070074;
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070075;
  public static final int btn_radio_on_mtrl = 0x7f070076;
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f070077;
  public static final int circle_loading = 0x7f070078;
  /**
   * The six coin entries hold consecutive IDs from 0x7f070079 to 0x7f07007e only because their
   * single-digit suffixes sort in numeric order and no other name falls between them; code that
   * steps through them by adding an offset to coin_1 depends on both of those staying true.
   */
  public static final int coin_1 = 0x7f070079;
  public static final int coin_2 = 0x7f07007a;
  public static final int coin_3 = 0x7f07007b;
  public static final int coin_4 = 0x7f07007c;
  public static final int coin_5 = 0x7f07007d;
  public static final int coin_6 = 0x7f07007e;
  public static final int detail_blk = 0x7f07007f;
  public static final int dialog_check1 = 0x7f070080;
  public static final int dialog_check2 = 0x7f070081;
  public static final int dialog_update_close = 0x7f070082;
  public static final int dialog_update_top = 0x7f070083;
  public static final int fc_bg_shape_slolid_white_corner_8 = 0x7f070084;
  public static final int fc_view_toast_bg = 0x7f070085;
  public static final int grab_task = 0x7f070086;
  public static final int grab_tomorrow = 0x7f070087;
  public static final int grab_wait = 0x7f070088;
  public static final int ic_launcher = 0x7f070089;
  public static final int icon_click = 0x7f07008a;
  public static final int icon_close = 0x7f07008b;
  public static final int icon_cover = 0x7f07008c;
  public static final int icon_example = 0x7f07008d;
  public static final int icon_imei = 0x7f07008e;
  public static final int icon_no_verify = 0x7f07008f;
  public static final int icon_notice = 0x7f070090;
  public static final int icon_open = 0x7f070091;
  public static final int icon_prompt = 0x7f070092;
  public static final int icon_protocol = 0x7f070093;
  public static final int icon_refresh = 0x7f070094;
  public static final int icon_sdcard = 0x7f070095;
  public static final int list_loadingmore_progress = 0x7f070096;
  public static final int lkxs_circle_loading = 0x7f070097;
  public static final int lkxs_close = 0x7f070098;
  public static final int lkxs_crop_back = 0x7f070099;
  public static final int lkxs_crop_off = 0x7f07009a;
  public static final int lkxs_crop_on = 0x7f07009b;
  public static final int lkxs_crop_yes = 0x7f07009c;
  public static final int lkxs_dialog_bg = 0x7f07009d;
  public static final int lkxs_dialog_bottom_bg = 0x7f07009e;
  public static final int lkxs_dialog_left_selector = 0x7f07009f;
  public static final int lkxs_dialog_one_selector = 0x7f0700a0;
  public static final int lkxs_dialog_right_selector = 0x7f0700a1;
  public static final int lkxs_empty = 0x7f0700a2;
  public static final int lkxs_light_big = 0x7f0700a3;
  public static final int lkxs_light_small = 0x7f0700a4;
  public static final int lkxs_net_error = 0x7f0700a5;
  public static final int lkxs_notification = 0x7f0700a6;
  public static final int lkxs_pause = 0x7f0700a7;
  public static final int lkxs_picker_back = 0x7f0700a8;
  public static final int lkxs_picker_back_white = 0x7f0700a9;
  public static final int lkxs_picker_camera = 0x7f0700aa;
  public static final int lkxs_picker_down = 0x7f0700ab;
  public static final int lkxs_picker_seleted_more = 0x7f0700ac;
  public static final int lkxs_picker_seleted_single = 0x7f0700ad;
  public static final int lkxs_picker_unselected = 0x7f0700ae;
  public static final int lkxs_picker_up = 0x7f0700af;
  public static final int lkxs_play = 0x7f0700b0;
  public static final int lkxs_play_next = 0x7f0700b1;
  public static final int lkxs_play_pre = 0x7f0700b2;
  public static final int lkxs_protocol = 0x7f0700b3;
  public static final int lkxs_rotate = 0x7f0700b4;
  public static final int lkxs_seekbar = 0x7f0700b5;
  public static final int lkxs_shape_ccc_20 = 0x7f0700b6;
  public static final int lkxs_shape_confirm = 0x7f0700b7;
  public static final int lkxs_shape_loading = 0x7f0700b8;
  public static final int lkxs_shape_scrollbar = 0x7f0700b9;
  public static final int lkxs_shape_seekbar = 0x7f0700ba;
  public static final int lkxs_shape_vertical_pro = 0x7f0700bb;
  public static final int lkxs_shape_web_pro = 0x7f0700bc;
  public static final int lkxs_volume_down = 0x7f0700bd;
  public static final int lkxs_volume_up = 0x7f0700be;
  public static final int lkxs_water = 0x7f0700bf;
  public static final int lkxs_welcome_pic = 0x7f0700c0;
  public static final int loading_def = 0x7f0700c1;
  public static final int nodata_tip = 0x7f0700c2;
  /**
   * A name that is a prefix of another sorts first, so notification_bg takes 0xc4 ahead of
   * notification_bg_low at 0xc5, and notification_bg_normal lands at 0xc8 after all three low
   * variants.
   */
  public static final int notification_action_background = 0x7f0700c3;
  public static final int notification_bg = 0x7f0700c4;
  public static final int notification_bg_low = 0x7f0700c5;
  public static final int notification_bg_low_normal = 0x7f0700c6;
  public static final int notification_bg_low_pressed = 0x7f0700c7;
  public static final int notification_bg_normal = 0x7f0700c8;
  public static final int notification_bg_normal_pressed = 0x7f0700c9;
  public static final int notification_icon_background = 0x7f0700ca;
  public static final int notification_template_icon_bg = 0x7f0700cb;
  public static final int notification_template_icon_low_bg = 0x7f0700cc;
  public static final int notification_tile_bg = 0x7f0700cd;
  public static final int notify_panel_notification_icon_bg = 0x7f0700ce;
  public static final int nowlan = 0x7f0700cf;
  public static final int oppo_pic = 0x7f0700d0;
  public static final int oppo_switch = 0x7f0700d1;
  public static final int pic_web_load_error = 0x7f0700d2;
  public static final int picfilter_no_pic = 0x7f0700d3;
  public static final int picviewer_def = 0x7f0700d4;
  public static final int pop_bg = 0x7f0700d5;
  public static final int pop_icon_imei = 0x7f0700d6;
  public static final int pop_icon_memory = 0x7f0700d7;
  public static final int pop_pic = 0x7f0700d8;
  public static final int process_download = 0x7f0700d9;
  public static final int pub_btn_close = 0x7f0700da;
  public static final int red_arrow = 0x7f0700db;
  public static final int scrollbar_vertical_thumb = 0x7f0700dc;
  public static final int selector_bg_white_gray = 0x7f0700dd;
  public static final int selector_rt_btn = 0x7f0700de;
  public static final int selector_shape_picexample_bg = 0x7f0700df;
  public static final int selector_shape_red = 0x7f0700e0;
  public static final int selector_shape_red_permission = 0x7f0700e1;
  public static final int selector_shape_red_permission_force = 0x7f0700e2;
  public static final int selector_viewtitle_btn_bg = 0x7f0700e3;
  /**
   * The off and on states get 0xe4 and 0xe5 because f sorts before n, so off sits one below on; a
   * toggle that picks between them should still name each constant rather than add one.
   */
  public static final int setting_check_off = 0x7f0700e4;
  public static final int setting_check_on = 0x7f0700e5;
  public static final int status_icon = 0x7f0700e6;
  public static final int taojin_icon_def_app = 0x7f0700e7;
  /**
   * String order puts taojin_progress_10, _11 and _12 between _1 and _2, so the suffix number does
   * not match ID order: _1 is 0xe8, _10 is 0xe9 and _2 only comes at 0xec. Code that wants frame n
   * in numeric order has to look up each constant by name rather than add n minus one to this ID.
   */
  public static final int taojin_progress_1 = 0x7f0700e8;
  public static final int taojin_progress_10 = 0x7f0700e9;
  public static final int taojin_progress_11 = 0x7f0700ea;
  public static final int taojin_progress_12 = 0x7f0700eb;
  public static final int taojin_progress_2 = 0x7f0700ec;
  public static final int taojin_progress_3 = 0x7f0700ed;
  public static final int taojin_progress_4 = 0x7f0700ee;
  public static final int taojin_progress_5 = 0x7f0700ef;
  public static final int taojin_progress_6 = 0x7f0700f0;
  public static final int taojin_progress_7 = 0x7f0700f1;
  public static final int taojin_progress_8 = 0x7f0700f2;
  public static final int taojin_progress_9 = 0x7f0700f3;
  public static final int tips = 0x7f0700f4;
  /**
   * The dark and light tooltip frames sit next to each other at 0xf5 and 0xf6 only because d sorts
   * before l; nothing in the table groups entries by theme or purpose beyond their names.
   */
  public static final int tooltip_frame_dark = 0x7f0700f5;
  public static final int tooltip_frame_light = 0x7f0700f6;
  public static final int view_back_arrow = 0x7f0700f7;
  public static final int view_dialog_bg = 0x7f0700f8;
  public static final int view_dialog_bottom_bg = 0x7f0700f9;
  public static final int view_dialog_btn_left_selector = 0x7f0700fa;
  public static final int view_dialog_btn_one_selector = 0x7f0700fb;
  public static final int view_dialog_btn_right_selector = 0x7f0700fc;
  public static final int view_dialog_protcol_gr = 0x7f0700fd;
  public static final int view_dialog_protocol_agree = 0x7f0700fe;
  public static final int view_dialog_update_bg = 0x7f0700ff;
  public static final int web_nowlan = 0x7f070100;
  public static final int welcome_bg = 0x7f070101;
  public static final int welcome_loading = 0x7f070102;
  /**
   * The bare welcome_loading name at 0x102 sorts ahead of its numbered frames because it is their
   * prefix. Unlike the taojin frames, these four have single-digit suffixes, so their IDs 0x103 to
   * 0x106 run in the same order as the numbers in their names; a frame numbered 10 or above would
   * break that match.
   */
  public static final int welcome_loading_1 = 0x7f070103;
  public static final int welcome_loading_2 = 0x7f070104;
  public static final int welcome_loading_3 = 0x7f070105;
  public static final int welcome_loading_4 = 0x7f070106;
  public static final int xiaomi_pic = 0x7f070107;
  public static final int xiaomi_switch = 0x7f070108;
  /**
   * Last entry, index 0x0109 or 265, which with the first at 0x0000 gives 266 drawables. Because
   * entries are numbered in sorted order without gaps, inserting a name anywhere above would shift
   * the index of every name after it, so callers should use the constant and not a stored or
   * hard-coded value.
   */
  public static final int zhankai = 0x7f070109;
}
