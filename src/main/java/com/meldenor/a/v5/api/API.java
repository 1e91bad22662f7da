/*
 * Subclasses implement run() with get or one of the post methods and say through requireSession
 * whether a login must come first. Every request uses a new DefaultHttpClient but the shared
 * myapp.httpContext, so cookies from one call are sent with the next. When a session is required
 * and no cookie exists, execute first logs in with the stored credentials, then sends the request.
 * It parses the body as JSON and tags the APIResult with this instance's requestId and what.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.User;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;

/**
 * Base of every call to the backend: requests go to the api url plus the request path,
 * carry the session cookie kept in MyApp.httpContext and come back as an APIResult
 * (a network error result when the server can't be reached or doesn't answer JSON).
 */
public abstract class API {
	protected String TAG = "API";
	/**
	 * Copied into every APIResult this instance returns; it stays api_login unless a subclass
	 * assigns another value.
	 */
	protected int what = Constants.api_login;
	protected Context context;
	protected MyApp myapp;
	/**
	 * One UUID per API instance, so every request made by one instance reports the same requestId.
	 */
	protected String requestId;
	protected String api_url;

	public API(MyApp myapp, String api_url, Context context) {
		this.myapp = myapp;
		this.api_url = api_url;
		this.context = context;
		this.requestId = UUID.randomUUID().toString();
	}

	protected abstract Boolean requireSession();

	public abstract APIResult run();

	protected APIResult get(String request, boolean sessionChecked) {
		return execute(new HttpGet(url(request)), sessionChecked);
	}

	protected APIResult post(String request, String data, boolean sessionChecked) {
		HttpPost httppost = new HttpPost(url(request));
		StringEntity entity = new StringEntity(data, Consts.UTF_8);
		entity.setContentType("application/json");
		httppost.setEntity(entity);
		return execute(httppost, sessionChecked);
	}

	/**
	 * The form post passes sessionChecked false, so a session check always comes first when
	 * requireSession is true. Hashtable order is unspecified, so the field order in the body is
	 * not fixed.
	 */
	protected APIResult post(String request, Hashtable<String, String> data) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		HttpPost httppost = new HttpPost(url(request));
		httppost.setEntity(new UrlEncodedFormEntity(pairs, Consts.UTF_8));
		return execute(httppost, false);
	}

	protected HttpClient getHttpClient(Context context) {
		// A new client is built for every request: 20 s to connect and 30 s for a read before an
		// IOException.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return new DefaultHttpClient(params);
	}

	private String url(String request) {
		// Avoids a doubled slash: api_url "a/" with request "/b" gives "a/b". No slash is added
		// when neither side has one.
		if (api_url.endsWith("/") && request.startsWith("/")) {
			return api_url + request.substring(1);
		}
		return api_url + request;
	}

	private APIResult execute(HttpUriRequest request, boolean sessionChecked) {
		// Passing sessionChecked true skips the check for that call.
		if (requireSession() && !sessionChecked) {
			ensureSession();
		}
		try {
			HttpResponse response = getHttpClient(context).execute(request, myapp.httpContext);
			// The status code is not looked at: any JSON body, even on an HTTP error, becomes a
			// result. A non-JSON body makes Jackson throw an IOException subclass, which lands in
			// the catch.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			JsonNode json = JsonUtils.mapper().readValue(body, JsonNode.class);
			return new APIResult(json, requestId, what);
		}
		catch (IOException e) {
			MeldenorLog.Log("e", TAG, "execute " + request.getURI(), context, e.toString());
			return new APIResult();
		}
	}

	/**
	 * Without a session cookie, logs in again with the stored user's name and password.
	 */
	private void ensureSession() {
		CookieStore store = (CookieStore) myapp.httpContext.getAttribute(ClientContext.COOKIE_STORE);
		User user = myapp.getAppUser();
		// The re-login happens only when the shared store holds no cookie at all and the user has
		// both a name and a password; Login.run's result is not checked.
		if (store.getCookies().isEmpty() && user != null && user.getUserName() != null && user.getPassword() != null) {
			new Login(myapp, api_url, user.getUserName(), user.getPassword(), context).run();
		}
	}
}
