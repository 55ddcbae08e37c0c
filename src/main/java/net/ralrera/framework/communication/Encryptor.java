/*
 * Encrypts and decrypts strings with AES under a key taken from the passphrase bytes, optionally
 * wrapping the ciphertext in standard or URL-safe Base64. encrypt prefixes the text with its
 * length and a '|' and null-pads it to a multiple of 16 characters. decrypt undoes the text
 * encoding chosen by the two flags, deciphers, and uses the prefix to cut the original text back
 * out. The flags are mutable state, so an instance must be set the same way for both directions.
 */
package net.ralrera.framework.communication;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Encryptor {
	/**
	 * The platform-default bytes of this string are the AES key, so Cipher.init rejects it unless
	 * they come to 16, 24 or 32 bytes.
	 */
	private String passphrase;
	private boolean isBase64Encode;
	private boolean isBase64EncodeUrlSafe;
	
	/**
	 * Returns this so calls chain; the change also affects every later encrypt and decrypt on this
	 * instance.
	 */
	public Encryptor setBase64Encode(boolean isBase64Encode) {
		this.isBase64Encode = isBase64Encode;
		return this;
	}

	public Encryptor setBase64EncodeUrlSafe(boolean isBase64EncodeUrlSafe) {
		this.isBase64EncodeUrlSafe = isBase64EncodeUrlSafe;
		return this;
	}

	public Encryptor(String passphrase) {
		this.passphrase = passphrase;
		this.isBase64Encode = false;
		this.isBase64EncodeUrlSafe = false;
	}

	public Encryptor(String passphrase, boolean isBase64Encode,
			boolean isBase64EncodeUrlSafe) {
		this.passphrase = passphrase;
		this.isBase64Encode = isBase64Encode;
		this.isBase64EncodeUrlSafe = isBase64EncodeUrlSafe;
	}
	

	/**
	 * Appends '\0' until the length is a multiple of 16; e.g. "5|hello" has 7 chars, gets 9 nulls
	 * and becomes 16, while an already aligned input is returned unchanged.
	 */
	private static String nullPadString(String original) {
		String output = original;
		int remain = original.length() % 16;
		if (remain != 0) {
			remain = 16 - remain;
			for (int i = 0; i < remain; i++) {
				output += '\0';
			}
		}
		return output;
	}

	public String encrypt(String raw) throws Exception {
		byte[] encryptedBytes;
		byte[] key = passphrase.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

		try {
			// Length prefix lets decrypt strip the null padding
			String input = Integer.toString(raw.length()) + '|' + raw;
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encryptedBytes = cipher.doFinal(nullPadString(input).getBytes());
		} catch (Exception e) {
			throw e;
		}

		String encrypted;
		if (isBase64Encode && !isBase64EncodeUrlSafe) {
			encrypted = new String(Base64.encodeBase64(encryptedBytes));
		} else if (isBase64Encode && isBase64EncodeUrlSafe) {
			// The URL-safe form swaps '+' and '/' for '-' and '_'; decrypt swaps them back before
			// decoding.
			encrypted = new String(Base64.encodeBase64(encryptedBytes))
					.replace('+', '-').replace('/', '_');
		} else {
			// ISO-8859-1 maps each byte to exactly one char, so decrypt's getBytes with the same
			// charset recovers the same ciphertext bytes.
			encrypted = new String(encryptedBytes, "ISO-8859-1");
		}
		return encrypted;
	}

	public String decrypt(String data) throws Exception {
		byte[] encryptedBytes;
		if (isBase64Encode && isBase64EncodeUrlSafe) {
			encryptedBytes = Base64.decodeBase64(data.replace('-', '+')
					.replace('_', '/').getBytes());
		} else if (isBase64Encode && !isBase64EncodeUrlSafe) {
			encryptedBytes = Base64.decodeBase64(data.getBytes());
		} else {
			encryptedBytes = data.getBytes("ISO-8859-1");
		}

		byte[] rawBytes;
		byte[] key = passphrase.getBytes();
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			rawBytes = cipher.doFinal(encryptedBytes);
		} catch (Exception e) {
			// If PKCS5 unpadding fails, it retries without unpadding; the leftover padding and
			// nulls stay in the output, but the length prefix cuts them off.
			try {
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);
				rawBytes = cipher.doFinal(encryptedBytes);
			} catch (Exception e1) {
				throw e1;
			}
		}

		String raw = new String(rawBytes);
		// For "5|hello" plus nulls, delimiter is 1 and the result is substring(2, 7), which is
		// "hello".
		int delimiter = raw.indexOf('|');
		int length = Integer.valueOf(raw.substring(0, delimiter));
		return raw.substring(delimiter + 1, length + delimiter + 1);
	}
}
