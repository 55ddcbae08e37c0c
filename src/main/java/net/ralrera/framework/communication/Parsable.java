/*
 * Turns a response body string into a typed result.
 */
package net.ralrera.framework.communication;

public interface Parsable<Result> {
	Result parse(String data);
}
