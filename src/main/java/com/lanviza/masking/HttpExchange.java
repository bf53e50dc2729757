/*
 * Holds headers, a body and an HttpClient together with a result byte array filled in through
 * setResult.
 */
package com.lanviza.masking;

import com.lanviza.library.http.HttpClient;

import java.util.Map;

public class HttpExchange {

	public final Map<String,String> headers;
	public final byte[] body;
	public final HttpClient client;

	/**
	 * Null until setResult is first called.
	 */
	private byte[] result;

	public HttpExchange(Map<String,String> headers, byte[] body, HttpClient client) {
		this.headers = headers;
		this.body = body;
		this.client = client;
	}

	public void setResult(byte[] bytes) {
		result = bytes;
	}

	public byte[] getResult() {
		return result;
	}
}
