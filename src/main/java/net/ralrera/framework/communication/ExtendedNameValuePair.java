/*
 * A name/value request parameter that also records whether it goes in the GET path or the POST
 * body, whether its value was encrypted, and the plain value as given before encryption.
 */
package net.ralrera.framework.communication;

import org.apache.http.message.BasicNameValuePair;

public class ExtendedNameValuePair extends BasicNameValuePair {
	private String unencryptedValue;
	private boolean encrypted;
	private int method;

	public ExtendedNameValuePair(String name, String value, Encryptor encryptor)
			throws Exception {
		// Reconfigures the passed encryptor to URL-safe Base64 before encrypting; those settings
		// remain on that encryptor afterwards.
		super(name, encryptor.setBase64Encode(true)
				.setBase64EncodeUrlSafe(true).encrypt(value));
		this.unencryptedValue = value;
		this.encrypted = true;
		this.method = METHOD_GET;
	}

	public ExtendedNameValuePair(String name, String value) {
		super(name, value);
		this.unencryptedValue = value;
		this.encrypted = false;
		this.method = METHOD_GET;
	}

	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

	public ExtendedNameValuePair(String name, String value, int method) {
		super(name, value);
		this.unencryptedValue = value;
		this.encrypted = false;
		this.method = method;
	}

	public ExtendedNameValuePair(String name, String value, Encryptor encryptor,
			int method) throws Exception {
		// Only GET values, which end up in the URL path, use the URL-safe alphabet; POST values
		// get standard Base64.
		super(name, encryptor.setBase64Encode(true).setBase64EncodeUrlSafe(
				method == METHOD_GET).encrypt(value));
		this.unencryptedValue = value;
		this.encrypted = true;
		this.method = method;
	}

	public String getUnencryptedValue() {
		return unencryptedValue;
	}

	public void setUnencryptedValue(String unencryptedValue) {
		this.unencryptedValue = unencryptedValue;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public int getMethod() {
		return method;
	}
}
