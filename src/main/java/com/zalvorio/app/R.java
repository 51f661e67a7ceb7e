package com.zalvorio.app;

public final class R {
  private R() {}

  public static final class color {
    public static int mt_background = 2130771968;
    public static int mt_cyan = 2130771969;
    public static int mt_muted = 2130771970;
    public static int mt_surface = 2130771971;
    public static int mt_surface_alt = 2130771972;
    public static int mt_text = 2130771973;
    public static int mt_warm = 2130771974;

    private color() {}
  }

  public static final class drawable {
    public static int zalvorio_background = 2130837504;
    public static int zalvorio_logo = 2130837505;
    public static int zalvorio_mockup_reference = 2130837506;

    private drawable() {}
  }

  public static final class string {
    public static int about = 2130903040;
    public static int about_body = 2130903041;
    public static int analysis_balanced = 2130903042;
    public static int analysis_empty = 2130903043;
    public static int analysis_focus = 2130903044;
    public static int analysis_gratitude = 2130903045;
    public static int analysis_high_overload = 2130903046;
    public static int analysis_low_rest = 2130903047;
    public static int app_name = 2130903048;
    public static int back_button = 2130903049;
    public static int energy = 2130903050;
    public static int entry_delete_button = 2130903051;
    public static int entry_delete_cancel_button = 2130903052;
    public static int entry_delete_confirm_body = 2130903053;
    public static int entry_delete_confirm_title = 2130903054;
    public static int entry_deleted = 2130903055;
    public static int entry_edit_button = 2130903056;
    public static int entry_hint = 2130903057;
    public static int entry_not_found = 2130903058;
    public static int entry_saved = 2130903059;
    public static int entry_updated = 2130903060;
    public static int focus = 2130903061;
    public static int free_limit = 2130903062;
    public static int heatmap_day_detail = 2130903063;
    public static int heatmap_empty_day = 2130903064;
    public static int heatmap_legend = 2130903065;
    public static int history = 2130903066;
    public static int insight_low_energy_low_focus = 2130903067;
    public static int insight_low_mood_streak = 2130903068;
    public static int insight_low_rest_low_energy = 2130903069;
    public static int insight_previous_rest_next_day = 2130903070;
    public static int insight_weekday_low_focus = 2130903071;
    public static int insights_screen_title = 2130903072;
    public static int local_reflection = 2130903073;
    public static int local_security_body = 2130903074;
    public static int local_security_title = 2130903075;
    public static int local_suggestion_applied = 2130903076;
    public static int local_suggestion_empty = 2130903077;
    public static int mood = 2130903078;
    public static int nav_pro_settings_button = 2130903079;
    public static int nav_view_insights_button = 2130903080;
    public static int no_entries = 2130903081;
    public static int pattern_lagged_correlation = 2130903082;
    public static int pattern_local = 2130903083;
    public static int pattern_same_day_correlation = 2130903084;
    public static int pattern_strength_clear = 2130903085;
    public static int pattern_strength_soft = 2130903086;
    public static int pattern_strength_strong = 2130903087;
    public static int patterns_empty_no_entries = 2130903088;
    public static int patterns_empty_one_entry = 2130903089;
    public static int patterns_few_entries = 2130903090;
    public static int patterns_need_more_entries = 2130903091;
    public static int patterns_no_clear_patterns = 2130903092;
    public static int privacy = 2130903093;
    public static int privacy_consent_accept_button = 2130903094;
    public static int privacy_consent_body = 2130903095;
    public static int privacy_consent_read_policy_button = 2130903096;
    public static int privacy_consent_title = 2130903097;
    public static int privacy_local_body = 2130903098;
    public static int privacy_local_title = 2130903099;
    public static int pro_all_features_unlocked = 2130903100;
    public static int pro_body = 2130903101;
    public static int pro_huawei_products_not_configured = 2130903102;
    public static int pro_huawei_purchase_unavailable = 2130903103;
    public static int pro_huawei_restore_not_found = 2130903104;
    public static int pro_huawei_store_not_available = 2130903105;
    public static int pro_locked_cta = 2130903106;
    public static int pro_locked_history_body = 2130903107;
    public static int pro_locked_history_entry_one = 2130903108;
    public static int pro_locked_history_entry_other = 2130903109;
    public static int pro_locked_title = 2130903110;
    public static int pro_monthly_button = 2130903111;
    public static int pro_monthly_price_button = 2130903112;
    public static int pro_play_purchase_unavailable = 2130903113;
    public static int pro_products_not_configured = 2130903114;
    public static int pro_products_ready = 2130903115;
    public static int pro_products_ready_with_prices = 2130903116;
    public static int pro_purchase_cancelled = 2130903117;
    public static int pro_purchase_completed = 2130903118;
    public static int pro_purchase_error = 2130903119;
    public static int pro_purchase_pending = 2130903120;
    public static int pro_purchase_started = 2130903121;
    public static int pro_qa_debug_active = 2130903122;
    public static int pro_qa_debug_note = 2130903123;
    public static int pro_qa_debug_unlock_button = 2130903124;
    public static int pro_restore_button = 2130903125;
    public static int pro_restore_completed = 2130903126;
    public static int pro_restore_error = 2130903127;
    public static int pro_restore_not_found = 2130903128;
    public static int pro_status_active = 2130903129;
    public static int pro_status_checking = 2130903130;
    public static int pro_status_error = 2130903131;
    public static int pro_status_free = 2130903132;
    public static int pro_store_checking = 2130903133;
    public static int pro_store_not_available = 2130903134;
    public static int pro_title = 2130903135;
    public static int pro_uptodown_free_only = 2130903136;
    public static int pro_yearly_button = 2130903137;
    public static int pro_yearly_price_button = 2130903138;
    public static int rest = 2130903139;
    public static int save_entry = 2130903140;
    public static int settings = 2130903141;
    public static int settings_body = 2130903142;
    public static int settings_screen_title = 2130903143;
    public static int simple_mode = 2130903144;
    public static int simple_mode_body = 2130903145;
    public static int simple_mode_metrics_question = 2130903146;
    public static int simple_mode_save_button = 2130903147;
    public static int simple_mode_summary_intro = 2130903148;
    public static int simple_mode_toggle_label = 2130903149;
    public static int simple_mode_update_entry_button = 2130903150;
    public static int storage_error = 2130903151;
    public static int store_channel = 2130903152;
    public static int supernova_active = 2130903153;
    public static int supernova_body = 2130903154;
    public static int supernova_checking = 2130903155;
    public static int supernova_email_empty = 2130903156;
    public static int supernova_email_hint = 2130903157;
    public static int supernova_email_invalid = 2130903158;
    public static int supernova_error = 2130903159;
    public static int supernova_inactive = 2130903160;
    public static int supernova_not_linked = 2130903161;
    public static int supernova_offline = 2130903162;
    public static int supernova_pro_unlocked = 2130903163;
    public static int supernova_recheck_button = 2130903164;
    public static int supernova_title = 2130903165;
    public static int supernova_unlink_button = 2130903166;
    public static int supernova_unlinked = 2130903167;
    public static int supernova_verify_button = 2130903168;
    public static int tagline = 2130903169;
    public static int today_entry = 2130903170;
    public static int update_entry_button = 2130903171;
    public static int uptodown_license_activate_button = 2130903172;
    public static int uptodown_license_checking = 2130903173;
    public static int uptodown_license_empty = 2130903174;
    public static int uptodown_license_error = 2130903175;
    public static int uptodown_license_expired = 2130903176;
    public static int uptodown_license_explanation = 2130903177;
    public static int uptodown_license_hint = 2130903178;
    public static int uptodown_license_invalid = 2130903179;
    public static int uptodown_license_ready = 2130903180;
    public static int uptodown_license_valid = 2130903181;
    public static int uptodown_qa_short_code_active = 2130903182;
    public static int uptodown_qa_short_code_button = 2130903183;
    public static int uptodown_qa_short_code_checking = 2130903184;
    public static int uptodown_qa_short_code_empty = 2130903185;
    public static int uptodown_qa_short_code_hint = 2130903186;
    public static int uptodown_qa_short_code_invalid = 2130903187;
    public static int uptodown_qa_short_code_note = 2130903188;
    public static int uptodown_qa_short_code_title = 2130903189;
    public static int weekly_patterns = 2130903190;
    public static int your_patterns = 2130903191;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2130968576;

    private style() {}
  }
}
