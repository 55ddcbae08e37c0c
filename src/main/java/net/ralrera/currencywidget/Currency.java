package net.ralrera.currencywidget;

import java.io.Serializable;

/**
 * One quote as the server sends it: its id, its value and how it moved ("UP", "DOWN" or "EVEN").
 * Serializable, since CurrencyDataProvider caches the quotes to a file.
 */
public class Currency implements Serializable {
	/**
	 * Quotes cached under another number can no longer be read back, so this number must stay as
	 * it is.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private float value;
	private String status;

	public Currency(String id, float value, String status) {
		this.id = id;
		this.value = value;
		this.status = status;
	}

	public String getId() {
		return id;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	// 1 = up, 2 = down, 0 = even, -1 for a status the server did not name
	public int getState() {
		// The literal comes first, so a null status gives -1 instead of throwing.
		if ("UP".equals(status)) return 1;
		if ("DOWN".equals(status)) return 2;
		if ("EVEN".equals(status)) return 0;
		return -1;
	}
}
