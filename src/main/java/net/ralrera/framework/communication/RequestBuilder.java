/*
 * Builds and runs one HTTP request and turns the response body into a typed result. Parameters go
 * into separate GET and POST lists. execute appends the GET pairs to the base URL as path
 * segments, then sends a POST with a UTF-8 form body when any POST pair exists and a GET
 * otherwise. It optionally decrypts and inflates the body before handing it to the handler.
 * setHandler must be called before execute, which uses the handler without a null check.
 */
package net.ralrera.framework.communication;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.InflaterInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class RequestBuilder<Result, ResultHandler extends Parsable<Result>> {
	private ResultHandler handler;
	private String baseUrl;
	private boolean gzipped;
	private boolean encrypted;
	private Encryptor encryptor;
	private Context context;

	private ArrayList<ExtendedNameValuePair> getNameValuePairs;
	private ArrayList<ExtendedNameValuePair> postNameValuePairs;
	private boolean hasPost = false;

	public RequestBuilder(Context context, String baseUrl, boolean gzipped,
			boolean encrypted, Encryptor encryptor) {
		this.baseUrl = baseUrl;
		this.gzipped = gzipped;
		this.context = context;
		this.encrypted = encrypted;
		this.encryptor = encryptor;

		getNameValuePairs = new ArrayList<ExtendedNameValuePair>();
		postNameValuePairs = new ArrayList<ExtendedNameValuePair>();

		// The gzip flag is always the first path segment, ahead of any added parameter.
		if (this.gzipped) {
			this.getNameValuePairs.add(new ExtendedNameValuePair("gzip",
					"true"));
		} else {
			this.getNameValuePairs.add(new ExtendedNameValuePair("gzip",
					"false"));
		}
	}

	/**
	 * Adds no gzip segment, and execute never inflates the response.
	 */
	public RequestBuilder(Context context, String baseUrl, boolean encrypted,
			Encryptor encryptor) {
		this.baseUrl = baseUrl;
		this.encrypted = encrypted;
		this.encryptor = encryptor;
		this.gzipped = false;
		this.context = context;

		getNameValuePairs = new ArrayList<ExtendedNameValuePair>();
		postNameValuePairs = new ArrayList<ExtendedNameValuePair>();
	}

	public void setHandler(ResultHandler handler) {
		this.handler = handler;
	}

	/**
	 * Removal uses pair equality by name and value, so it drops the first pair matching both;
	 * hasPost is cleared once no POST pair remains.
	 */
	public void removeParam(ExtendedNameValuePair param) {
		if (param.getMethod() == ExtendedNameValuePair.METHOD_POST) {
			this.postNameValuePairs.remove(param);
			if (this.postNameValuePairs.isEmpty()) {
				hasPost = false;
			}
		} else {
			this.getNameValuePairs.remove(param);
		}
	}

	public void addParam(ExtendedNameValuePair param) {
		if (param.getMethod() == ExtendedNameValuePair.METHOD_POST) {
			hasPost = true;
			this.postNameValuePairs.add(param);
		} else {
			this.getNameValuePairs.add(param);
		}
	}

	public void setBaseUrl(String url) {
		this.baseUrl = url;
	}

	/**
	 * Reads the whole stream as text in the platform charset and closes it at end of stream or on
	 * a read error.
	 */
	public static String download(InputStream in) throws IOException {
		final int BUFFER_SIZE = 2000;

		InputStreamReader isr = new InputStreamReader(in);
		String content = "";

		char[] inputBuffer = new char[BUFFER_SIZE];
		while (true) {
			try {
				int charRead = isr.read(inputBuffer);

				if (charRead <= 0) {
					in.close();
					break;
				}
				String readString = String.copyValueOf(inputBuffer, 0, charRead);
				content += readString;
				inputBuffer = new char[BUFFER_SIZE];
			} catch (IOException e) {
				// A broken read is a failed download, not a shorter answer
				in.close();
				throw e;
			}
		}

		return content;
	}

	public Result execute() throws Exception {
		String url = baseUrl;
		// GET parameters are appended as path segments "/name:value"
		for (ExtendedNameValuePair param : getNameValuePairs) {
			// Names and values are inserted without URL encoding.
			url += "/" + param.getName() + ":" + param.getValue();
		}

		HttpParams httpParameters = new BasicHttpParams();
		// Ten-second limits apply both to connecting and to waiting for data.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpResponse response;
		
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, UserAgentProvider.getUserAgent(context));
		
		// Even for a POST, the GET pairs stay in the path.
		if (hasPost) {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(postNameValuePairs,
					HTTP.UTF_8));
			response = httpclient.execute(httppost);
		} else {
			HttpGet httpget = new HttpGet(url);
			response = httpclient.execute(httpget);
		}

		String content;
		try {
			// Any status other than 200 fails the request; the finally block still shuts down the
			// connection manager.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new Exception();
			}

			content = download(response.getEntity().getContent());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		// Decryption runs before inflation, so the content is expected to be encrypted text of
		// Base64-encoded compressed data.
		if (encrypted) {
			content = encryptor.decrypt(content);
		}

		if (gzipped) {
			// InflaterInputStream reads zlib-wrapped deflate data, and the inflated bytes are read
			// back as text.
			byte[] rawBytes = Base64.decodeBase64(content.getBytes());
			InflaterInputStream gzis = new InflaterInputStream(
					new ByteArrayInputStream(rawBytes));
			content = download(gzis);
		}

		return handler.parse(content);
	}
}
