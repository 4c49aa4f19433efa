package com.zoho.quartz;

/** Merged from the split R$<type>.java files; values unchanged. */
public final class R {
    private R() {}

    /**
     * Animation resource ids. Each value is a lookup key into the packaged resources, so change the
     * resource, not the number.
     */
    public static final class anim {
        public static final int qz_view_slide_in_from_bottom = 2130772043;
        public static final int qz_view_slide_in_from_top = 2130772044;
        public static final int qz_view_slide_out_to_bottom = 2130772045;
        public static final int qz_view_slide_out_to_top = 2130772046;
    }

    /**
     * Colour resource ids. The int is a resource key, not an ARGB colour: resolve it through Resources
     * or ContextCompat.getColor before drawing, or the id's bits are painted as a colour.
     */
    public static final class color {
        public static final int black_64 = 2131099835;
        public static final int editor_action_ripple_color = 2131100246;
        public static final int editor_action_tooltip_color = 2131100248;
        public static final int editor_action_tooltip_shadow_color = 2131100249;
        public static final int editor_action_window_text_color = 2131100250;
        public static final int editor_blur_mask_overlay_color = 2131100252;
        public static final int editor_color_cell_border_color = 2131100254;
        public static final int editor_footer_bar_shadow_color = 2131100258;
        public static final int editor_selected_content_highlight_color = 2131100263;
        public static final int editor_stop_button_color = 2131100264;
        public static final int editor_text_overly_input_color = 2131100265;
        public static final int editor_timeline_drag_handle_color = 2131100267;
        public static final int editor_timeline_drag_handle_line_color = 2131100268;
        public static final int editor_timeline_empty_audio_track_color = 2131100269;
        public static final int editor_timeline_media_item_color = 2131100271;
        public static final int editor_timeline_media_item_outline_color = 2131100272;
        public static final int editor_timeline_media_item_selection_color = 2131100273;
        public static final int editor_timeline_media_item_suffix_text_color = 2131100274;
        public static final int editor_timeline_media_item_text_color = 2131100275;
        public static final int editor_timeline_media_recorded_audio_color = 2131100276;
        public static final int editor_timeline_overlay_layer_background_color = 2131100277;
        public static final int editor_timeline_position_indicator_color = 2131100278;
        public static final int editor_trim_overlay_color = 2131100279;
        public static final int editor_widget_selection_color = 2131100281;
        /**
         * Values rise with field order and are distinct within this class. Two fields sharing a value
         * would resolve to the same colour.
         */
        public static final int qz_default_ripple_color = 2131101168;
        public static final int qz_default_tooltip_color = 2131101170;
        public static final int qz_default_tooltip_text_color = 2131101171;
        public static final int qz_primary_color = 2131101190;
        public static final int qz_screen_recorder_notification_color = 2131101193;
    }

    /**
     * Dimension resource ids. The int only names the size. The length comes from resources at lookup,
     * scaled for screen density, so never use the id itself as a pixel count.
     */
    public static final class dimen {
        public static final int editor_audio_record_layout_height = 2131165427;
        public static final int editor_oval_widget_margin = 2131165428;
        public static final int editor_text_widget_padding = 2131165429;
        public static final int editor_timeline_drag_handle_height = 2131165430;
        public static final int editor_timeline_drag_handle_radius = 2131165431;
        public static final int editor_timeline_drag_handle_width = 2131165432;
        public static final int editor_timeline_drag_line_height = 2131165433;
        public static final int editor_timeline_drag_line_width = 2131165434;
        public static final int editor_timeline_media_item_label_margin = 2131165435;
        public static final int editor_timeline_media_item_margin = 2131165436;
        public static final int editor_timeline_media_item_selection_corner_radius = 2131165437;
        public static final int editor_timeline_media_item_stroke_width = 2131165438;
        public static final int editor_timeline_media_item_suffix_text_size = 2131165439;
        public static final int editor_timeline_media_item_text_size = 2131165440;
        public static final int editor_timeline_selection_stroke_width = 2131165441;
        public static final int editor_timeline_track_container_vertical_padding = 2131165442;
        public static final int editor_timeline_track_corner_radius = 2131165443;
        public static final int editor_timeline_track_default_height = 2131165444;
        public static final int editor_timeline_video_drag_handle_width = 2131165445;
        public static final int editor_timeline_video_thumbnail_width = 2131165446;
        public static final int editor_timeline_video_track_height = 2131165447;
        public static final int editor_widget_point_selection_handle_touch_area_size = 2131165448;
        public static final int editor_widget_selection_handle_size = 2131165449;
        public static final int editor_widget_selection_handle_touch_area_size = 2131165450;
        public static final int editor_widget_selection_line_size = 2131165451;
        /**
         * These fields are static final int constants, so Java copies their values into every class
         * that reads them. A changed value takes effect in those classes only after they are rebuilt.
         */
        public static final int qz_submit_action_loader_width = 2131166231;
    }

    /**
     * Drawable resource ids for icons and shapes. A value absent from the packaged resources makes
     * lookup throw Resources.NotFoundException instead of returning null.
     */
    public static final class drawable {
        public static final int qz_block_rectangle = 2131231625;
        public static final int qz_blur = 2131231627;
        public static final int qz_border_style = 2131231628;
        public static final int qz_circle = 2131231632;
        public static final int qz_done = 2131231638;
        public static final int qz_format_ink_highlighter = 2131231647;
        public static final int qz_format_size = 2131231648;
        public static final int qz_line_weight = 2131231652;
        public static final int qz_mic = 2131231655;
        public static final int qz_pause = 2131231657;
        public static final int qz_play_arrow = 2131231658;
        public static final int qz_rectangle = 2131231664;
        public static final int qz_screen_record_icon = 2131231668;
        public static final int qz_shape_arrow = 2131231671;
        public static final int qz_sound_off = 2131231675;
        public static final int qz_sound_on = 2131231676;
        public static final int qz_stop = 2131231677;
        public static final int qz_text_format = 2131231679;
        public static final int qz_video = 2131231684;
    }

    /**
     * View ids matched against ids set in layouts. findViewById returns null when no view in the
     * searched hierarchy carries the id, so the layout holding that view must be inflated first.
     */
    public static final class id {
        /**
         * Values here are compile-time constants and can serve as switch case labels. Each label must
         * stay distinct, and the values shown are.
         */
        public static final int attach_file_button = 2131427687;
        public static final int attach_file_error = 2131427688;
        public static final int audio_button = 2131427697;
        public static final int audio_record_button = 2131427698;
        public static final int audio_record_container_view_stub = 2131427700;
        public static final int back_button = 2131427723;
        public static final int bottom_bar_container = 2131427762;
        public static final int cancel_button = 2131427866;
        public static final int color_view = 2131427967;
        public static final int consent_checkbox = 2131428022;
        public static final int consent_layout_container = 2131428023;
        public static final int consent_message_textview = 2131428024;
        public static final int current_time_text_view = 2131428133;
        public static final int cut_button = 2131428177;
        public static final int delete_button = 2131428260;
        public static final int description_edittext = 2131428276;
        public static final int done_button = 2131428346;
        public static final int done_tick_container = 2131428351;
        public static final int done_tick_image_view = 2131428352;
        public static final int down_arrow = 2131428359;
        public static final int duration_textview = 2131428424;
        public static final int edit_button = 2131428462;
        public static final int edit_recording_button = 2131428464;
        public static final int editor_actionbar_container = 2131428467;
        public static final int editor_toolbar_container = 2131428470;
        public static final int email_address_edit_text = 2131428485;
        public static final int end_record_button = 2131428519;
        public static final int end_record_layout = 2131428520;
        public static final int error_text_for_email = 2131428543;
        public static final int error_text_view = 2131428544;
        public static final int existing_ticket_id = 2131428555;
        public static final int existing_ticket_id_checkbox = 2131428556;
        public static final int existing_ticket_id_checkbox_container = 2131428557;
        public static final int existing_ticket_id_edittext = 2131428558;
        public static final int file_name = 2131428701;
        public static final int file_recycle_view = 2131428706;
        public static final int file_size = 2131428708;
        public static final int foreground_container = 2131428788;
        public static final int fragment_container = 2131428807;
        public static final int full_screen_button = 2131428823;
        public static final int gl_surface_view = 2131428850;
        public static final int help_documentation_tip_textview = 2131428921;
        public static final int icon_view = 2131428958;
        public static final int label_view = 2131429105;
        public static final int limitation_info_textview = 2131429191;
        public static final int lineBar = 2131429214;
        public static final int loading_progress_bar = 2131429330;
        public static final int mandatory_text_for_subject = 2131429384;
        public static final int mandatory_text_for_ticket_id = 2131429385;
        public static final int mask_button = 2131429421;
        public static final int message_textview = 2131429482;
        public static final int new_recording_button = 2131429566;
        public static final int overlay_editor_view = 2131429735;
        public static final int play_pause_button = 2131429854;
        public static final int player_container = 2131429857;
        public static final int player_secondary_actions_container = 2131429858;
        public static final int player_surface_container = 2131429859;
        public static final int player_surface_view = 2131429860;
        public static final int progress_bar = 2131429939;
        public static final int progress_textview = 2131429945;
        public static final int record_audio_consent_options_group = 2131429974;
        public static final int record_audio_consent_yes = 2131429975;
        public static final int record_button = 2131429976;
        public static final int recording_thumbnail_container = 2131429986;
        public static final int recycler_view = 2131430008;
        public static final int redo_button = 2131430014;
        public static final int retry_button = 2131430077;
        public static final int screen_record_preview = 2131430134;
        public static final int seek_to_end_button = 2131430252;
        public static final int seek_to_start_button = 2131430253;
        public static final int seekbar = 2131430254;
        public static final int shapes_button = 2131430342;
        public static final int start_record_layout = 2131430477;
        public static final int start_recording_button_container = 2131430478;
        public static final int stop_button = 2131430489;
        public static final int subject_edittext = 2131430513;
        public static final int subject_textview = 2131430514;
        public static final int submit_button = 2131430518;
        public static final int text_button = 2131430659;
        public static final int text_input_edittext = 2131430662;
        public static final int time_info_textview = 2131430708;
        public static final int timeline_media_item_actions_container = 2131430710;
        public static final int timeline_view = 2131430711;
        public static final int title_bar_container = 2131430724;
        public static final int title_textview = 2131430734;
        public static final int tool_tip = 2131430753;
        public static final int top_bar_container = 2131430774;
        public static final int total_time_text_view = 2131430776;
        public static final int undo_button = 2131430817;
        public static final int value_textview = 2131430836;
        public static final int video_edit_tip_layout = 2131430846;
        public static final int volume_control_button = 2131430873;
    }

    /**
     * Layout resource ids for inflation or setContentView. Inflating an id the packaged resources lack
     * throws instead of yielding an empty view.
     */
    public static final class layout {
        public static final int qz_activity_layout = 2131624615;
        public static final int qz_attached_file = 2131624616;
        public static final int qz_audio_consent_layout = 2131624617;
        public static final int qz_color_item_view = 2131624619;
        public static final int qz_color_property_item_layout = 2131624620;
        public static final int qz_consent_details_bottom_sheet_layout = 2131624621;
        public static final int qz_editor_text_input_layout = 2131624623;
        public static final int qz_editor_toolbar_secondary_layout = 2131624625;
        public static final int qz_form_submit_loader_layout = 2131624626;
        public static final int qz_home_fragment_layout = 2131624627;
        public static final int qz_property_item_layout = 2131624628;
        public static final int qz_property_slider_layout = 2131624629;
        public static final int qz_screen_recorder_floating_controls_layout = 2131624630;
        public static final int qz_submit_fragment = 2131624632;
        public static final int qz_video_editor_layout = 2131624633;
        public static final int qz_video_player_layout = 2131624634;
    }

    /**
     * String resource ids. Resolve each through getString before display, because concatenating the
     * raw field shows its digits, not the text.
     */
    public static final class string {
        /**
         * Resolved text can differ by locale, so comparing displayed text against a literal breaks
         * once translations exist.
         */
        public static final int qz_audio_recording_at_another_audio_error = 2132018444;
        public static final int qz_audio_recording_at_video_end_error = 2132018445;
        public static final int qz_audio_recording_starts_before_another_audio_error = 2132018446;
        public static final int qz_consent_message = 2132018454;
        public static final int qz_editor_element_position_error = 2132018455;
        public static final int qz_error_an_error_occurred = 2132018457;
        public static final int qz_error_network_error = 2132018458;
        public static final int qz_error_video_corruption = 2132018459;
        public static final int qz_font_style_bold = 2132018461;
        public static final int qz_font_style_bold_italic = 2132018462;
        public static final int qz_font_style_italic = 2132018463;
        public static final int qz_font_style_regular = 2132018464;
        public static final int qz_form_submit_success_message = 2132018465;
        public static final int qz_form_submit_success_title = 2132018466;
        public static final int qz_label_arrow = 2132018468;
        public static final int qz_label_background = 2132018473;
        public static final int qz_label_block = 2132018474;
        public static final int qz_label_blur = 2132018475;
        public static final int qz_label_border_style = 2132018476;
        public static final int qz_label_border_width = 2132018477;
        public static final int qz_label_cancel = 2132018478;
        public static final int qz_label_color = 2132018479;
        public static final int qz_label_continue = 2132018480;
        public static final int qz_label_done = 2132018483;
        public static final int qz_label_exit = 2132018487;
        public static final int qz_label_not_now = 2132018493;
        public static final int qz_label_ok = 2132018494;
        public static final int qz_label_opacity = 2132018495;
        public static final int qz_label_oval = 2132018496;
        public static final int qz_label_pause = 2132018497;
        public static final int qz_label_play = 2132018498;
        public static final int qz_label_proceed = 2132018499;
        public static final int qz_label_record_audio = 2132018501;
        public static final int qz_label_rectangle = 2132018502;
        public static final int qz_label_start = 2132018510;
        public static final int qz_label_stop_recording = 2132018512;
        public static final int qz_label_submitting = 2132018516;
        public static final int qz_label_text_size = 2132018518;
        public static final int qz_label_text_style = 2132018519;
        public static final int qz_label_view_details = 2132018523;
        public static final int qz_label_volume_off = 2132018524;
        public static final int qz_label_volume_on = 2132018525;
        public static final int qz_label_width = 2132018526;
        public static final int qz_no_audio_track_message = 2132018529;
        public static final int qz_no_properties_message = 2132018530;
        public static final int qz_notification_recoding_title = 2132018531;
        public static final int qz_permission_appear_on_top = 2132018532;
        public static final int qz_record_issue = 2132018540;
        public static final int qz_record_tip4 = 2132018544;
        public static final int qz_stroke_type_dashed = 2132018546;
        public static final int qz_stroke_type_solid = 2132018547;
        public static final int qz_submit_issue = 2132018548;
        public static final int qz_text_size_suffix = 2132018549;
        public static final int qz_warn_attached_file_format_limitation = 2132018551;
        public static final int qz_warn_email_format_error = 2132018552;
        public static final int qz_warn_empty_email_error = 2132018553;
        public static final int qz_warn_file_count_limit = 2132018557;
        public static final int qz_warn_file_size_limitation = 2132018558;
        public static final int qz_warn_form_back_navigation = 2132018559;
        public static final int qz_warn_recording_deletion = 2132018560;
        public static final int qz_warn_video_editor_back_navigation = 2132018561;
    }

    /**
     * Style resource ids. They are compile-time constants like every field here, so callers hold
     * copied values until rebuilt.
     */
    public static final class style {
        public static final int QuartzConsentDetailsBottomSheetDialogTheme = 2132083086;
        public static final int QuartzTextInputBottomSheetDialogTheme = 2132083090;
        public static final int QuartzTooltipAnimation = 2132083092;
    }
}
