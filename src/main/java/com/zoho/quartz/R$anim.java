package com.zoho.quartz;

/**
 * Animation resource ids. Each value is a lookup key into the packaged resources, so change the
 * resource, not the number.
 */
public final class R$anim {
    public static final int qz_view_slide_in_from_bottom = 2130772043;
    public static final int qz_view_slide_in_from_top = 2130772044;
    public static final int qz_view_slide_out_to_bottom = 2130772045;
    public static final int qz_view_slide_out_to_top = 2130772046;
}
