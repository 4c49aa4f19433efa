package com.zoho.quartz.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zoho.quartz.core.model.QuartzClient;
import com.zoho.quartz.core.model.UserInfo;

/**
 * The host's client data given to Quartz.initialize. Every instance reads the same data. Java,
 * because callers use both getQuartzClient() and the quartzClient property form.
 */
public class ClientDataRepository {

    private static volatile QuartzClient quartzClient;
    private static volatile UserInfo userInfo;

    public static void setClientData(@NonNull QuartzClient client, @Nullable UserInfo user) {
        quartzClient = client;
        userInfo = user;
    }

    @NonNull
    public QuartzClient getQuartzClient() {
        QuartzClient client = quartzClient;
        if (client == null) {
            throw new IllegalStateException("Quartz.initialize has not been called");
        }
        return client;
    }

    @Nullable
    public UserInfo getUserInfo() {
        return userInfo;
    }
}
