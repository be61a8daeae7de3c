/*
 * Runs two-way data sync with a REST server through one shared RestTemplate. The concrete request
 * and response classes must be registered before any call, since newRequest and every response
 * parse use them. Saves and deletes move the stored sync time forward, send one request, restore
 * the old time on an exception or a null status, and then push or sync if the server asks for it.
 * Full sync and push send NUM_OF_BATCHES batched requests and then a delete request. Each DONE
 * response advances the stored time and runs afterSync, and queued local deletions are applied
 * after the last request.
 */
package com.ralveto.web;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.ActiveRecordBase;
import com.ralveto.CommonPreferences;
import com.ralveto.util.AndroidUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.ViewUtils;
import com.ralveto.web.AbstractSyncRequest.SyncCommand;
import com.ralveto.web.AbstractSyncResponse.SyncStatus;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

public class Sync {
	/**
	 * Batches are numbered 0 to 3; only the one numbered NUM_OF_BATCHES - 1 counts as the last
	 * request when deferred deletes are applied.
	 */
	public static final int NUM_OF_BATCHES 					= 4;
	/**
	 * Built once during static initialisation, which also installs a process-wide default
	 * CookieManager, so cookies set by one response are sent with later requests.
	 */
	private static final RestTemplate restTemplate 			= newRestTemplate();
	/**
	 * Shared by every call: afterSync receives it and may queue entities, and submit pops and
	 * deletes them locally without syncing once the final request of a run returns DONE.
	 */
	private static Stack<? extends ActiveRecordBase<?>> deferredDelete = new Stack();
	private static final String DEV_BASE_URL 				= "https://triplog.example/web";
	private static final String PROD_BASE_URL 				= "https://triplog.example/web";
	/**
	 * newRequest calls newInstance on this class, so it must be registered before any save,
	 * delete, sync or push.
	 */
	private static Class<? extends AbstractSyncRequest> syncRequestClass;
	private static Class<? extends AbstractSyncResponse> syncResponseClass;
	
	public static void registerSyncRequestClass(Class<? extends AbstractSyncRequest> syncRequestClass) {
		Sync.syncRequestClass = syncRequestClass;
	}

	public static void registerSyncResponseClass(Class<? extends AbstractSyncResponse> syncResponseClass) {
		Sync.syncResponseClass = syncResponseClass;
	}
	
	private static RestTemplate newRestTemplate() {
		CookieHandler.setDefault(new CookieManager());
		SimpleClientHttpRequestFactory rc = new SimpleClientHttpRequestFactory();

		// 300000 ms; only the read timeout is changed, and the connect timeout keeps the factory
		// default.
		rc.setReadTimeout(300000); // 5 minutes.
		RestTemplate t = new RestTemplate(rc);
		// Put at index 0 so it is tried before the default converters and string bodies use UTF-8;
		// the Jackson converter goes last and maps JSON to the registered response class.
		t.getMessageConverters().add(0, new StringHttpMessageConverter(Charset.forName("UTF-8")));
		t.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
		return t;
	}

	public static AbstractSyncResponse.SyncStatus checkLogin(Context c, String email, String password) throws Exception {
		return query(c, getUri(c, email, password, CommonPreferences.getSyncTime(c), null));
	}

	public static AbstractSyncResponse.SyncStatus checkLogin(Context c) throws Exception {
		// Reads the stored credentials directly, so unlike the entity calls it does not go through
		// the canSync check in getUri(Context, Long).
		return query(c, getUri(c, CommonPreferences.getUserEmail(), CommonPreferences.getWebPassword(), CommonPreferences.getSyncTime(c), null));
	}

	/**
	 * Returns null without a network call when the thread is interrupted; otherwise it stores the
	 * server's locked flag before returning the status.
	 */
	private static AbstractSyncResponse.SyncStatus query(Context c, URI uri) throws Exception {
		AbstractSyncResponse.SyncStatus status;
		if (Thread.currentThread().isInterrupted()){
			status = null;
		}
		else if (uri == null){
			status = SyncStatus.NOT_LOGGED_IN;
		}
		else {
			AbstractSyncResponse resp = restTemplate.getForObject(uri, syncResponseClass);
			CommonPreferences.setUserLocked(c, resp.locked);
			status = resp.status;
		}
		return status;
	}

	/**
	 * Returns null when getUri gives no URI or there is no connection; otherwise the GET URL ends
	 * with the vehicle server id.
	 */
	public static Integer linkedVehicleMaxOdometer(Context c, Long vehicleServerId) throws Exception {
		URI uri = getUri(c, vehicleServerId);
		return uri==null ? null : (AndroidUtils.isInternetOn(c)
				? restTemplate.getForObject(uri, syncResponseClass).vehicleMaxOdometer : null);
	}

	/**
	 * The stored sync time is set to the entity's syncTime before sending, and the old value goes
	 * into the request as prevSyncTime.
	 */
	public static AbstractSyncResponse.SyncStatus save(ActiveRecordBase<?> entity) throws Exception {
		final Context c = entity == null ? null : entity.getContext();
		SyncStatus status;
		if (entity == null || getUri(c) == null){
			status = SyncStatus.NOT_LOGGED_IN;
		}
		else{
			Date prevSyncTime = CommonPreferences.getSyncTime(c);
			CommonPreferences.setSyncTime(c, entity.syncTime);
			try {
				status = submitSingle(c, entity, SyncCommand.SAVE, prevSyncTime);
			} catch (Exception e) {
				CommonPreferences.setSyncTime(c, prevSyncTime);
				throw e;
			}
			// A null status (interrupted, offline or prepare returned false) is treated like a
			// failure and the old time is restored.
			if (status == null){
				CommonPreferences.setSyncTime(c, prevSyncTime);
			}
			// Entities whose class simple name is Route skip the follow-up push or sync, and the
			// first status is returned as is.
			if (!"Route".equals(entity.getClass().getSimpleName())){
				if (status == SyncStatus.PUSH_REQUIRED){
					status = push(c);
				} else if (status == SyncStatus.SYNC_REQUIRED){
					status = sync(c);
				}
			}
		}
		return status;
	}

	/**
	 * Uses the last element for the context and the new sync time, so an empty list throws
	 * IndexOutOfBoundsException; no class is exempt from the follow-up push or sync.
	 */
	public static SyncStatus save(List<ActiveRecordBase<?>> toBeSynced) throws Exception {
		ActiveRecordBase<?> entity = toBeSynced.get(toBeSynced.size()-1);
		final Context c = entity == null ? null : entity.getContext();
		SyncStatus status;
		if (entity == null || getUri(c) == null){
			status = SyncStatus.NOT_LOGGED_IN;
		}
		else{
			Date prevSyncTime = CommonPreferences.getSyncTime(c);
			CommonPreferences.setSyncTime(c, entity.syncTime);
			try {
				status = submit(c, toBeSynced, SyncCommand.SAVE, prevSyncTime);
			} catch (Exception e) {
				CommonPreferences.setSyncTime(c, prevSyncTime);
				throw e;
			}
			if (status == null){
				CommonPreferences.setSyncTime(c, prevSyncTime);
			}
			if (status == SyncStatus.PUSH_REQUIRED){
				status = push(c);
			} else if (status == SyncStatus.SYNC_REQUIRED){
				status = sync(c);
			}
		}
		return status;
	}
	
	public static AbstractSyncResponse.SyncStatus delete(ActiveRecordBase<?> entity) throws Exception {
		final Context c = entity == null ? null : entity.getContext();
		SyncStatus status;
		if (entity == null || getUri(c) == null){
			status = SyncStatus.NOT_LOGGED_IN;
		}
		else{
			Date prevSyncTime = CommonPreferences.getSyncTime(c);
			// Deletes stamp the current device time instead of an entity time.
			CommonPreferences.setSyncTime(c, new Date());
			try {
				status = submitSingle(c, entity, SyncCommand.DELETE, prevSyncTime);
			} catch (Exception e) {
				CommonPreferences.setSyncTime(c, prevSyncTime);
				throw e;
			}
			if (status == null){
				CommonPreferences.setSyncTime(c, prevSyncTime);
			}
			if (!"Route".equals(entity.getClass().getSimpleName())){
				if (status == SyncStatus.PUSH_REQUIRED){
					status = push(c);
				} else if (status == SyncStatus.SYNC_REQUIRED){
					status = sync(c);
				}
			}
		}
		return status;
	}

	/**
	 * Sync both ways.
	 */
	public static AbstractSyncResponse.SyncStatus sync(Context c) throws Exception {
		// SYNC with no entities takes the batched path in submit; a PUSH_REQUIRED result starts a
		// full batched push. No sync-time rollback happens here.
		AbstractSyncResponse.SyncStatus status = submit(c, null, SyncCommand.SYNC, null);
		if (status == SyncStatus.PUSH_REQUIRED){
			status = push(c);
		}
		return status;
	}

	/**
	 * Push from local to server.
	 */
	public static AbstractSyncResponse.SyncStatus push(Context c) throws Exception {
		return submit(c, null, SyncCommand.PUSH, null);
	}

	/**
	 * Bulk delete with no entity list: submit calls prepareBatch(c, -1) and reports DONE without
	 * posting when nothing was prepared.
	 */
	public static AbstractSyncResponse.SyncStatus delete(Context c) throws Exception {
		Date prevSyncTime = CommonPreferences.getSyncTime(c);
		CommonPreferences.setSyncTime(c, new Date());
		SyncStatus status;
		try {
			status = submit(c, null, SyncCommand.DELETE, prevSyncTime);
		} catch (Exception e) {
			CommonPreferences.setSyncTime(c, prevSyncTime);
			throw e;
		}
		if (status == null){
			CommonPreferences.setSyncTime(c, prevSyncTime);
		}
		return status;
	}
	

	private static URI getUri(Context c) {
		return getUri(c, null);
	}
	/**
	 * Null when canSync is false; submit turns that into NOT_LOGGED_IN or APP_ONLY rather than
	 * sending anything.
	 */
	private static URI getUri(Context c, Long vehicleServerId) {
		return !CommonPreferences.canSync() ? null : getUri(c, CommonPreferences.getUserEmail(), CommonPreferences.getWebPassword(),
				CommonPreferences.getSyncTime(c), vehicleServerId);
	}

	private static URI getUri(Context c, String email, String password, Date syncTime, Long vehicleServerId) {
		URI uri;
		if (c == null || email == null || password == null) {
			uri = null;
		} else {
			String baseUrl;
			if (AndroidUtils.isDebug(c)) {
				baseUrl = DEV_BASE_URL;
			} else {
				baseUrl = PROD_BASE_URL;
			}

			uri = URI.create(baseUrl + "/sync/" + encodePathSegment(email) + '/' + encodePathSegment(password) + '/' + syncTime.getTime() + '/' + AndroidUtils.getClientInfo(c)
					+ (vehicleServerId==null? "" : ("/" + vehicleServerId)));
		}
		return uri;
	}

	private static String encodePathSegment(String value) {
		try {
			// URLEncoder does form encoding, where spaces become +; swapping + for %20 makes the
			// result fit a path segment ("a b" becomes "a%20b"). A literal + was already encoded
			// as %2B, so it is not affected.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch should not be reached.
			throw new IllegalStateException(e);
		}
	}

	private static SyncStatus submitSingle(Context c, ActiveRecordBase<?> entity, SyncCommand command, Date prevSyncTime) throws Exception {
		List<ActiveRecordBase<?>> entities = new ArrayList(1);
		entities.add(entity);
		return submit(c, entities, command, prevSyncTime);
	}

	/**
	 * With no URI: a missing web password, or an ENTERPRISE or BUSINESS plan, gives NOT_LOGGED_IN,
	 * and any other plan with a password gives APP_ONLY.
	 */
	private static SyncStatus submit(Context c, List<ActiveRecordBase<?>> entities, SyncCommand command, Date prevSyncTime) throws Exception {
		URI uri = getUri(c);
		SyncStatus status;
		if (uri == null){
			PaymentPlan plan = CommonPreferences.getPaymentPlan();
			status = CommonPreferences.getWebPassword() == null ? SyncStatus.NOT_LOGGED_IN :
				(plan == PaymentPlan.ENTERPRISE || plan == PaymentPlan.BUSINESS) ? SyncStatus.NOT_LOGGED_IN : SyncStatus.APP_ONLY;
		}
		else{
			try{
				// SYNC and PUSH ignore entities and send batches 0 to 3 in order. The first
				// non-DONE status, including null when offline, is returned at once, so the
				// remaining batches and the delete step are not sent.
				if (command == SyncCommand.SYNC || command == SyncCommand.PUSH) {
					for (int i = 0; i < NUM_OF_BATCHES; i++){
						AbstractSyncRequest request = newRequest(c, command, prevSyncTime);
						request.batch = i;
						// The boolean result is not checked, so every batch is posted even when it
						// prepared nothing.
						request.prepareBatch(c, i);
						status = submit(c, uri, request);
						if (status != SyncStatus.DONE){
							return status;
						}
					}
					{
						// Runs only after all four batches return DONE. Its batch stays null,
						// which submit also treats as a final request for deferred deletes, and
						// DONE is reported without posting if nothing was prepared.
						AbstractSyncRequest request = newRequest(c, SyncCommand.DELETE, prevSyncTime);
						status = request.prepareBatch(c, -1) ? submit(c, uri, request) : SyncStatus.DONE;
					}
				}
				else if (entities != null) {
					final AbstractSyncRequest request = newRequest(c, command, prevSyncTime);
					// A false from prepare gives null, which the save and delete callers treat
					// like a failure and use to restore the previous sync time.
					status = request.prepare(entities) ? submit(c, uri, request) : null;
				}
				else{
					final AbstractSyncRequest request = newRequest(c, command, prevSyncTime);
					status = request.prepareBatch(c, -1) ? submit(c, uri, request) : SyncStatus.DONE;
				}
			}catch(Exception e){
				// For HTTP 5xx the server's response body is added to the log and the toast; the
				// exception is rethrown so the callers' rollback still runs.
				String err = e instanceof HttpServerErrorException? ((HttpServerErrorException)e).getResponseBodyAsString() : "";
				Log.e("Sync", command + " failed. " + err, e);
				ViewUtils.toastOnMainThread(c, "Data sync failed " + err, Toast.LENGTH_SHORT);
				throw e;
			}
		}
		return status;
	}

	private static SyncStatus submit(Context c, URI uri, AbstractSyncRequest request) throws Exception {
		SyncStatus status;
		// Gives null without posting when the thread is interrupted or there is no connection.
		if (Thread.currentThread().isInterrupted() || !AndroidUtils.isInternetOn(c)){
			status = null;
		}
		else{
			// Stores the Context in ActiveRecordBase.threadLocalContext on this thread before the
			// request and response are converted.
			ActiveRecordBase.threadLocalContext.set(c);
			final AbstractSyncResponse response = restTemplate.postForObject(uri, request, syncResponseClass);
			if (response.status == SyncStatus.DONE) {
				// The new stored time is DateUtils.max of the stored time and the server's
				// syncTime; the last successful sync time is always the device's current time.
				Date syncTime = DateUtils.max(CommonPreferences.getSyncTime(c), response.syncTime);
				CommonPreferences.setSyncTime(c, syncTime);
				CommonPreferences.setLastSuccessfulSyncTime(c, new Date());
				CommonPreferences.setServerUserId(c, response.userId);
				response.afterSync(c, deferredDelete);
				// Deferred deletes are applied only after the last request of a sync.
				if (request.batch==null || request.batch == -1 || request.batch == Sync.NUM_OF_BATCHES - 1){
					// Pops until the stack is empty, so entities queued during earlier batches are
					// also deleted here, and null entries are skipped.
					while(!deferredDelete.empty()){
						final ActiveRecordBase<?> entity = deferredDelete.pop();
						if (entity != null){
							entity.deleteWithoutSync();
						}
					}
				}
			}
			// A status other than DONE is returned without changing any stored time, user id or
			// local data.
			status = response.status;
		}
		return status;
	}

	/**
	 * Uses the registered class's no-arg constructor; batch is left null for the caller to set.
	 */
	private static AbstractSyncRequest newRequest(Context c, SyncCommand command, Date prevSyncTime) throws Exception{
		AbstractSyncRequest request = syncRequestClass.newInstance();
		request.command = command;
		request.prevSyncTime = prevSyncTime;
		request.userId = CommonPreferences.getServerUserId(c);
		return request;
	}

	/**
	 * Generic POST to a path under the base URL ("/x" gives base + "/x"); it skips the login,
	 * interruption and connectivity checks that the sync calls make.
	 */
	public static <T> T post(Context c, String uri, Object request, Class<T> responseClass) throws Exception {
		final RestTemplate restTemplate = Sync.restTemplate;
		String s = "";
		if (AndroidUtils.isDebug(c)) {
			s = DEV_BASE_URL;
		}
		else{
			s = PROD_BASE_URL;
		}
		return restTemplate.postForObject(s + uri, request, responseClass);
	}
}
