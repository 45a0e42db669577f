package com.htc.photo.widgets;

public final class R {

    public static final class anim {
        public static final int fade_in = 2130968576;
        public static final int fade_in_2 = 2130968577;
        public static final int fade_in_2_reverse = 2130968578;
        public static final int fade_in_reverse = 2130968579;
        public static final int fade_out = 2130968580;
        public static final int fade_out_reverse = 2130968581;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int transparent = 2131099648;
    }

    public static final class dimen {
        public static final int album_inner_height = 2131230725;
        public static final int album_inner_width = 2131230724;
        public static final int album_lining_height = 2131230729;
        public static final int album_lining_width = 2131230728;
        public static final int album_outer_height = 2131230727;
        public static final int album_outer_width = 2131230726;
        public static final int frame_inner_height = 2131230721;
        public static final int frame_inner_width = 2131230720;
        public static final int frame_outer_height = 2131230723;
        public static final int frame_outer_width = 2131230722;
    }

    public static final class drawable {
        public static final int blank = 2130837504;
        public static final int icon = 2130837505;
        public static final int icon_frame = 2130837506;
        public static final int photo_base = 2130837507;
        public static final int photo_fail = 2130837508;
        public static final int photo_frame = 2130837509;
        public static final int photo_frame_rot = 2130837510;
        public static final int preview_photo_album = 2130837511;
        public static final int preview_photo_frame = 2130837512;
    }

    public static final class id {
        public static final int message_text = 2131361799;
        public static final int message_view = 2131361798;
        public static final int photo = 2131361803;
        public static final int photo_bottom = 2131361795;
        public static final int photo_bottom_frame = 2131361794;
        public static final int photo_lining_frame = 2131361793;
        public static final int photo_top = 2131361797;
        public static final int photo_top_frame = 2131361796;
        public static final int photolayout = 2131361802;
        public static final int progress_dialog = 2131361801;
        public static final int progress_frame = 2131361800;
        public static final int touch_area = 2131361792;
    }

    public static final class integer {
        public static final int bg_offset_x = 2131165184;
        public static final int bg_offset_x_full = 2131165188;
        public static final int bg_offset_y = 2131165185;
        public static final int bg_offset_y_full = 2131165189;
        public static final int resize_h = 2131165187;
        public static final int resize_h_full = 2131165191;
        public static final int resize_w = 2131165186;
        public static final int resize_w_full = 2131165190;
    }

    public static final class layout {
        public static final int photo_multi_4x4 = 2130903040;
        public static final int photo_widget_2x2 = 2130903041;
    }

    public static final class string {
        public static final int album = 2131296262;
        public static final int album_description = 2131296272;
        public static final int album_missing_msg = 2131296268;
        public static final int ap_version_id = 2131296259;
        public static final int app_name = 2131296274;
        public static final int frame_description = 2131296273;
        public static final int home_widget_plugins = 2131296256;
        public static final int htc_corp = 2131296260;
        public static final int htc_private_app = 2131296258;
        public static final int launch_camera_msg = 2131296271;
        public static final int launch_camera_title = 2131296270;
        public static final int no_setting_album_msg = 2131296263;
        public static final int no_setting_photo_msg = 2131296264;
        public static final int option_title = 2131296275;
        public static final int photo_missing_msg = 2131296269;
        public static final int rosie_widget_release_date = 2131296257;
        public static final int sdcard_ejected = 2131296267;
        public static final int sdcard_removed = 2131296266;
        public static final int sdcard_shared = 2131296265;
        public static final int single = 2131296261;
    }

    public static final class xml {
        public static final int home_widgets = 2131034112;
    }
}
