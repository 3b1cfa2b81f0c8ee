/*
 * Checked exception that carries a message and a separate underlying Exception.
 */
package br.evdalin.ccuec.ctmq.virusScan.spec;

public class VirusException extends Exception {
	
	private static final long serialVersionUID = 8880016894540522625L;
	private final String msg;
	/**
	 * Kept apart from the Throwable cause, which super() leaves unset, so getCause() returns null;
	 * read it through getError().
	 */
	private final Exception error;

	public VirusException(String mensagem, Exception error) {
		super();
		this.msg = mensagem;
		this.error = error;
	}

	public Exception getError() {
		return error;
	}
	
	@Override
	public String getMessage() {
		return msg;
	}
}
