package com.android.volley;

public final class R {
    public static final class attr {
        public static final int animate_changes=0x7f010000;
        public static final int default_image=0x7f010002;
        public static final int error_image=0x7f010004;
        public static final int in_animation=0x7f010006;
        public static final int out_animation=0x7f01000f;
    }
    public static final class color {
        /**  Colors used by the image cropper 
         */
        public static final int photo_crop_dim_color=0x7f0c0035;
        public static final int photo_crop_highlight_color=0x7f0c0036;
        public static final int solid_black=0x7f0c0045;
    }
    public static final class dimen {
        /**  Crop frame stroke width 
         */
        public static final int photo_crop_stroke_width=0x7f080058;
        public static final int photo_crop_width=0x7f080059;
        public static final int photo_preview_size=0x7f08005a;
    }
    public static final class string {
        public static final int auth_failed=0x7f070043;
        public static final int generic_error=0x7f070056;
        public static final int generic_server_down=0x7f070057;
        public static final int generic_server_timeout=0x7f070058;
        public static final int no_internet=0x7f07007d;
        public static final int no_network_connection=0x7f07007e;
        public static final int parsing_failed=0x7f070080;
    }
    public static final class styleable {
        /** Attributes that can be used with a AnimateImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #AnimateImageView_animate_changes com.selvitec.bomtv:animate_changes}</code></td><td></td></tr>
           <tr><td><code>{@link #AnimateImageView_in_animation com.selvitec.bomtv:in_animation}</code></td><td></td></tr>
           <tr><td><code>{@link #AnimateImageView_out_animation com.selvitec.bomtv:out_animation}</code></td><td></td></tr>
           </table>
           @see #AnimateImageView_animate_changes
           @see #AnimateImageView_in_animation
           @see #AnimateImageView_out_animation
         */
        public static final int[] AnimateImageView={
            0x7f010000, 0x7f010006, 0x7f01000f
        };
        public static final int[] NetworkImageView={
            0x7f010002, 0x7f010004
        };
        public static final int AnimateImageView_animate_changes = 0;
        public static final int AnimateImageView_in_animation = 1;
        public static final int AnimateImageView_out_animation = 2;
        public static final int NetworkImageView_default_image = 0;
        public static final int NetworkImageView_error_image = 1;
    }
}
