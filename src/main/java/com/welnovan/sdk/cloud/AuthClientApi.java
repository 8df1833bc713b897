/*
 * Holds cloud credentials and a bearer token that it gets by logging in with basic auth plus an
 * API key header, and caches that token until its expiry time passes. getToken and deleteToken
 * look up their ...Request methods by name and run them through TimeoutRequest with a 30-second
 * limit, so those method names must stay unchanged. The Auth client is built lazily on first use.
 * When the server environment changes, the session is closed and the client is dropped. The role
 * from the last successful login is kept until close resets it.
 */
package com.welnovan.sdk.cloud;

import android.content.Context;
import android.util.Log;

import com.appspot.welnovan_info_app_dev.auth.Auth;
import com.appspot.welnovan_info_app_dev.auth.model.TokenData;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

final class AuthClientApi extends ClientApiBase {
    private static final String HTTPHEADER_APIKEY = "X-APIKEY";

	private String user;
	private String password;
	private String apiKey;

	private String token;
	/**
	 * Expiry time in epoch milliseconds, compared with currentTimeMillis. A value of 0 means no
	 * expiry is known, and then getTokenRequest does not reuse the cached token.
	 */
	private long tokenExpiredTimestamp;
    private WelnovanCloudUserRole role = WelnovanCloudUserRole.UNKNOWN;

    private Auth.Token mTokensController;
	private Auth.Apprights mAppRightsController;

    AuthClientApi(Context context){
        super(context);
    }

	private void initAuthClient(){
        BlkiLog.debug("initAuthClient: server=" + getApiBaseUrl());
		// The transport, JSON factory and base URL come from the base class. No request
		// initializer is given, so headers are set on each call.
		Auth auth = new Auth.Builder(getHttpTransport(), getJsonFactory(),
				null)
				.setApplicationName(getUserAgent())
                .setRootUrl(getApiBaseUrl())
				.build();
		mTokensController = auth.token();
		mAppRightsController = auth.apprights();
    }

    @Override
    protected void onChangedServerEnvironment() {
        super.onChangedServerEnvironment();
        // close runs while the old controllers are still set, so the token is deleted on the old
        // server before the controllers are cleared and rebuilt for the new one on next use.
        close();
        mTokensController = null;
        mAppRightsController = null;
    }

    private Auth.Token tokens() {
		if(mTokensController == null){
			initAuthClient();
		}
		return mTokensController;
	}

    private Auth.Apprights appRights() {
        if(mAppRightsController == null){
            initAuthClient();
        }
        return mAppRightsController;
    }

    /**
     * A null value leaves the stored one unchanged. The result reports whether either value
     * actually changed, and WelnovanCloud logs out when it did.
     */
    boolean setCredentials(String user, String password){
        boolean changed = false;

        if(user != null && !user.equals(this.user)) {
            this.user = user;
            changed = true;
        }

        if(password != null && !password.equals(this.password)) {
            this.password = password;
            changed = true;
        }

        return changed;
    }

	String getApiKey() {
		return apiKey;
	}

	boolean setApiKey(String apiKey) {
		if(apiKey != null && !apiKey.equals(this.apiKey)) {
			this.apiKey = apiKey;
			return true;
		}

		return false;
	}

	boolean isAuthenticated(){
		return token != null;
	}

    WelnovanCloudUserRole getRole() {
        return role;
    }

	String getToken() throws Exception {
        BlkiLog.verbose("getToken");
        TimeoutRequest<String> request = new TimeoutRequest<String>(this, "getTokenRequest", new Object[0], new Class[0]);
        return request.run(30000L);
	}

	String getTokenRequest() throws Exception {
        // A cached token is reused while the current time is at or before its expiry. An expired
        // token is cleared and a new login follows.
        if((token != null) && (tokenExpiredTimestamp != 0)) {
            long timeLeft = tokenExpiredTimestamp - System.currentTimeMillis();
            if(timeLeft >= 0) {
                BlkiLog.debug("getToken: use existing (will expire in " + timeLeft + "ms)");
                return token;
            } else {
                BlkiLog.warn("getToken: token is expired since " + Math.abs(timeLeft) + "ms => reset token");
                resetToken();
            }
        }

		// No request is sent unless both user and password are set.
		if((user == null) || (password == null))
		{
            BlkiLog.error("getToken.error: user or password is null");
		    throw new UnauthorizedException();
		}

		try {
            Auth.Token.Get get = tokens().get();
			com.google.api.client.http.HttpHeaders headers = get.getRequestHeaders();
			headers.setBasicAuthentication(user, password);
			headers.set(HTTPHEADER_APIKEY, apiKey);
			TokenData data = get.execute();
			String tokenResult = data.getToken();

			// A null or empty token counts as a failure even if the request succeeded. Role and
			// expiry are stored only on success.
			if( (tokenResult != null) && (!tokenResult.isEmpty()) ) {
                role = WelnovanCloudUserRole.from(data.getRole());
				token = tokenResult;
				tokenExpiredTimestamp = data.getExpires();
                BlkiLog.debug("getToken: successful with role=" + role.toString() + ", expires at: " + data.getExpireDate());
				return tokenResult;
			}
            BlkiLog.error("getToken.failed");
            throw new Exception("getToken: unknown error");
		} catch (GoogleJsonResponseException e) {
			// HTTP 401 becomes UnauthorizedException so callers can tell bad credentials from
			// other errors. Other statuses are rethrown unchanged.
			if (e.getStatusCode() == 401) {
                BlkiLog.error("getToken.error: Unauthorized");
				throw new UnauthorizedException();
			}
            BlkiLog.error("getToken.error: " + e.getMessage());
			throw e;
		} catch (Exception e) {
            BlkiLog.error("getToken.error: " + e.getMessage());
			throw e;
		}
	}

	void deleteToken() throws Exception {
        BlkiLog.verbose("deleteToken");
        TimeoutRequest<Void> request = new TimeoutRequest<Void>(this, "deleteTokenRequest", new Object[0], new Class[0]);
        request.run(30000L);
	}

	Void deleteTokenRequest() throws Exception {
        // Without a token, nothing is sent to the server.
        if(token == null){
            BlkiLog.debug("deleteTokenRequest: token is null");
            return null;
        }
		// Only the server-side token is deleted here; close clears the local fields.
		Auth.Token.Delete request = tokens().delete();
		com.google.api.client.http.HttpHeaders headers = request.getRequestHeaders();
		headers.setAuthorization("Bearer "+this.token);
		request.execute();
		return null;
	}

    void resetToken(){
        BlkiLog.debug("resetToken");
        token = null;
        tokenExpiredTimestamp = 0;
    }

	void close() {
        BlkiLog.debug("close");
		// Failures while deleting are logged and swallowed, so the local token, expiry and role
		// are reset in every case.
		try {
			deleteToken();
		} catch (Exception e) {
            BlkiLog.warn("close.warn: " + Log.getStackTraceString(e));
		}
        token = null;
        tokenExpiredTimestamp = 0;
        role = WelnovanCloudUserRole.UNKNOWN;
	}

    void verifyApiKey(String apiKey) throws Exception {
        // Checks the key passed in, not the stored apiKey, against the server; a rejection
        // surfaces as an exception from execute.
        Auth.Apprights.VerifyApiKey request = appRights().verifyApiKey();
        com.google.api.client.http.HttpHeaders headers = request.getRequestHeaders();
        headers.set(HTTPHEADER_APIKEY, apiKey);
        request.execute();
    }
}
