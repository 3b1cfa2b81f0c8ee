package br.evdalin.ccuec.ctmq.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Classe para ajudar a alertar equipe DDS - DSSOF para problemas graves.
 * Exemplo: anti-virus fora do ar.
 */
public class MailHelper {
	
	private static final String _MSG = "\n\n"
			+ " *** NÃO FOI POSSÍVEL ENVIAR E-MAIL DE ALERTA AVISANDO PROBLEMA COMUNICAÇÃO COM DAEMON ANTI-VIRUS."
			+ " AVISE POR FAVOR A DDS E DSSOF! ***"
			+ "\n\n";
	
	private static final Logger _LOGGER = Logger.getLogger(MailHelper.class.getName());

	/**
	 * 
	 * @param recipients lista de emails do TO
	 * @param copyRecipients lista de emails do CC
	 * @param subject assunto
	 * @param message corpo do alerta por email
	 */
	public static void alert(String[] recipients,
			String[] copyRecipients,
			String subject,
			String message) {
		
		try {
			// A null TO list ends the call silently, so no mail is sent when the config has no
			// "para" entry. A null or empty CC list is allowed below.
			if (recipients == null) return;
			
			// Setup mail server
			Properties props = new Properties();
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.host", "localhost");
			props.put("mail.smtp.port", 25);
			props.put("mail.mime.charset", "ISO-8859-1");
			props.put("mail.user", "nobody");
			
			// Get session
			Session mailSession = Session.getInstance(props, null);

			// Create message
			MimeMessage email = new MimeMessage(mailSession);
			// The subject may hold accented text, so it is encoded with the same ISO-8859-1
			// charset set for the session.
			String strEncodedSubject = MimeUtility
					.encodeText(subject, "ISO-8859-1", null);
			email.setSubject(strEncodedSubject, "ISO-8859-1");
			email.setSentDate(new Date());
			email.setContent(message, "text/plain; charset=ISO-8859-1");
			email.setHeader("X-Mailer", "MailCCUEC");
					
			// Get recipients
			int ind = 0;
					
			Address[] arrayTo = new Address[recipients.length];
			for (String to : recipients) {
				// Each address is parsed here, so one malformed entry throws and aborts the whole
				// send. The catch below only logs it.
				arrayTo[ind] = new InternetAddress(to);
				ind++;
			}
			email.setRecipients(Message.RecipientType.TO, arrayTo);

			// Get cc
			if ( copyRecipients!=null && copyRecipients.length>0 ) {
				List<Address> adressesCc = new ArrayList<Address>();
				for (String cc : copyRecipients) {
					adressesCc.add(new InternetAddress(cc));
				}
				email.setRecipients(Message.RecipientType.CC,
						adressesCc.toArray(new Address[adressesCc.size()]));
			}

			// Send message
			Transport.send(email);
		} catch (MessagingException e) {
			// Errors never reach the caller. It cannot tell whether the alert went out, and only
			// this log line records the failure.
			_LOGGER.log(Level.SEVERE, _MSG);
			e.printStackTrace();
		} catch (Exception e) {
			_LOGGER.log(Level.SEVERE, _MSG);
			e.printStackTrace();
		}
	}
}
