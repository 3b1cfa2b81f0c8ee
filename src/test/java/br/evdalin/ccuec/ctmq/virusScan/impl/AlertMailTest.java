/*
 * Checks that MailHelper.alert delivers alerts to an in-process GreenMail SMTP server, and that
 * the RunAutoTest watchdog mails one alert when clamd cannot be reached. Tests read delivered mail
 * through received(), which polls because delivery can finish after the sending call returns. The
 * watchdog test swaps the shared static AbstractVirusScan.port for a closed port and restores it
 * in finally, so later tests see the original port.
 */
package br.evdalin.ccuec.ctmq.virusScan.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.evdalin.ccuec.ctmq.util.MailHelper;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** GreenMail on 127.0.0.1:25, where MailHelper sends. */
class AlertMailTest {

	@RegisterExtension
	static final GreenMailExtension SMTP = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"));

	/** Mail to teste.br only: the watchdog that the class under test starts may mail root@localhost. */
	private static MimeMessage[] received() throws InterruptedException {
		MimeMessage[] messages = SMTP.getReceivedMessagesForDomain("teste.br");
		// Waits up to 100 rounds of 100 ms, about 10 s, and returns as soon as at least one
		// message for the domain has arrived.
		for (int i = 0; messages.length == 0 && i < 100; i++) {
			Thread.sleep(100);
			messages = SMTP.getReceivedMessagesForDomain("teste.br");
		}
		return messages;
	}

	@Test
	void alertReachesEveryToAndCc() throws Exception {
		MailHelper.alert(new String[] {"a@teste.br", "b@teste.br"}, new String[] {"c@teste.br"},
				"ANTI-VÍRUS NÃO ESTÁ RESPONDENDO", "CHECAR SE ESTÁ EXECUTANDO");
		MimeMessage[] messages = received();
		// GreenMail stores one copy per recipient: two To addresses plus one Cc gives 3, and every
		// copy carries the same recipient list.
		assertEquals(3, messages.length);
		assertEquals("[a@teste.br, b@teste.br, c@teste.br]",
				Arrays.toString(Arrays.stream(messages[0].getAllRecipients()).map(Address::toString).toArray()));
		assertEquals("ANTI-VÍRUS NÃO ESTÁ RESPONDENDO", messages[0].getSubject());
		assertEquals("CHECAR SE ESTÁ EXECUTANDO", messages[0].getContent());
	}

	@Test
	void alertWithoutToSendsNothing() throws Exception {
		MailHelper.alert(null, new String[] {"c@teste.br"}, "assunto", "mensagem");
		// A null To list suppresses sending even though a Cc is given.
		assertEquals(0, SMTP.getReceivedMessagesForDomain("teste.br").length);
	}

	@Test
	void watchdogMailsAlertWhenClamdDoesNotAnswer() throws Exception {
		int port = AbstractVirusScan.port;
		// Nothing listens on the port closedPort returns, so the watchdog's clamd check fails.
		AbstractVirusScan.port = VirusScanTest.closedPort();
		try {
			Thread watchdog = new Thread(new RunAutoTest(new String[] {"vigia@teste.br"}, null,
					AbstractVirusScan._MSG_ERROR_INFRA, Logger.getLogger(RunAutoTest.class.getName())));
			// As a daemon thread, the watchdog cannot keep the test JVM alive after the tests end.
			watchdog.setDaemon(true);
			watchdog.start();
			MimeMessage[] messages = received();
			assertEquals(1, messages.length);
			assertTrue(messages[0].getSubject().endsWith(
					"NÃO ESTÁ RESPONDENDO!!! UPLOAD DOCUMENTOS EM RISCO!!!"), messages[0].getSubject());
		} finally {
			AbstractVirusScan.port = port;
		}
	}
}
