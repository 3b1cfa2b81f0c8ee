/*
 * Scanner chosen by getScanner when provider is -1; it never contacts an anti-virus daemon and
 * gives fixed answers. Ping is always false, the path overload always throws VirusException, and
 * the byte and stream overloads always return true, so both the virus and the clean paths can be
 * exercised locally.
 */
package br.evdalin.ccuec.ctmq.virusScan.impl;

import br.evdalin.ccuec.ctmq.virusScan.spec.InfraException;
import br.evdalin.ccuec.ctmq.virusScan.spec.VirusException;
import br.evdalin.ccuec.ctmq.virusScan.spec.VirusScan;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementação de detector de vírus "fake" para testes locais.
 */
public class VirusScanFakeImpl extends AbstractVirusScan implements VirusScan {

	private static final Logger _LOGGER = 
			Logger.getLogger(VirusScanFakeImpl.class.getName());

	private static final String _INFO_MSG =
			"\n\n*** EXECUTANDO EM MODO DESENVOLVIMENTO: "
			+ "motor anti-virus do servidor não será acionado."
			+ "\n\n";

	private static final String _INFO_MSG_VIRUS =
			" Status: simulação virus detectado no ambiente de desenvolvimento! ";
	
	public VirusScanFakeImpl() {}
	
	@Override
	public boolean ping() {
		// Because ping is always false, a RunAutoTest holding this scanner would send an alert on
		// every check.
		_LOGGER.log(Level.INFO, _INFO_MSG + " Retorno false por default!");
		return false;
	}

	@Override
	public boolean scan(String path) throws VirusException, InfraException {
		_LOGGER.log(Level.INFO, _INFO_MSG + " VirusException lançado!");
		// The cause wraps the development-mode message so that it shows up in the exception chain.
		throw new VirusException(_INFO_MSG_VIRUS, new Exception(_INFO_MSG));
	}

	@Override
	public boolean scan(byte[] bytes) throws VirusException, InfraException {
		_LOGGER.log(Level.INFO, _INFO_MSG + " Retorno true por default!");
		return true;
	}

	@Override
	public boolean scan(InputStream is) throws VirusException, InfraException {
		_LOGGER.log(Level.INFO, _INFO_MSG + " Retorno true por default!");
		return true;
	}

}
