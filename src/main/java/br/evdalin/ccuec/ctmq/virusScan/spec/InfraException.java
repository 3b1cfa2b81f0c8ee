/*
 * Checked exception that keeps its message in its own field, because the no-argument super()
 * leaves Throwable's message null.
 */
package br.evdalin.ccuec.ctmq.virusScan.spec;

public class InfraException extends Exception {

	private static final long serialVersionUID = 4995974488973297457L;
	private final String msg;
	
	public InfraException(String mensagem) {
		super();
		this.msg = mensagem;
	}
	
	@Override
	public String getMessage() {
		return msg;
	}
}
