/*
 * Runs forever on the daemon thread started by AbstractVirusScan.autoTest, pinging a scanner from
 * getScanner every 20 minutes (20 * 60 * 1000 = 1,200,000 ms). A failed ping mails the TO and CC
 * lists through MailHelper.alert, with the local host name in the body, and logs the same subject;
 * a good ping logs a timestamp.
 */
package br.evdalin.ccuec.ctmq.virusScan.impl;

import br.evdalin.ccuec.ctmq.util.MailHelper;
import br.evdalin.ccuec.ctmq.virusScan.spec.VirusScan;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Verifica a cada 20 minutos se o serviço de verificação de vírus está
 * respondendo e alerta por e-mail quando não estiver.
 */

public class RunAutoTest implements  Runnable {

	private static final String _MSG_SUBJECT =
			" NÃO ESTÁ RESPONDENDO!!!"
			+ " UPLOAD DOCUMENTOS EM RISCO!!!";
	
	private static final String _MSG_BODY =
			"CHECAR URGENTE SE ANTI-VIRUS ESTÁ EXECUTANDO EM: ";
	
	private static SimpleDateFormat _sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/**
	 * Arrays are kept as the references passed in, so they reflect the config as it was when
	 * autoTest ran.
	 */
	private final String[] alertMailsTo;
	private final String[] alertMailsCc;
	private final String msgError;
	private final Logger logger;
	
	public RunAutoTest(String[] alertMailsTo,
			String[] alertMailsCc,
			String msgError,
			Logger logger) {
		this.alertMailsTo = alertMailsTo;
		this.alertMailsCc = alertMailsCc;
		this.msgError = msgError;
		this.logger = logger;
	}

	@Override
	public void run() {
		VirusScan scanner = AbstractVirusScan.getScanner();		
		while (true) {
			try {
				if (! scanner.ping()) {
					// Left empty when the local host name cannot be resolved, so the alert still
					// goes out.
					String hostName = "";
					try {
						hostName = InetAddress.getLocalHost().getHostName();          
					} catch (UnknownHostException e) { 
						e.printStackTrace();
					}
					MailHelper.alert(alertMailsTo,
							alertMailsCc,
							msgError + _MSG_SUBJECT,
							_MSG_BODY + hostName + ". AVISAR DDS / DSSOF.");
					logger.log(Level.INFO,
							msgError + _MSG_SUBJECT + ". AVISAR DDS / DSSOF.\n\n");
				} else {
					logger.log(Level.INFO,
							"\n\n***** INFRA ANTI-VIRUS RESPONDENDO OK!!! " 
							+ _sdf.format(new Date().getTime()));
				}
				// 20 min
				Thread.sleep(20 * 60 * 1000);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the loop continues and pings again at once, so
				// interrupting cannot stop this thread.
				logger.log(Level.INFO,
						"\n\n***** Thread de espera para checar anti-virus interrompida: "
						+ e.getMessage());
			}
		}
	}

}
