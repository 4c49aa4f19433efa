package com.zoho.quartz;

/**
 * Style resource ids. They are compile-time constants like every field here, so callers hold
 * copied values until rebuilt.
 */
public final class R$style {
    public static final int QuartzConsentDetailsBottomSheetDialogTheme = 2132083086;
    public static final int QuartzTextInputBottomSheetDialogTheme = 2132083090;
    public static final int QuartzTooltipAnimation = 2132083092;
}
