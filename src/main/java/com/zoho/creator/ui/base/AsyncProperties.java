package com.zoho.creator.ui.base;

/**
 * How a screen shows the states of one asynchronous call (see ZCBaseUtilKt.doDefaultScreenHandlingForResource):
 * which progress view and network-error view inside the screen to use, whether to show the progress
 * view at all, an alert dialog on error, and a crouton (short message) for the call's message.
 * Built with {@code asyncProperties { ... }}; the setters are called as functions.
 */
public class AsyncProperties {
    private int networkErrorId = 0;
    private int progressbarId = 0;
    private boolean showLoading = true;
    private boolean showAlertDialogForErrorOccurredCase = false;
    private boolean showCrouton = false;

    public int getNetworkErrorId() {
        return networkErrorId;
    }

    public void setNetworkErrorId(int networkErrorId) {
        this.networkErrorId = networkErrorId;
    }

    public int getProgressbarId() {
        return progressbarId;
    }

    public void setProgressbarId(int progressbarId) {
        this.progressbarId = progressbarId;
    }

    public boolean getShowLoading() {
        return showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public boolean getShowAlertDialogForErrorOccurredCase() {
        return showAlertDialogForErrorOccurredCase;
    }

    public void setShowAlertDialogForErrorOccurredCase(boolean show) {
        this.showAlertDialogForErrorOccurredCase = show;
    }

    public boolean getShowCrouton() {
        return showCrouton;
    }

    public void setShowCrouton(boolean showCrouton) {
        this.showCrouton = showCrouton;
    }
}
