/*
 * Adapts the clamavj ClamScan client to the VirusScan contract, translating scan results into
 * exceptions. Each instance wraps one ClamScan built from the shared host, port and timeout. The
 * path overload opens the file and delegates to the stream overload. The byte and stream overloads
 * both map a FAILED status to VirusException and an ERROR status to InfraException, and return
 * true for any other status.
 */
package br.evdalin.ccuec.ctmq.virusScan.impl;

import br.evdalin.ccuec.ctmq.virusScan.spec.InfraException;
import br.evdalin.ccuec.ctmq.virusScan.spec.VirusException;
import br.evdalin.ccuec.ctmq.virusScan.spec.VirusScan;

import com.philvarner.clamavj.ClamScan;
import com.philvarner.clamavj.ScanResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementação de detector de virus usando o ClamAV (biblioteca clamavj).
 */
public class VirusScanClamavis extends AbstractVirusScan implements VirusScan {
	
	private static final Logger _LOGGER = Logger
			.getLogger(VirusScanClamavis.class.getName());

	private ClamScan clamav = null;

	/**
	 * Constructing this subclass first runs AbstractVirusScan's static block, so loadConfig has
	 * already set host, port and timeout before they are read here.
	 */
	public VirusScanClamavis() {
		clamav = new ClamScan(host, port, timeout);
	}

	@Override
	public boolean ping() {
		return clamav.ping();
	}

	@Override
	public boolean scan(String path) 
			throws VirusException, InfraException {
		
		File file = null;
		FileInputStream fis = null;
		// The result of scan(fis) is not needed: a virus or an error leaves as an exception after
		// finally closes the stream, so reaching the return means the scan passed.
		try {
			file = new File(path);
			fis = new FileInputStream(file);
			scan(fis);
		} catch (FileNotFoundException e) {
			_LOGGER.log(Level.WARNING,
					" path " + path + " NÃO PODE SER ESCANEADO!");
			e.printStackTrace();
			// A missing or unreadable file becomes InfraException, not VirusException, so callers
			// treat it as an infrastructure problem.
			throw new InfraException(
					_MSG_ERROR_INFRA
							+ " path " + path + " NÃO PODE SER ESCANEADO! "
							+ e.getMessage());
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException d) {
				_LOGGER.log(Level.WARNING,
					path + " NÃO DESCARREGADO DA MEMÓRIA!");
				d.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public boolean scan(byte[] bytes) 
			throws VirusException, InfraException {
		ScanResult result = null;
		try {
			result = clamav.scan(bytes);
			if (result.getStatus() == ScanResult.Status.FAILED) {
				printScanStatus(result, " scan(byte[]) ");
				throw new VirusException(
						"Status: " + result.getStatus().name()
						+ " Result: " + result.getResult(), result.getException());
			}
			if (result.getStatus() == ScanResult.Status.ERROR) {
				printScanStatus(result, " scan(byte[]) ");
				// Empty string when ClamScan attached no exception to the ERROR result.
				String strException = 
						(result.getException()!=null)
						?result.getException().getMessage()
						:"";
				throw new InfraException(
						_MSG_ERROR_INFRA
								+ " problema processamento " +
								"arquivo. "
								+ strException);
			}
		} catch (IOException e) {
			// An IOException from clamav.scan is also reported as InfraException, carrying its
			// message.
			_LOGGER.log(Level.WARNING,
					" ANTI-VÍRUS NÃO PODE ESCANEAR ARQUIVO!");
			e.printStackTrace();
			throw new InfraException(
					_MSG_ERROR_INFRA
							+ " ANTI-VÍRUS NÃO PODE ESCANEAR ARQUIVO! "
							+ e.getMessage());
		}
		return true;
	}

	@Override
	public boolean scan(InputStream is) 
			throws VirusException, InfraException {
		
		// Unlike the byte overload, this one catches no IOException.
		ScanResult result = clamav.scan(is);		
		if (result.getStatus() == ScanResult.Status.FAILED) {
			printScanStatus(result, " scan(InputStream) ");
			throw new VirusException(
					"Status: " + result.getStatus().name()
					+ " Result: " + result.getResult(),
					result.getException());
		}
		if (result.getStatus() == ScanResult.Status.ERROR) {
			printScanStatus(result, " scan(InputStream) ");
			String strException = 
					(result.getException()!=null)
					?result.getException().getMessage()
					:"";
			throw new InfraException(
					_MSG_ERROR_INFRA
							+ " problema processamento "
							+ "arquivo. "
							+ strException);
		}
		return true;
	}
}
