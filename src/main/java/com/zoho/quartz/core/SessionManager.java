package com.zoho.quartz.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zoho.quartz.core.model.QuartzSession;
import com.zoho.quartz.recorder.QuartzRecorder;

import java.net.URL;

/**
 * Keeps the current reporter session, its server host and the screen recorder. Java, because
 * callers use both the getter calls and the property forms.
 */
public interface SessionManager {

    @NonNull
    URL getHostUrl();

    @NonNull
    QuartzRecorder getCurrentQuartzRecorder();

    void onQuartzSessionStarted(@NonNull QuartzSession session, @NonNull String recordingPath);

    void onQuartzSessionEnd();

    void ensureSessionCleared();

    @Nullable
    QuartzSession getCurrentSession();

    void onRecordedVideoUploaded();

    boolean isRecordedVideoUploaded();

    /** Restores a stored session and opens its form; false when there is nothing to restore. */
    boolean restorePendingSessionIfAny(@NonNull Context context);
}
