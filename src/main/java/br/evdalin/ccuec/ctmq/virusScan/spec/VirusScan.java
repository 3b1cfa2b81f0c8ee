/*
 * Contract for a scanner that can be pinged and can scan content given as a byte array, an
 * InputStream or a file name.
 */
package br.evdalin.ccuec.ctmq.virusScan.spec;

import java.io.InputStream;

public interface VirusScan {

	boolean ping();
	
	boolean scan(byte[] arquivo) throws VirusException, InfraException;

	boolean scan(InputStream stream) throws VirusException, InfraException;

	boolean scan(String fileName) throws VirusException, InfraException; 
	
}
