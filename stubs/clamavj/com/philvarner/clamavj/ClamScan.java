// Stand-in for the clamavj library, which no registry here serves: it hands the clamd protocol
// (PING, INSTREAM) on to fi.solita.clamav:clamav-client and turns clamd's replies into a ScanResult.
package com.philvarner.clamavj;

import fi.solita.clamav.ClamAVClient;
import fi.solita.clamav.ClamAVSizeLimitException;

import java.io.IOException;
import java.io.InputStream;

public class ClamScan {

	private final ClamAVClient client;

	public ClamScan(String host, int port, int timeout) {
		client = new ClamAVClient(host, port, timeout);
	}

	public boolean ping() {
		try {
			return client.ping();
		} catch (IOException e) {
			return false;
		}
	}

	public ScanResult scan(byte[] bytes) throws IOException {
		try {
			return new ScanResult(client.scan(bytes), null);
		} catch (ClamAVSizeLimitException e) {
			return new ScanResult(null, e);
		}
	}

	public ScanResult scan(InputStream is) {
		try {
			return new ScanResult(client.scan(is), null);
		} catch (IOException | ClamAVSizeLimitException e) {
			return new ScanResult(null, e);
		}
	}
}
