/*
 * Sends JSON REST requests over HttpURLConnection to one of several base URLs, with HMAC-SHA1
 * signed query strings and optional custom TLS trust. Each public verb method builds a connection
 * through createConnection, sets the method and body, and then either reads the reply on the
 * calling thread or hands it to the HttpWorker AsyncTask on a shared pool, which later passes the
 * parsed JSON to the callback. The instance fields hostIndex and failoverTime hold the failover
 * state: any null or unparseable reply advances to the next base URL, and createConnection
 * periodically sends one request back to the first URL.
 */
package com.dalrira.serversdk.custom;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance has its own host list, TLS context and failover state, but all instances share the
 * static executor.
 */
public class RestClient {
	private String tag = "SDKRestClient"; 
	private boolean debugLog = SdkConfig.DEBUG_LOG;
	private String baseUrls[];

	private String hostHeader = null;
	/**
	 * Points into baseUrls. It is changed only by switchHost and read without a lock by
	 * createConnection, so it is volatile.
	 */
	private volatile int hostIndex = 0;
	/**
	 * Measured in units of 1024 ms (currentTimeMillis shifted right by 10), not seconds or
	 * milliseconds.
	 */
	private volatile long failoverTime = 0;

	/**
	 * Stays null when no keystore path and no bundled certificates are given, so HTTPS connections
	 * then use the platform's default socket factory.
	 */
	private SSLContext sslContext = null;
	private final static String PASSWORD = "changeit";

//set a group thread pools for http/https task
	private static ExecutorService executor = Executors.newFixedThreadPool(20);

	/**
	 * keystore must be non-null. A non-empty value is read as a JKS file path, and an empty string
	 * falls back to BuildConfig.CA_CERTS. baseUrls is used as given, and its first entry is the
	 * preferred host.
	 */
	public RestClient(String keystore, String hostHeader, String baseUrls[]) throws Exception {
		this.baseUrls = baseUrls;
		this.hostIndex = 0;
		this.hostHeader = hostHeader;
		if (!keystore.isEmpty()) {
			KeyStore keyStore = KeyStore.getInstance("JKS");

			InputStream instream = null;
			try {
				instream = new FileInputStream(keystore);
				keyStore.load(instream, PASSWORD.toCharArray());
			} finally {
				if (instream != null) {
					instream.close();
				}
			}

			TrustManagerFactory tmFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmFactory.init(keyStore);

			SSLContext sContext = SSLContext.getInstance("TLS");
			sContext.init(null, tmFactory.getTrustManagers(), null);
			this.sslContext = sContext;
		} else {
			//no keystore given: trust the CA certificates bundled in BuildConfig, if any
			if (BuildConfig.CA_CERTS.length != 0 ) {
				// Each CA_CERTS string is parsed as one X.509 certificate, and CA_NAMES is indexed
				// in parallel, so it needs at least as many entries.
				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				keyStore.load(null, null);
				for(int i = 0; i < BuildConfig.CA_CERTS.length; i++) {
					String ca = BuildConfig.CA_CERTS[i];
					
					InputStream caInput = new ByteArrayInputStream(ca.getBytes());
					Certificate cert = null;
					try{
						cert = cf.generateCertificate(caInput);
					} finally {
						caInput.close();
					}
						
					Log.i(tag, BuildConfig.CA_NAMES[i] + cert.hashCode());
					// The alias adds the certificate's hashCode to its name, so two certificates
					// that share a name get separate entries.
					keyStore.setCertificateEntry(BuildConfig.CA_NAMES[i] + cert.hashCode(), cert);
				}

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);

				// Create an SSLContext that uses our TrustManager
				SSLContext sContext = SSLContext.getInstance("TLS");
				sContext.init(null, tmf.getTrustManagers(), null);
				this.sslContext = sContext;
			}
		}
	}
	
	/**
	 * Synchronized so that concurrent failures each advance the index once. Starting from index 0
	 * also starts the failover clock. With three URLs the index runs 0, 1, 2, 0.
	 */
	private synchronized void switchHost() {
		
		if (hostIndex == 0 ) {
			failoverTime = System.currentTimeMillis() >> 10;
		}
		
		hostIndex = (hostIndex+1) % baseUrls.length;
	}	
	
	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
	
	/**
	 * Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "ff". Values below 0x10
	 * get a leading zero, so 10 becomes "0a" and every byte yields exactly two hex characters.
	 */
	private String toHex(byte bytes[]) {
		StringBuffer hexString = new StringBuffer();
		for (byte b:bytes) {
			int i = b & 0xFF;
			if (i < 0x10) hexString.append("0");
			hexString.append(Integer.toHexString(i));
		}
		
		return hexString.toString();
	}
	
	/**
	 * Signs the UTF-8-independent default-charset bytes of value with a fixed key and returns the
	 * lowercase hex digest.
	 */
	private String hmacSha1(String value) throws Exception {
		byte keyBytes[] = "HMAC_SIGNING_KEY_PLACEHOLDER".getBytes();
		Mac mac = Mac.getInstance("HmacSHA1");
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, mac.getAlgorithm());
		mac.init(signingKey);

		return toHex(mac.doFinal(value.getBytes()));
	}
	
	//ensure all connection with params release their own resources
	private HttpURLConnection createConnection(String path, Map<String, String> queryParams) {
		return createConnection(path, queryParams, null);
	}
	
	/**
	 * Returns null when signing fails, the URL is malformed or opening fails. Callers must check
	 * for null before setting a method or body.
	 */
	private HttpURLConnection createConnection(String path, Map<String, String> queryParams, String bodyForSign) {
		int curIndex = hostIndex;
		//fall back to the first host once the failover period has passed
		long now = System.currentTimeMillis() >> 10;
		// After 300 units (about 307 s) on a backup host, this one request goes to the first URL
		// and the clock restarts, but hostIndex is kept. For example, with failoverTime 1000 a
		// request at now=1300 probes host 0, and later requests use hostIndex again until now
		// reaches 1600.
		if (curIndex > 0 && now >= failoverTime + 300) {
			curIndex = 0;
			failoverTime = now;
		}
		StringBuilder builder = new StringBuilder(baseUrls[curIndex]);
		// Adds exactly one separating slash only when neither side already has one. A slash on
		// both sides is left doubled.
		if (!baseUrls[curIndex].endsWith("/") && !path.startsWith("/"))
			builder.append("/");
		builder.append(path);

		if (queryParams != null ) {
			boolean first = true;
			int start = -1;
			for(Map.Entry<String, String> entry: queryParams.entrySet()) {
				if (!first) {
					builder.append("&");
				} else {
					first = false;
					builder.append("?");
					// start marks the first character after '?', so the signed text excludes the
					// '?' and the base URL.
					start = builder.length();
				}

				// Keys are appended unencoded and only values are URL-encoded. The order follows
				// the map's iteration order, and the server must see the same order to verify the
				// signature.
				builder.append(entry.getKey())
					   .append("=");

				try {
					String value = URLEncoder.encode(entry.getValue(), "UTF-8");
					builder.append(value);
				} catch (UnsupportedEncodingException e) {
					Log.i(tag, "UrlEncode param to UTF-8 Failed");
				}
			}

			// For params {a=1, b=x y} the signed text is "a=1&b=x+y". An empty map leaves start at
			// -1, so neither '?' nor sign is added.
			int end =  builder.length();
			//Append the HMAC signature of the query string (plus body, if any) as 'sign'
			if (start >= 0) {
				String value = "";
				try {
					// Only post passes bodyForSign, so a POST signature covers the query text
					// followed by the JSON body, while PUT, GET and DELETE sign the query alone.
					value = (bodyForSign == null) ? hmacSha1(builder.substring(start, end)):
											hmacSha1(builder.substring(start, end) + bodyForSign);
				} catch (Exception e) {
					Log.i(tag, "Calc Url Sign Failed: ");
					return null;
				}
				// The sign parameter is appended after end, so it is never part of the signed
				// text.
				builder.append("&sign=")
					   .append(value);
			}
		}

		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(builder.toString());
			urlConnection = (HttpURLConnection)url.openConnection();
		} catch (MalformedURLException e) {
			Log.i(tag, "Malformed URL ");
		} catch (IOException e) {
			Log.i(tag, "Open Connection failed ");
		}

		if (urlConnection == null) 
			return null;
		
		if (urlConnection instanceof HttpsURLConnection && this.sslContext != null) {
			((HttpsURLConnection)urlConnection).setSSLSocketFactory(this.sslContext.getSocketFactory());
		}
		
		// Because of "Connection: Close" and the disconnect in readResponse, each connection
		// object serves exactly one request.
		urlConnection.setRequestProperty("Connection", "Close");
		urlConnection.setReadTimeout(10000);
		urlConnection.setConnectTimeout(15000);
		urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
		urlConnection.setRequestProperty("Accept-Charset", "utf-8");
		urlConnection.setRequestProperty("Accept", "application/json,text/plain;q=0.8");
		//override the Host header when one is configured
		if (this.hostHeader != null)
			urlConnection.setRequestProperty("Host", this.hostHeader);

		return urlConnection;
	}
	
	/**
	 * Returns the body with line breaks removed, or null on any exception. HttpURLConnection's
	 * getInputStream throws for error statuses, so those also yield null. The connection is always
	 * disconnected.
	 */
	private String readResponse(HttpURLConnection urlConnection) {
		StringBuilder builder = new StringBuilder();
		InputStream in = null;
		try {
			
			// The body is gunzipped only when the server labels it gzip, matching the
			// Accept-Encoding header that createConnection sends.
			if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
				in = new BufferedInputStream(new GZIPInputStream(urlConnection.getInputStream()));
			} else {
				in = new BufferedInputStream(urlConnection.getInputStream());
			}
			
			BufferedReader buffer = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while((line = buffer.readLine()) != null) {
				builder.append(line);
			}
			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(tag, "Error read InputStream");
			return null;
		} finally {
			if (in != null){
				try {
				in.close();
				} catch (IOException ioe) {
					Log.i(tag, "Error Closing InputStream");
				}
			}
			
			urlConnection.disconnect();
		}
	}
	
	private String readGetResponse(HttpURLConnection urlConnection) {
		String result = readResponse(urlConnection);
		if (debugLog)
			Log.i(tag, "Get Reponse: " + result);
		
		return result;
	}
	
	private String readDeleteResponse(HttpURLConnection urlConnection) {
		String result = readResponse(urlConnection);
		if (debugLog)
			Log.i(tag, "Delete Reponse: " + result);
		
		return result;
	}
	
	/**
	 * Content-Length must be set before getOutputStream, because getting the stream commits the
	 * request headers.
	 */
	private String sendPut(HttpURLConnection urlConnection, String body) {
		//Send data to server
		boolean success = true;
		DataOutputStream os = null;
		try {
			byte[] bytes = body.getBytes("UTF-8");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
			os = new DataOutputStream(urlConnection.getOutputStream());
			os.write(bytes);
			os.flush();
		} catch (Exception e) {
			Log.i(tag, "Put Data To Server Failed");
			success = false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) {
					Log.i(tag, "Error Closing OutputStream");
				}
			}
		}
		
		//Get response
		String result = null;
		// The response is read only when the whole body was written, and otherwise null is
		// returned, which the caller treats as a failure.
		if (success) {
			result = readResponse(urlConnection);
			if (debugLog)
				Log.i(tag, "Put Reponse: " + result);
		}

		return result;	
	}
	
	/**
	 * Same steps as sendPut. The two differ only in their log text.
	 */
	private String sendPost(HttpURLConnection urlConnection, String body) {
		//Send data to server
		boolean success = true;
		DataOutputStream os = null;
		
		try {
			byte[] bytes = body.getBytes("UTF-8");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(bytes.length));

			os = new DataOutputStream(urlConnection.getOutputStream());
			os.write(bytes);
			os.flush();
		} catch (Exception e) {
			Log.i(tag, "Post Data To Server Failed");
			success = false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ioe) {
					Log.i(tag, "Error Closing OutputStream");
				}
			}
		}
		
		String result = null;
		if (success) {
			result = readResponse(urlConnection);
			if (debugLog)
				Log.i(tag, "Post Reponse: " + result);
		}

		return result;
	}

	/**
	 * With a callback the request runs on the executor and this method returns null at once.
	 * Without one it blocks and returns the parsed reply. Either way, a null or non-JSON reply
	 * advances the host for later requests but is not retried here.
	 */
	public JSONObject get(String path, Map<String, String> queryParams, RestClientResponseCallback callback) {
		JSONObject result = null;
		HttpURLConnection urlConnection = createConnection(path, queryParams);
		if (urlConnection == null) {
			Log.i(tag, "urlConnection == null ");
		} else {

			if ( callback != null ) {
				//Execute task asynchronously
				if (debugLog)
					Log.i(tag,"Get Url Async: " + urlConnection.getURL().toString());
					
				// The body slot is null for GET. HttpWorker later reuses that slot to carry the
				// response.
				HttpRequestTask task = new HttpRequestTask(callback, urlConnection, null);
				try {
					new HttpWorker().executeOnExecutor(executor, new HttpRequestTask[]{task});
				} catch (IllegalStateException ie) {
					Log.i(tag, "Execute HttpWorker On Thread Pool Failed");
				}
			} else {
				if (debugLog)
					Log.i(tag,"Get Url Sync: " + urlConnection.getURL().toString());
					
				String res = readGetResponse(urlConnection);
				//parse string data to json object, return null if parse error occurs
				if (res != null) {
					try {
						result = new JSONObject(res);
					} catch (JSONException e) {
						Log.i(tag, "Parse Response To Json Failed: ");
					}
				}

				//if parse Failed ,switch host to next and return to upper level 
				//not retry at this level
				if (result == null) {
					// The host switch affects only later requests; this call still returns null to
					// its caller.
					switchHost();
				}
			}
		}

		return result;
	}

	public JSONObject post(String path, Map<String, String> queryParams,JSONObject postData,RestClientResponseCallback callback) {
		JSONObject result = null;
		
		// postData must be non-null. Its string form is signed here and sent as the body, so both
		// use the same text.
		HttpURLConnection urlConnection = createConnection(path, queryParams, postData.toString());
		if (urlConnection != null) {
			try {
				urlConnection.setRequestMethod("POST");
			} catch (ProtocolException e1) {
				Log.i(tag, "Set Connection Method To DELETE Failed");
			}

			String body = postData.toString();
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			// setDoOutput is needed before sendPost can call getOutputStream on the connection.
			urlConnection.setDoOutput(true);
			
			if ( callback != null ) {
				//Execute task asynchronously
				if (debugLog)
					Log.i(tag, "Post Url Async: " + urlConnection.getURL().toString());
				
				if (debugLog)
					Log.i(tag, "Post Data Async: " + body);
					
				HttpRequestTask task = new HttpRequestTask(callback, urlConnection, body);
				try {
					new HttpWorker().executeOnExecutor(executor, new HttpRequestTask[]{task});
				} catch (IllegalStateException ie) {
					Log.i(tag, "Execute HttpWorker On Thread Pool Failed");
				}
			} else {
				if (debugLog)
					Log.i(tag, "Post Url Sync: " + urlConnection.getURL().toString());
				if (debugLog)
					Log.i(tag, "Post Data Sync: " + body);

				String res = sendPost(urlConnection, body);
				if (res != null) {
					try {
						result = new JSONObject(res);
					} catch (JSONException e) {
						Log.i(tag, "Parse Response To Json Failed: ");
					}
				}

				if (result == null) {
					switchHost();
				}
					
			}
		}
					
		return result;
	}
	
	public JSONObject put(String path, Map<String, String> queryParams, JSONObject putData, RestClientResponseCallback callback) {
		JSONObject result = null;
        // Unlike post, the JSON body is not passed for signing, so only the query string is
        // signed.
        HttpURLConnection urlConnection = createConnection(path, queryParams);
		if (urlConnection != null) {
			try {
				urlConnection.setRequestMethod("PUT");
			} catch (ProtocolException e1) {
				Log.i(tag, "Set Connection Method To DELETE Failed");
			}
			String body = putData.toString();
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setDoOutput(true);
			
			if ( callback != null ) {
				//Execute task asynchronously
				if (debugLog)
					Log.i(tag, "Put Url Async: " + urlConnection.getURL().toString());
				
				HttpRequestTask task = new HttpRequestTask(callback, urlConnection, body);
				try {
					new HttpWorker().executeOnExecutor(executor, new HttpRequestTask[]{task});
				} catch (IllegalStateException ie) {
					Log.i(tag, "Execute HttpWorker On Thread Pool Failed");
				}
			} else {
				if (debugLog)
					Log.i(tag, "Put Url Sync: " + urlConnection.getURL().toString());

				String res = sendPut(urlConnection, body);
				//parse string data to json object, return null if parse error occurs
				if (res != null) {
					try {
						result = new JSONObject(res);
					} catch (JSONException e) {
						Log.i(tag, "Parse Response To Json Failed: ");
					}
				}

				if (result == null) {
					switchHost();
				}
			}
		}
					
		return result;
	}

	public JSONObject delete(String path, Map<String, String> queryParams, RestClientResponseCallback callback) {
		JSONObject result = null;
		HttpURLConnection urlConnection = createConnection(path, queryParams);
		if (urlConnection != null) {
			try {
				urlConnection.setRequestMethod("DELETE");
			} catch (ProtocolException e1) {
				Log.i(tag, "Set Connection Method To DELETE Failed");
			}
			
			// Built before the callback check and used only on the async path.
			HttpRequestTask task = new HttpRequestTask(callback, urlConnection, null);
			if ( callback != null ) {
				//Execute task asynchronously
				if (debugLog)
					Log.i(tag, "Delete Url Async: " + urlConnection.getURL().toString());

				try {
					new HttpWorker().executeOnExecutor(executor, new HttpRequestTask[]{task});
				} catch (IllegalStateException ie) {
					Log.i(tag, "Execute HttpWorker On Thread Pool Failed");
				}
			} else {
				if (debugLog)
					Log.i(tag, "Delete Url Sync: " + urlConnection.getURL().toString());
				String res = readDeleteResponse(urlConnection);
				if (res != null) {
					try {
						result = new JSONObject(res);
					} catch (JSONException e) {
						Log.i(tag, "Parse Response To Json Failed: ");
					}
				}

				if (result == null) {
					switchHost();
				}
			}
		}
		return result;
	}
	
	/**
	 * doInBackground runs on an executor thread and does the network I/O. onPostExecute receives
	 * its return value on the thread Android uses for AsyncTask results, and that is where the
	 * callback is invoked.
	 */
	class HttpWorker extends AsyncTask {

		@Override
		protected Object doInBackground(Object... task) {
			return performRequest((HttpRequestTask[])task);
		}

		@Override
		protected void onPostExecute(Object task) {
			deliverResult((HttpRequestTask)task);
		}

		/**
		 * Dispatches on the method already set on the connection. get never sets one, so it relies
		 * on HttpURLConnection's default of GET. Any other method leaves the response null.
		 */
		protected HttpRequestTask performRequest(HttpRequestTask... task) {
			String responseBody = null;
			if (task.length != 0) {
				HttpURLConnection urlConnection = task[0].connection;
				String method = urlConnection.getRequestMethod();
				if (method.equals("GET")) {
					responseBody = readGetResponse(urlConnection);
				} else if (method.equals("PUT")) {
					responseBody = sendPut(urlConnection, task[0].body);
				} else if (method.equals("POST")) {
					responseBody = sendPost(urlConnection, task[0].body);
				} else if (method.equals("DELETE")) {
					responseBody = readDeleteResponse(urlConnection);
				}
				// The request body is overwritten with the response text, which deliverResult then
				// parses.
				task[0].body = responseBody;
				return task[0];
			} else {
				return null;
			}
		}
		
		/**
		 * On the async path this mirrors the sync failure handling: an unparseable or missing
		 * reply switches the host, and the callback then receives null.
		 */
		protected void deliverResult(HttpRequestTask task) {
			if (task == null) {
				Log.i(tag, "Null Result Input");
				return;
			}

			JSONObject result = null;
			if(task.body != null) {
				try {
					result = new JSONObject(task.body);
				} catch (JSONException e) {
					Log.i(tag, "Parse Response To Json Failed: ");
				}
			}

			if (result == null) {
				switchHost();
			}
			
			//Set handler to enter back to caller
			task.callback.resHandler(result);
		}
	}
	
}
