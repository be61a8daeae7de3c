/*
 * Drives data sync between the local ActiveRecord store and the server over one shared
 * RestTemplate. The request and response subclasses must be registered first. save, delete, sync
 * and push then build a URL from the stored credentials and sync time, fill a request through
 * newRequest and post it. SYNC/PUSH runs and SAVE payloads are split into NUM_OF_BATCHES batches.
 * A SYNC_REQUIRED or PUSH_REQUIRED reply chains into sync or push, and failed or unsent requests
 * go to SyncRetry.persist. post, get and put serve the other web endpoints with the same template.
 */
package com.ralveto.appshared.web;

import android.content.Context;
import android.util.Log;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.web.AbstractSyncRequest.SyncCommand;
import com.ralveto.appshared.web.AbstractSyncResponse.SyncStatus;
import com.ralveto.web.MappingJacksonHttpMessageConverter;
import com.ralveto.web.PaymentPlan;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsAndroidClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.http.client.OkHttpClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

public class Sync {
    /**
     * Built once at class load. TIMEOUT is a compile-time constant, so newRestTemplate can use it
     * here even though it is declared later.
     */
    private static final RestTemplate restTemplate = newRestTemplate();
    /**
     * 300000 ms is five minutes, used for read and write timeouts; connect timeouts get 60000 ms
     * where the factory allows it.
     */
    private static final int TIMEOUT = 300000;
    /**
     * Batch count for SYNC/PUSH runs and for getSubset splits of a SAVE. Index NUM_OF_BATCHES-1,
     * i.e. 3, is the batch that triggers deferred deletes.
     */
    public static final int NUM_OF_BATCHES = 4;
    private static final String DEV_BASE_URL = "https://tracker.example/web";
    private static final String PROD_BASE_URL = "https://tracker.example/web";
    private static final String NOVARTIS_BASE_URL = "https://client-b.tracker.example/web";
    private static final String MHMRTC_BASE_URL = "https://client-a.tracker.example/web";
    /**
     * One stack shared by every sync on every thread; submitSubset passes it to afterSync and
     * drains it after the final batch.
     */
    private static Stack<? extends ActiveRecordBase<?>> deferredDelete = new Stack<ActiveRecordBase<?>>();

    /**
     * Must be registered before any sync. newRequest creates it with newInstance, so it needs an
     * accessible no-argument constructor.
     */
    public static Class<? extends AbstractSyncRequest> syncRequestClass;
    public static Class<? extends AbstractSyncResponse> syncResponseClass;

    /**
     * Base URL precedence: a stored override, then the debug URL in debug builds, then
     * per-customer hosts chosen by the user's email, then production. A non-null path is appended
     * unchanged.
     */
    private static String getServerUrl(final Context context, final String path) {
        String baseURL;
        final String userEmail = CommonPreferences.getUserEmail();

        if (CommonPreferences.getServerUrl() != null) {
            baseURL = CommonPreferences.getServerUrl();
        } else if (AndroidUtils.isDebug(context)) {
            baseURL = DEV_BASE_URL;
        } else if (CommonPreferences.isMhmrtcUser(userEmail)) {
            baseURL = MHMRTC_BASE_URL;
        } else if (CommonPreferences.isNovartisUser(userEmail)) {
            baseURL = NOVARTIS_BASE_URL;
        } else {
            baseURL = PROD_BASE_URL;
        }
        if (path != null) {
            baseURL += path;
        }
        return baseURL;
    }

    private static RestTemplate newRestTemplate() {
        // Installs a new process-wide default CookieHandler each time this runs, which clients
        // built on URL connections consult.
        CookieHandler.setDefault(new CookieManager());
        final RestTemplate template = new RestTemplate();
        ClientHttpRequestFactory cf = template.getRequestFactory();
        // Timeouts are set per concrete factory type because each exposes its own setters; an
        // unlisted factory keeps its defaults.
        if (cf instanceof HttpComponentsClientHttpRequestFactory) {
            ((HttpComponentsClientHttpRequestFactory) cf).setReadTimeout(TIMEOUT);
        } else if (cf instanceof OkHttp3ClientHttpRequestFactory) {
            final OkHttp3ClientHttpRequestFactory f = (OkHttp3ClientHttpRequestFactory) cf;
            f.setConnectTimeout(60_000);
            f.setReadTimeout(TIMEOUT);
            f.setWriteTimeout(TIMEOUT);
        } else if (cf instanceof OkHttpClientHttpRequestFactory) {
            final OkHttpClientHttpRequestFactory f = (OkHttpClientHttpRequestFactory) cf;
            f.setConnectTimeout(60_000);
            f.setReadTimeout(TIMEOUT);
            f.setWriteTimeout(TIMEOUT);
        } else if (cf instanceof SimpleClientHttpRequestFactory) {
            ((SimpleClientHttpRequestFactory) cf).setReadTimeout(TIMEOUT);
        } else if (cf instanceof HttpComponentsAndroidClientHttpRequestFactory) {
            ((HttpComponentsAndroidClientHttpRequestFactory) cf).setReadTimeout(TIMEOUT);
        }

        // A UTF-8 string converter placed first, ahead of the default converters
        template.getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));

        // The Jackson converter is appended last, so the UTF-8 string converter and the defaults
        // get the first chance at each type.
        template.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
        return template;
    }

    public static void registerSyncRequestClass(final Class<? extends AbstractSyncRequest> syncRequestClass) {
        Sync.syncRequestClass = syncRequestClass;
    }

    public static void registerSyncResponseClass(final Class<? extends AbstractSyncResponse> syncResponseClass) {
        Sync.syncResponseClass = syncResponseClass;
    }

    /**
     * Checks the given credentials without storing them or checking canSync, using a GET of the
     * sync URL that answers with a status such as DONE or LOGIN_FAILED.
     */
    public static SyncStatus checkLogin(final Context context, final String email, final String password)
            throws Exception {
        return query(context, getUri(context, email, password, CommonPreferences.getSyncTime(context), null));
    }

    public static SyncStatus checkLogin(final Context context) throws Exception {
        return query(context, getUri(context, CommonPreferences.getUserEmail(), CommonPreferences.getWebPassword(),
                CommonPreferences.getSyncTime(context), null));
    }

    /**
     * Returns null when the thread is interrupted, and NOT_LOGGED_IN when no URL could be built
     * because the context, email or password is null.
     */
    private static SyncStatus query(final Context context, final URI uri) throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        if (uri == null) {
            return SyncStatus.NOT_LOGGED_IN;
        }
        // Only the status of the deserialized reply is used.
        final AbstractSyncResponse resp = restTemplate.getForObject(uri, syncResponseClass);
        return resp.status;
    }

    /**
     * Uses the sync URL with the vehicle id as a final segment. Returns null when canSync is
     * false, credentials are missing or the device is offline.
     */
    public static Integer linkedVehicleMaxOdometer(final Context context, final Long vehicleServerId) throws Exception {
        LogUtils.log(context, "linkedVehicleMaxOdometer vehicleServerId=" + vehicleServerId);
        final URI uri = getUri(context, null, vehicleServerId);
        if (uri != null && AndroidUtils.isInternetOn(context)) {
            final Integer odometer = restTemplate.getForObject(uri, syncResponseClass).vehicleMaxOdometer;
            LogUtils.log(context, "linkedVehicleMaxOdometer vehicleMaxOdometer=" + odometer);
            return odometer;
        }
        return null;
    }

    public static SyncStatus save(final ActiveRecordBase<?> incident) throws Exception {
        final Context context = incident.getContext();
        if (incident == null || getUri(context, SyncCommand.SAVE) == null) {
            return SyncStatus.NOT_LOGGED_IN;
        }
        SyncStatus status = submitSingle(context, incident, SyncCommand.SAVE);
        // Route records return the SAVE status directly and never trigger a follow-up push or
        // sync.
        if ("Route".equals(incident.getClass().getSimpleName())) {
            return status;
        }
        // PUSH_REQUIRED leads to push and SYNC_REQUIRED leads to sync, which may push again. The
        // follow-up's status replaces the SAVE status.
        if (status == SyncStatus.PUSH_REQUIRED) {
            status = push(context);
        } else if (status == SyncStatus.SYNC_REQUIRED) {
            status = sync(context);
        }
        return status;
    }

    public static SyncStatus save(final List<ActiveRecordBase<?>> list) throws Exception {
        // Context comes from the last record in the list, and an empty list throws
        // IndexOutOfBoundsException here.
        final ActiveRecordBase<?> incident = list.get(list.size() - 1);
        final Context context = incident.getContext();
        if (incident == null || getUri(context, SyncCommand.SAVE) == null) {
            return SyncStatus.NOT_LOGGED_IN;
        }
        SyncStatus status = submit(context, list, SyncCommand.SAVE);
        if (status == SyncStatus.PUSH_REQUIRED) {
            status = push(context);
        } else if (status == SyncStatus.SYNC_REQUIRED) {
            status = sync(context);
        }
        return status;
    }

    /**
     * Runs only when sync is allowed, the device is online and SyncRetry.recreate gives a non-null
     * result; otherwise it returns null.
     */
    public static SyncStatus submitRetry(final Context context) throws Exception {
        if (CommonPreferences.canSync() && AndroidUtils.isInternetOn(context)
                && SyncRetry.recreate(context, SyncRetry.class) != null) {
            if (getUri(context, SyncCommand.SAVE) == null) {
                return SyncStatus.NOT_LOGGED_IN;
            }
            // An empty list still reaches submit, where the request passes through
            // SyncRetry.recreate before it is posted.
            SyncStatus status = submit(context, new LinkedList<ActiveRecordBase<?>>(), SyncCommand.SAVE);
            if (status == SyncStatus.PUSH_REQUIRED) {
                status = push(context);
            } else if (status == SyncStatus.SYNC_REQUIRED) {
                status = sync(context);
            }
            return status;
        }
        return null;
    }

    public static SyncStatus delete(final ActiveRecordBase<?> incident) throws Exception {
        final Context context = incident.getContext();
        if (incident == null || getUri(context, SyncCommand.DELETE) == null) {
            return SyncStatus.NOT_LOGGED_IN;
        }
        // Same flow as save for a single record, with DELETE and the same Route shortcut.
        SyncStatus status = submitSingle(context, incident, SyncCommand.DELETE);
        if ("Route".equals(incident.getClass().getSimpleName())) {
            return status;
        }
        if (status == SyncStatus.PUSH_REQUIRED) {
            status = push(context);
        } else if (status == SyncStatus.SYNC_REQUIRED) {
            status = sync(context);
        }
        return status;
    }

    public static SyncStatus sync(final Context context) throws Exception {
        // A full sync ending in PUSH_REQUIRED is followed by exactly one push, and push's status
        // is returned as is.
        SyncStatus status = submit(context, null, SyncCommand.SYNC);
        if (status == SyncStatus.PUSH_REQUIRED) {
            status = push(context);
        }
        return status;
    }

    public static SyncStatus push(final Context context) throws Exception {
        return submit(context, null, SyncCommand.PUSH);
    }

    public static SyncStatus delete(final Context context) throws Exception {
        // DELETE without records: prepareBatch(-1) in submit decides whether a request is posted
        // at all.
        return submit(context, null, SyncCommand.DELETE);
    }

    private static URI getUri(final Context context, final SyncCommand saveOrDelete) {
        return getUri(context, saveOrDelete, null);
    }

    /**
     * Returns null when canSync is false. SYNC/PUSH put the current time in the URL, while SAVE,
     * DELETE and null use the stored sync time.
     */
    private static URI getUri(final Context context, final SyncCommand saveOrDelete, final Long vehicleServerId) {
        if (!CommonPreferences.canSync()) {
            return null;
        }
        Date prevSyncTime;
        if (AbstractSyncRequest.isSync(saveOrDelete)) {
            prevSyncTime = new Date();
        } else {
            prevSyncTime = CommonPreferences.getSyncTime(context);
        }
        return getUri(context, CommonPreferences.getUserEmail(), CommonPreferences.getWebPassword(), prevSyncTime,
                vehicleServerId);
    }

    private static URI getUri(final Context context, final String email, final String password,
                              final Date prevSyncTime, final Long vehicleServerId) {
        URI uri = null;
        if (context != null && email != null && password != null) {
            // Path layout is /sync/<email>/<password>/<prevSyncTime ms>/<client info>, plus
            // /<vehicleServerId> when an id is given. Email and password are encoded as path
            // segments.
            uri = URI.create(new StringBuilder(getServerUrl(context, null)).append("/sync/").append(encodeSegment(email)).append('/')
                    .append(encodeSegment(password)).append('/').append(prevSyncTime.getTime()).append('/')
                    .append(AndroidUtils.getClientInfo(context))
                    .append(vehicleServerId == null ? "" : "/" + vehicleServerId).toString());
        }
        return uri;
    }

    private static String encodeSegment(final String value) {
        try {
            // URLEncoder uses form encoding, where a space becomes "+", so "+" is turned into %20.
            // A literal "+" is already %2B, so "a b+c" becomes "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is always supported by the Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    private static SyncStatus submitSingle(final Context context, final ActiveRecordBase<?> incident,
                                           final SyncCommand saveOrDelete) throws Exception {
        final List<ActiveRecordBase<?>> list = new ArrayList<ActiveRecordBase<?>>(1);
        list.add(incident);
        return submit(context, list, saveOrDelete);
    }

    private static SyncStatus submit(final Context context, final List<ActiveRecordBase<?>> list,
                                     final SyncCommand saveOrDelete) throws Exception {
        final URI uri = getUri(context, saveOrDelete);
        if (uri == null) {
            PaymentPlan plan = CommonPreferences.getPaymentPlan();
            // No URL means sync is disabled or credentials are missing. With no stored password,
            // or an ENTERPRISE or BUSINESS plan, the result is NOT_LOGGED_IN; any other plan gets
            // APP_ONLY.
            return CommonPreferences.getWebPassword() == null || plan == PaymentPlan.ENTERPRISE
                    || plan == PaymentPlan.BUSINESS ? SyncStatus.NOT_LOGGED_IN : SyncStatus.APP_ONLY;
        }
        try {
            if (AbstractSyncRequest.isSync(saveOrDelete)) {
                // SYNC/PUSH send batches 0 to 3 in order, each prepared by the request subclass,
                // and return the first non-DONE status.
                for (int i = 0; i < NUM_OF_BATCHES; i++) {
                    AbstractSyncRequest data = newRequest(context, saveOrDelete);
                    data.batch = i;
                    data.prepareBatch(context, i);
                    SyncStatus status = submit(context, uri, data);
                    if (status != SyncStatus.DONE) {
                        return status;
                    }
                }
                // After all batches, a DELETE request is posted with its batch field left null,
                // but only if prepareBatch(-1) reports something to send.
                AbstractSyncRequest data = newRequest(context, SyncCommand.DELETE);
                if (data.prepareBatch(context, -1)) {
                    return submit(context, uri, data);
                }
                return SyncStatus.DONE;
            } else if (list != null) {
                // Records given: the whole list goes into one request, and submit may split it
                // through getSubset.
                AbstractSyncRequest data = newRequest(context, saveOrDelete);
                data.prepare(list);
                return submit(context, uri, data);
            } else {
                // No list: when prepareBatch(-1) reports nothing to send, DONE is returned without
                // any request.
                AbstractSyncRequest data = newRequest(context, saveOrDelete);
                if(data.prepareBatch(context, -1)) {
                    return submit(context, uri, data);
                }
                return SyncStatus.DONE;
            }
        } catch (final Exception e) {
            // Server error bodies are logged before the exception is rethrown unchanged.
            final String msg = e instanceof HttpServerErrorException
                    ? ((HttpServerErrorException) e).getResponseBodyAsString() : "";
            Log.e("Sync", saveOrDelete + " failed. " + msg, e);
            throw e;
        }
    }

    private static SyncStatus submit(final Context context, final URI uri, AbstractSyncRequest data) throws Exception {
        // From here on, the request posted and persisted is whatever SyncRetry.recreate returns.
        data = SyncRetry.recreate(context, data);

        // When the thread is interrupted or the device is offline, nothing is posted; the request
        // is persisted and null is returned.
        if (!Thread.currentThread().isInterrupted() && AndroidUtils.isInternetOn(context)) {
            // Sets the context on ActiveRecordBase's thread-local for this thread before any
            // subset is posted.
            ActiveRecordBase.threadLocalContext.set(context);

            try {
                SyncStatus status = SyncStatus.DONE;
                if (data.command == SyncCommand.SAVE) {
                    // A SAVE is split into NUM_OF_BATCHES subsets that are sent in order, stopping
                    // at the first non-DONE status. A null subset counts as DONE in submitSubset.
                    for (int i = 0; i < NUM_OF_BATCHES; i++) {
                        status = submitSubset(context, uri, data.getSubset(i));
                        if (status != SyncStatus.DONE) {
                            break;
                        }
                    }
                } else {
                    status = submitSubset(context, uri, data);
                }
                // Only FAILED is queued for retry; statuses such as SYNC_REQUIRED go back to the
                // caller for a follow-up.
                if (status == SyncStatus.FAILED) {
                    SyncRetry.persist(context, data);
                }

                return status;
            } catch (final Exception e) {
                // Any exception during posting also persists the whole request before it is
                // rethrown.
                SyncRetry.persist(context, data);
                throw e;
            }
        }
        SyncRetry.persist(context, data);
        return null;
    }

    private static SyncStatus submitSubset(final Context context, final URI uri, AbstractSyncRequest data)
            throws Exception {

        // A null subset, or one that is neither SYNC/PUSH nor passes checkGoodToSync, is skipped
        // and counted as DONE without a request.
        if (data != null && (data.checkGoodToSync() || data.isSync())) {
            AbstractSyncResponse resp = restTemplate.postForObject(uri, data, syncResponseClass);
            if (resp.status == SyncStatus.DONE) {
                if (data.isSync()) {
                    // Only SYNC and PUSH move the stored sync time to the server's syncTime; SAVE
                    // and DELETE keep the old value for the next full sync.
                    CommonPreferences.setSyncTime(context, resp.syncTime);
                }
                CommonPreferences.setLastSuccessfulSyncTime(context, new Date());
                CommonPreferences.setServerUserId(context, resp.userId);
                resp.afterSync(context, deferredDelete);

                // deferred deletes run only once the last batch (or a non-batched request) is done
                if(data.batch==null || data.batch==-1 || data.batch==NUM_OF_BATCHES-1) {
                    // Drained last-in first-out, skipping null entries. E.g. during a SYNC,
                    // batches 0 to 2 only collect records and batch 3 deletes them all.
                    while(!deferredDelete.empty()) {
                        ActiveRecordBase<?> latestInput = deferredDelete.pop();
                        if(latestInput!=null) {
                            latestInput.deleteWithoutSync();
                        }
                    }
                }
            }
            return resp.status;
        } else {
            return SyncStatus.DONE;
        }
    }

    private static AbstractSyncRequest newRequest(final Context context, final SyncCommand saveOrDelete)
            throws Exception {
        AbstractSyncRequest data = syncRequestClass.newInstance();
        data.command = saveOrDelete;
        // Mirrors getUri's time choice: the current time for SYNC/PUSH, and the stored sync time
        // otherwise.
        data.prevSyncTime = AbstractSyncRequest.isSync(saveOrDelete) ? new Date() : CommonPreferences.getSyncTime(context);
        return data;
    }



    // *** Web ***

    public static <T> T post(final Context context, final String path, final Object request,
                                    final Class<T> responseType) throws Exception {
        // No credentials are added to the URL here; anything the endpoint needs must travel in the
        // request object.
        LogUtils.log(context, "POST " + path);
        return restTemplate.postForObject(getServerUrl(context, path), request, responseType);
    }

    public static <T> ResponseEntity<T> get(final Context context, final String path, final HttpEntity<String> requestEntity,
                                            final Class<T> responseType) throws Exception {
        LogUtils.log(context, "GET " + path);
        // exchange sends the caller's entity with its headers and body, and returns the full
        // ResponseEntity with status and headers.
        return restTemplate.exchange(getServerUrl(context, path), HttpMethod.GET, requestEntity, responseType);
    }

    public static <T> ResponseEntity<T> put(final Context context, final String path, final HttpEntity<String> requestEntity,
                                   final Class<T> responseType) throws Exception {
        LogUtils.log(context, "PUT " + path);
        // Same as get, with PUT.
        return restTemplate.exchange(getServerUrl(context, path), HttpMethod.PUT, requestEntity, responseType);
    }

}
