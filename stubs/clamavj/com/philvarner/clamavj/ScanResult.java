// Stand-in for the clamavj library, which no registry here serves: the outcome of one clamd scan,
// read from clamd's reply ("stream: OK" or "stream: NAME FOUND") or from the failure that ended it.
package com.philvarner.clamavj;

import java.nio.charset.StandardCharsets;

public class ScanResult {

	public enum Status { PASSED, FAILED, ERROR }

	private final String result;
	private final String signature;
	private final Status status;
	private final Exception exception;

	ScanResult(byte[] reply, Exception exception) {
		this.exception = exception;
		result = reply == null ? null : new String(reply, StandardCharsets.US_ASCII).trim();
		if (result != null && result.endsWith(" FOUND")) {
			status = Status.FAILED;
			signature = result.substring(result.indexOf(": ") + 2, result.length() - " FOUND".length());
		} else {
			status = result != null && result.endsWith(": OK") ? Status.PASSED : Status.ERROR;
			signature = null;
		}
	}

	public Status getStatus() {
		return status;
	}

	public String getResult() {
		return result;
	}

	public String getSignature() {
		return signature;
	}

	public Exception getException() {
		return exception;
	}
}
