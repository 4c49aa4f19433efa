package com.zoho.quartz.editor.ui;

import android.graphics.Rect;

import com.zoho.quartz.editor.model.Overlay;
import com.zoho.quartz.editor.ui.overlay.OverlayWidget;
import com.zoho.quartz.editor.ui.overlay.TextOverlayWidget;

/**
 * What the editor toolbar asks of the editor screen. Java, because the scale factor is read as a
 * property and implemented as a getter.
 */
public interface EditorToolbarHelper {
    void onVideoCutToolSelected();

    void onOverlayToolSelected(Overlay overlay);

    void onAudioRecordToolSelected();

    Rect getOverlayContainerBounds(boolean withoutScaleFactor);

    float getCurrentOverlayScaleFactor();

    void onNavigatedBackToMainToolbar();

    void onTextOverlayLabelChanged(OverlayWidget overlayWidget);

    void deleteOverlayWidget(TextOverlayWidget overlayWidget);
}
