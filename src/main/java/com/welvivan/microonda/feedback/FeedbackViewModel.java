/*
 * Holds the feedback form's state for FeedbackActivity's screens. Views observe LiveData for the
 * type, sender rows, toggles, the chosen application, attachments and send status; typed text
 * lives in plain fields. init fills in the sign-in dependent values once, and the screens edit
 * state through the setters. sendFeedback hands the form to launchFeedbackSubmission, which reads
 * it back through buildReportText, isAnonymous, getAttachments and getAttachmentHelper and reports
 * through submitStatus. SelectFeedbackApplicationFragment writes the chosen application into
 * editAccessApplication. setValue calls must run on the main thread.
 */
package com.welvivan.microonda.feedback;

import android.app.Activity;
import android.net.Uri;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welvivan.microonda.zcmodelsession.ZCApplication;
import com.zoho.creator.framework.user.ZOHOUser;
import com.zoho.creator.framework.utils.ZOHOCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the feedback form, shared by the screens of one FeedbackActivity. Java, because the
 * form reads the type both as getType() and as the type property.
 */
public class FeedbackViewModel extends ViewModel {

    /**
     * The cap that addAttachments enforces.
     */
    static final int MAX_ATTACHMENTS = 5;

    /**
     * Starts as ISSUE_REPORT, so a new form sends an issue report until the type is changed.
     */
    private final MutableLiveData<FeedbackType> type = new MutableLiveData<>(FeedbackType.ISSUE_REPORT);
    /**
     * Empty until a criticality is picked; buildReportText then leaves that line out.
     */
    private final MutableLiveData<IssueCriticality> issueCriticality = new MutableLiveData<>();
    private final MutableLiveData<String> sendFrom = new MutableLiveData<>();
    private final MutableLiveData<Boolean> hideSendFromLayout = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showEmailField = new MutableLiveData<>();
    private final MutableLiveData<Boolean> senderSwitchSupported = new MutableLiveData<>();
    private final MutableLiveData<Boolean> includeErrorLog = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> hideErrorLogsField = new MutableLiveData<>();
    private final MutableLiveData<Boolean> hideEditAccessField = new MutableLiveData<>();
    private final MutableLiveData<Boolean> allowEditAccess = new MutableLiveData<>(false);
    private final MutableLiveData<ZCApplication> editAccessApplication = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Uri>> attachments = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> disableTitleField = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> submitStatus = new MutableLiveData<>(0);

    @NonNull
    private String title = "";
    @NonNull
    private String message = "";
    @NonNull
    private String email = "";
    private boolean anonymous = false;
    /**
     * Set once in init. It decides both which rows show and whether buildReportText adds the typed
     * email.
     */
    private boolean signInError = false;
    private boolean initialized = false;
    /**
     * Replaced on every init call and null before the first one.
     */
    private AttachmentHelper attachmentHelper;

    /**
     * Sets the form up for the host's intent and the signed-in user. Runs on every view creation;
     * only the first call sets the values, so what the user entered is kept.
     */
    public void init(@NonNull Activity activity, @NonNull AttachmentHelper attachmentHelper) {
        // Stored before the initialized check, so each new view creation still hands over its own
        // helper.
        this.attachmentHelper = attachmentHelper;
        if (initialized) {
            return;
        }
        initialized = true;
        ZOHOUser user = ZOHOCreator.INSTANCE.getCurrentUser();
        // True when the host reported a sign-in failure, even if a user object exists, or when
        // there is no current user at all.
        signInError = activity.getIntent().getBooleanExtra("IS_ERROR_OCCURRED_DURING_LOGIN", false) || user == null;
        if (signInError) {
            // Nobody is signed in: the reply goes to the typed email, and there are no apps to share.
            hideSendFromLayout.setValue(true);
            senderSwitchSupported.setValue(false);
            showEmailField.setValue(true);
            hideEditAccessField.setValue(true);
            // Not anonymous and with an empty sender, so buildReportText writes no From line and
            // the Email line identifies the sender instead.
            setSendFrom(false, "");
        } else {
            hideSendFromLayout.setValue(false);
            senderSwitchSupported.setValue(true);
            showEmailField.setValue(false);
            hideEditAccessField.setValue(false);
            setSendFrom(false, defaultSender(user));
        }
        // The error-log row starts visible for both kinds of user.
        hideErrorLogsField.setValue(false);
    }

    @NonNull
    private static String defaultSender(@NonNull ZOHOUser user) {
        // First email, else the mobile number, else "". A user with neither gets an empty sender
        // and no From line.
        List<String> emails = user.getEmailAddresses();
        if (emails != null && !emails.isEmpty()) {
            return emails.get(0);
        }
        String mobileNumber = user.getMobileNumber();
        return mobileNumber != null ? mobileNumber : "";
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    public void setTitle(@NonNull String title) {
        this.title = title;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    public void setMessage(@NonNull String message) {
        this.message = message;
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    public void setEmail(@NonNull String email) {
        this.email = email;
    }

    public boolean isSignInError() {
        return signInError;
    }

    public boolean isValidEmail() {
        // Trims before matching, so leading or trailing spaces don't fail the check; the stored
        // email keeps them until buildReportText trims it.
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** Sends the form: status 1 while sending, then 2 on success or 3 on failure. */
    public void sendFeedback(@NonNull Activity activity) {
        FeedbackSubmissionKt.launchFeedbackSubmission(this, activity);
    }

    public void setSendFrom(boolean isAnonymous, @NonNull String value) {
        // Anonymity is stored apart from the shown sender, so the sender text can stay visible
        // while buildReportText writes "From: anonymous".
        anonymous = isAnonymous;
        sendFrom.setValue(value);
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public LiveData<String> getSendFrom() {
        return sendFrom;
    }

    public LiveData<Boolean> getHideSendFromLayout() {
        return hideSendFromLayout;
    }

    public LiveData<Boolean> getShowEmailField() {
        return showEmailField;
    }

    public MutableLiveData<Boolean> getIncludeErrorLog() {
        return includeErrorLog;
    }

    public void toggleIncludeErrorLog() {
        // A null value counts as false, so the first toggle sets it to true.
        includeErrorLog.setValue(!Boolean.TRUE.equals(includeErrorLog.getValue()));
    }

    public LiveData<Boolean> getHideErrorLogsField() {
        return hideErrorLogsField;
    }

    public LiveData<Boolean> getHideEditAccessField() {
        return hideEditAccessField;
    }

    public LiveData<Boolean> getAllowEditAccess() {
        return allowEditAccess;
    }

    public void setEditAccessAllowed(boolean allowed) {
        allowEditAccess.setValue(allowed);
    }

    public boolean isEditAccessEnabled() {
        // A null value counts as not allowed.
        return Boolean.TRUE.equals(allowEditAccess.getValue());
    }

    public MutableLiveData<ZCApplication> getEditAccessApplication() {
        return editAccessApplication;
    }

    public LiveData<FeedbackType> getType() {
        return type;
    }

    public void updateFeedbackType(@NonNull FeedbackType feedbackType) {
        type.setValue(feedbackType);
    }

    public LiveData<IssueCriticality> getIssueCriticality() {
        return issueCriticality;
    }

    public void updateIssueCriticality(@NonNull IssueCriticality criticality) {
        issueCriticality.setValue(criticality);
    }

    public LiveData<Boolean> getSenderSwitchSupported() {
        return senderSwitchSupported;
    }

    public boolean isAttachmentsSupported() {
        return true;
    }

    /** The picked images, as the picker's URIs (copied to the cache only when sending). */
    public LiveData<ArrayList<Uri>> getAttachments() {
        return attachments;
    }

    public void addAttachments(@NonNull List<Uri> uris) {
        // Works on a copy and publishes a fresh list, so a list an observer already received is
        // never changed in place.
        ArrayList<Uri> updated = new ArrayList<>(currentAttachments());
        for (Uri uri : uris) {
            // Picks beyond the cap are dropped: with 3 held and 4 picked, the first 2 are added
            // and the rest are ignored.
            if (updated.size() >= MAX_ATTACHMENTS) {
                break;
            }
            updated.add(uri);
        }
        attachments.setValue(updated);
    }

    public void removeAttachmentAt(int position) {
        ArrayList<Uri> updated = new ArrayList<>(currentAttachments());
        // An out-of-range position changes nothing and publishes no new value.
        if (position < 0 || position >= updated.size()) {
            return;
        }
        updated.remove(position);
        attachments.setValue(updated);
    }

    @NonNull
    private List<Uri> currentAttachments() {
        ArrayList<Uri> current = attachments.getValue();
        // A null LiveData value is treated as no attachments.
        return current != null ? current : new ArrayList<>();
    }

    public LiveData<Boolean> getDisableTitleField() {
        return disableTitleField;
    }

    /** 0 idle, 1 submitting, 2 sent, 3 failed. */
    public MutableLiveData<Integer> getSubmitStatus() {
        return submitStatus;
    }

    @Nullable
    AttachmentHelper getAttachmentHelper() {
        return attachmentHelper;
    }

    /**
     * The text sent to the feedback service: the form's fields as "Name: value" lines, then the
     * message.
     */
    @NonNull
    String buildReportText() {
        StringBuilder text = new StringBuilder();
        // The title line is always written, even when the title is blank.
        text.append("Title: ").append(title.trim()).append('\n');
        FeedbackType feedbackType = type.getValue();
        IssueCriticality criticality = issueCriticality.getValue();
        // Only issue reports carry criticality, even if one was picked before switching to
        // feedback.
        if (feedbackType == FeedbackType.ISSUE_REPORT && criticality != null) {
            text.append("Criticality: ").append(criticality.name()).append('\n');
        }
        String sender = sendFrom.getValue();
        // Anonymity takes precedence over the sender value; an empty sender writes no From line.
        if (anonymous) {
            text.append("From: anonymous\n");
        } else if (sender != null && !sender.isEmpty()) {
            text.append("From: ").append(sender).append('\n');
        }
        // Only when sign-in failed, since only then is the email field shown.
        if (signInError) {
            text.append("Email: ").append(email.trim()).append('\n');
        }
        ZCApplication application = editAccessApplication.getValue();
        // All three must hold: the sender is not anonymous, edit access is on, and an application
        // is picked.
        if (!anonymous && isEditAccessEnabled() && application != null) {
            text.append("Edit access: ").append(application.getAppName()).append(" (").append(application.getAppLinkName()).append(")\n");
        }
        // A blank line separates the header lines from the trimmed message. Title " Crash ", issue
        // report, no criticality, sender S, not anonymous, message "Stops" gives "Title:
        // Crash\nFrom: S\n\nStops".
        text.append('\n').append(message.trim());
        return text.toString();
    }
}
