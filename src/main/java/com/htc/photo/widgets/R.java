package com.htc.photo.widgets;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_in_2=0x7f040001;
        public static final int fade_in_2_reverse=0x7f040002;
        public static final int fade_in_reverse=0x7f040003;
        public static final int fade_out=0x7f040004;
        public static final int fade_out_reverse=0x7f040005;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f060000;
    }
    public static final class dimen {
        public static final int album_inner_height=0x7f080005;
        public static final int album_inner_width=0x7f080004;
        public static final int album_lining_height=0x7f080009;
        public static final int album_lining_width=0x7f080008;
        public static final int album_outer_height=0x7f080007;
        public static final int album_outer_width=0x7f080006;
        public static final int frame_inner_height=0x7f080001;
        public static final int frame_inner_width=0x7f080000;
        public static final int frame_outer_height=0x7f080003;
        public static final int frame_outer_width=0x7f080002;
    }
    public static final class drawable {
        public static final int blank=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int icon_frame=0x7f020002;
        public static final int photo_base=0x7f020003;
        public static final int photo_fail=0x7f020004;
        public static final int photo_frame=0x7f020005;
        public static final int photo_frame_rot=0x7f020006;
        public static final int preview_photo_album=0x7f020007;
        public static final int preview_photo_frame=0x7f020008;
    }
    public static final class id {
        public static final int message_text=0x7f0a0007;
        public static final int message_view=0x7f0a0006;
        public static final int photo=0x7f0a000b;
        public static final int photo_bottom=0x7f0a0003;
        public static final int photo_bottom_frame=0x7f0a0002;
        public static final int photo_lining_frame=0x7f0a0001;
        public static final int photo_top=0x7f0a0005;
        public static final int photo_top_frame=0x7f0a0004;
        public static final int photolayout=0x7f0a000a;
        public static final int progress_dialog=0x7f0a0009;
        public static final int progress_frame=0x7f0a0008;
        public static final int touch_area=0x7f0a0000;
    }
    public static final class integer {
        public static final int bg_offset_x=0x7f070000;
        public static final int bg_offset_x_full=0x7f070004;
        public static final int bg_offset_y=0x7f070001;
        public static final int bg_offset_y_full=0x7f070005;
        public static final int resize_h=0x7f070003;
        public static final int resize_h_full=0x7f070007;
        public static final int resize_w=0x7f070002;
        public static final int resize_w_full=0x7f070006;
    }
    public static final class layout {
        public static final int photo_multi_4x4=0x7f030000;
        public static final int photo_widget_2x2=0x7f030001;
    }
    public static final class string {
        public static final int album=0x7f090004;
        public static final int album_missing_msg=0x7f09000a;
        public static final int ap_version_id=0x7f09000e;
        public static final int app_name=0x7f090000;
        public static final int home_widget_plugins=0x7f090001;
        public static final int htc_corp=0x7f09000c;
        public static final int htc_private_app=0x7f09000d;
        public static final int launch_camera_msg=0x7f090010;
        public static final int launch_camera_title=0x7f09000f;
        public static final int no_setting_album_msg=0x7f090005;
        public static final int no_setting_photo_msg=0x7f090006;
        public static final int option_title=0x7f090002;
        public static final int photo_missing_msg=0x7f09000b;
        public static final int sdcard_ejected=0x7f090009;
        public static final int sdcard_removed=0x7f090008;
        public static final int sdcard_shared=0x7f090007;
        public static final int single=0x7f090003;
    }
    public static final class xml {
        public static final int home_widgets=0x7f050000;
    }
}
