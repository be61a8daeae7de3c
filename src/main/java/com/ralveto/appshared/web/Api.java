/*
 * Wrappers for the login, register, push-registration and messaging endpoints. Each one builds a
 * request and posts it through Sync.post to a path under the server base URL. Most requests first
 * pass through createLoginRequest, which stamps in the stored email, password and an app-settings
 * summary. A non-empty error message in the reply becomes an exception, except in forgotPassword,
 * which returns the text instead.
 */
package com.ralveto.appshared.web;

import android.content.Context;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.util.DigestUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.web.ApiResponse;
import com.ralveto.web.DontKnowPasswordRequest;
import com.ralveto.web.GcmRequest;
import com.ralveto.web.ListMessageRequest;
import com.ralveto.web.ListMessageResponse;
import com.ralveto.web.LoginRequest;
import com.ralveto.web.LoginResponse;
import com.ralveto.web.Message;
import com.ralveto.web.MessageRequest;
import com.ralveto.web.RegisterRequest;

import java.util.List;

public class Api {

    private static LoginRequest createLoginRequest(final Context context) {
        return createLoginRequest(context, null);
    }

    /**
     * Fills credentials into the request passed in, or into a new LoginRequest when it is null.
     * Callers pass subclass instances such as GcmRequest and cast the result back, which only
     * works because the same object is returned.
     */
    private static LoginRequest createLoginRequest(final Context context, LoginRequest request) {
        if (request == null) {
            request = new LoginRequest();
        }
        request.setEmail(CommonPreferences.getUserEmail());
        request.setPassword(CommonPreferences.getWebPassword());
        request.setAskAutoStartOption(true);
        // Builds a one-line summary of app version and auto-start preferences, shaped as "Android
        // v<version>. Auto start:<option>. Business hours:<start> - <end> <activity>. After
        // hours:<activity>."
        request.setAppSettings("Android v" + AndroidUtils.getAppVersion(context) + ". Auto start:"
                + CommonPreferences.getAutoStartOption(context) + ". Business hours:"
                + CommonPreferences.getAutoStartStartTime(context) + " - "
                + CommonPreferences.getAutoStartEndTime(context) + " "
                + CommonPreferences.getBusinessHoursDefaultActivity(context) + ". After hours:"
                + CommonPreferences.getAfterHoursDefaultActivity(context) + ".");
        return request;
    }

    /**
     * Only a non-empty error message counts as failure; it becomes a plain Exception carrying that
     * text.
     */
    private static void throwErrorMessage(final ApiResponse resp) throws Exception {
        if (StringUtils.isNotEmpty(resp.getErrorMessage())) {
            throw new Exception(resp.getErrorMessage());
        }
    }

    public static LoginResponse login(final Context context) throws Exception {
        return Sync.post(context, "/api/login", createLoginRequest(context), LoginResponse.class);
    }


    public static LoginResponse loginWithoutPassword(final Context context) throws Exception {
        final LoginRequest req = createLoginRequest(context);
        // The server gets a SHA1 digest of the email plus a fixed suffix in place of the stored
        // password.
        req.setPassword(DigestUtils.hash(req.getEmail() + "AUTO_LOGIN", "SHA1"));
        return Sync.post(context, "/api/login", req, LoginResponse.class);
    }

    public static void register(final Context context, final RegisterRequest req) throws Exception {
        // Names are saved locally before the post, so they remain stored even when registration
        // throws.
        CommonPreferences.setUserFirstName(context, req.getFirstName());
        CommonPreferences.setUserLastName(context, req.getLastName());
        throwErrorMessage(Sync.post(context, "/api/register", req, ApiResponse.class));
    }

    public static void gcm(final Context context, final String regId) throws Exception {
        // The cast is valid because createLoginRequest returns the GcmRequest it was given.
        final GcmRequest req = (GcmRequest) createLoginRequest(context, new GcmRequest());
        req.setRegId(regId);
        throwErrorMessage(Sync.post(context, "/api/gcm", req, ApiResponse.class));
    }

    public static void sendMessage(final Context context, final Message msg) throws Exception {
        final MessageRequest req = (MessageRequest) createLoginRequest(context, new MessageRequest());
        req.setMessage(msg);
        throwErrorMessage(Sync.post(context, "/api/sendMessage", req, ApiResponse.class));
    }

    public static void messageReceived(final Context context, final Message msg) throws Exception {
        final MessageRequest req = (MessageRequest) createLoginRequest(context, new MessageRequest());
        req.setMessage(msg);
            throwErrorMessage(Sync.post(context, "/api/messageReceived", req, ApiResponse.class));
    }

    public static List<com.ralveto.web.Message> listMessages(final Context context, final int page) throws Exception {
        final ListMessageRequest req = (ListMessageRequest) createLoginRequest(context, new ListMessageRequest());
        req.setPage(page);
        // The error check runs before the list is read, so a failed page throws rather than
        // returning the response's messages.
        final ListMessageResponse resp = Sync.post(context, "/api/listMessages", req, ListMessageResponse.class);
        throwErrorMessage(resp);
        return resp.getMessages();
    }

    /**
     * Never throws: returns the server's error message, or the exception's toString when the post
     * itself fails.
     */
    public static String forgotPassword(final Context context, final DontKnowPasswordRequest req) {
        ApiResponse resp;
        try {
            resp = Sync.post(context, "/api/dontKnowPassword", req, ApiResponse.class);
        } catch (Exception ex) {
            return ex.toString();
        }
        return resp.getErrorMessage();
    }
}
