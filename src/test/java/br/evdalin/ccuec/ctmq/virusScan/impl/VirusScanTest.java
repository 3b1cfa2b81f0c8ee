/*
 * Tests AbstractVirusScan.main, scanner selection, configuration loading and both VirusScan
 * implementations. main reports only through logging, so a handler is added to the
 * AbstractVirusScan logger before each test and removed after it, and the assertions search the
 * captured text. Tests that change the shared statics port, provider or alertMailsTo, or the
 * thread's context class loader, save the old value and restore it in finally. eicar() supplies
 * content the local clamd detects, and closedPort() supplies a port where connections fail;
 * AlertMailTest uses closedPort too.
 */
package br.evdalin.ccuec.ctmq.virusScan.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.evdalin.ccuec.ctmq.virusScan.spec.InfraException;
import br.evdalin.ccuec.ctmq.virusScan.spec.VirusException;
import br.evdalin.ccuec.ctmq.virusScan.spec.VirusScan;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the clamd that stubs/clamd/start leaves on 127.0.0.1:3310. */
class VirusScanTest {

	/**
	 * Logger.getLogger returns the same instance for the same name, so this is the logger
	 * AbstractVirusScan writes to. The static reference keeps the logger reachable;
	 * java.util.logging holds loggers weakly, and a collected logger would lose the added handler.
	 */
	private static final Logger LOGGER = Logger.getLogger(AbstractVirusScan.class.getName());
	private static final byte[] CLEAN = "documento limpo".getBytes();

	@TempDir
	Path dir;
	private final StringBuffer logged = new StringBuffer();
	private final Handler handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			// Only the raw message is kept, with no parameter substitution, so assertions match
			// the message text as logged.
			logged.append(record.getMessage());
		}
		@Override
		public void flush() {}
		@Override
		public void close() {}
	};

	/** The EICAR test string, taken from the signature kept for the local clamd. */
	static byte[] eicar() throws IOException {
		// Takes the text after the last ':' of the signature line and parses it as hex, so the
		// test bytes are exactly what the local clamd database matches.
		String ndb = Files.readString(Path.of("stubs/clamd/db/eicar.ndb")).trim();
		return HexFormat.of().parseHex(ndb.substring(ndb.lastIndexOf(':') + 1));
	}

	static int closedPort() throws IOException {
		// Port 0 makes the OS pick a free port. try-with-resources closes the socket before the
		// method returns, so nothing is listening there afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private String file(String name, byte[] content) throws IOException {
		return Files.write(dir.resolve(name), content).toString();
	}

	@BeforeEach
	void listen() {
		LOGGER.addHandler(handler);
	}

	@AfterEach
	void stopListening() {
		LOGGER.removeHandler(handler);
	}

	@Test
	void mainReportsCleanAndInfectedFile() throws IOException {
		String clean = file("limpo.txt", CLEAN);
		AbstractVirusScan.main(new String[] {clean});
		assertTrue(logged.toString().contains(clean + " CHECADO E LIMPO"), logged::toString);
		String infected = file("eicar.txt", eicar());
		AbstractVirusScan.main(new String[] {infected});
		assertTrue(logged.toString().contains(infected + " VIRUS DETECTADO"), logged::toString);
	}

	@Test
	void mainReportsMissingFileAndClamdDown() throws IOException {
		String missing = dir.resolve("nada.txt").toString();
		AbstractVirusScan.main(new String[] {missing});
		assertTrue(logged.toString().contains(missing + " NÃO PODE SER ESCANEADO"), logged::toString);
		String clean = file("limpo.txt", CLEAN);
		int port = AbstractVirusScan.port;
		// With clamd unreachable, main logs a processing-failure message naming the file instead
		// of a scan verdict.
		AbstractVirusScan.port = closedPort();
		try {
			AbstractVirusScan.main(new String[] {clean});
		} finally {
			AbstractVirusScan.port = port;
		}
		assertTrue(logged.toString().contains("processamento arquivo " + clean), logged::toString);
	}

	@Test
	void providerChoosesScanner() throws IOException {
		int provider = AbstractVirusScan.provider;
		try {
			String infected = file("eicar.txt", eicar());
			// The second argument, " -1 " with spaces around it, selects the development scanner,
			// which passes the EICAR file as clean. The later getScanner check shows that main
			// stores this choice in the static provider field.
			AbstractVirusScan.main(new String[] {infected, " -1 "});
			assertTrue(logged.toString().contains(infected + " CHECADO E LIMPO"), logged::toString);
			assertInstanceOf(VirusScanFakeImpl.class, AbstractVirusScan.getScanner());
			AbstractVirusScan.provider = 7;
			// Here provider 7 yields the ClamAV scanner.
			assertInstanceOf(VirusScanClamavis.class, AbstractVirusScan.getScanner());
		} finally {
			AbstractVirusScan.provider = provider;
		}
	}

	@Test
	void skipVirusScanReadsNoConfigAndStartsNoWatchdog() throws Exception {
		String infected = file("eicar.txt", eicar());
		// Runs in a separate JVM so that skipVirusScan is set from startup. The 30 s waitFor fails
		// the test if a non-daemon thread keeps that JVM alive. Merging stderr into stdout
		// captures the log output.
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-DskipVirusScan=true", "-cp", System.getProperty("java.class.path"),
				AbstractVirusScan.class.getName(), infected).redirectErrorStream(true).start();
		// The output pipe is drained before waitFor, so the child process cannot stall on a full
		// pipe buffer.
		String output = new String(java.getInputStream().readAllBytes());
		assertTrue(java.waitFor(30, TimeUnit.SECONDS), "a JVM sem watchdog deve terminar");
		assertTrue(output.contains("MODO DESENVOLVIMENTO"), output);
		assertTrue(output.contains(infected + " CHECADO E LIMPO"), output);
		// The absence of this text shows the configuration was never read.
		assertFalse(output.contains("ANTI-VIRUS CONFIG"), output);
	}

	@Test
	void clamavScansBytesStreamAndPath() throws Exception {
		VirusScan scanner = new VirusScanClamavis();
		// Succeeds only while the local clamd is running.
		assertTrue(scanner.ping());
		assertTrue(scanner.scan(CLEAN));
		assertTrue(scanner.scan(new ByteArrayInputStream(CLEAN)));
		assertTrue(scanner.scan(file("limpo.txt", CLEAN)));
		byte[] infected = eicar();
		// Each of the three input forms must throw VirusException, and its message must carry the
		// signature name from clamd's reply.
		for (VirusException e : new VirusException[] {
				assertThrows(VirusException.class, () -> scanner.scan(infected)),
				assertThrows(VirusException.class, () -> scanner.scan(new ByteArrayInputStream(infected))),
				assertThrows(VirusException.class, () -> scanner.scan(file("eicar.txt", infected)))}) {
			assertTrue(e.getMessage().contains("Eicar-Test-Signature"), e.getMessage());
		}
	}

	@Test
	void clamavReportsInfraProblems() throws Exception {
		// A missing file is an infrastructure problem, not a virus finding, even with clamd up.
		assertThrows(InfraException.class,
				() -> new VirusScanClamavis().scan(dir.resolve("nada.txt").toString()));
		int port = AbstractVirusScan.port;
		AbstractVirusScan.port = closedPort();
		VirusScan down;
		try {
			// port is restored before down is used, so these checks rely on the instance keeping
			// the port it had when constructed.
			down = new VirusScanClamavis();
		} finally {
			AbstractVirusScan.port = port;
		}
		assertFalse(down.ping());
		assertThrows(InfraException.class, () -> down.scan(CLEAN));
		assertThrows(InfraException.class, () -> down.scan(new ByteArrayInputStream(CLEAN)));
	}

	@Test
	void developmentScannerOutcomes() throws Exception {
		// The development scanner answers the opposite way: ping is false, bytes and streams pass
		// even with EICAR content, and a path scan throws VirusException even for clean content.
		VirusScan fake = new VirusScanFakeImpl();
		assertFalse(fake.ping());
		assertTrue(fake.scan(eicar()));
		assertTrue(fake.scan(new ByteArrayInputStream(eicar())));
		assertThrows(VirusException.class, () -> fake.scan(file("limpo.txt", CLEAN)));
	}

	@Test
	void loadConfigReadsPropertiesAndKeepsDefaultsWithoutThem() throws IOException {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		int port = AbstractVirusScan.port;
		String[] to = AbstractVirusScan.alertMailsTo;
		try {
			// A null parent makes this loader find resources only in the temp dir. The first
			// loadConfig call therefore finds no properties file.
			thread.setContextClassLoader(new URLClassLoader(new URL[] {dir.toUri().toURL()}, null));
			AbstractVirusScan.loadConfig();
			assertEquals(port, AbstractVirusScan.port);
			// For arrays, assertEquals compares references, so this proves loadConfig left the
			// same array in place rather than an equal copy.
			assertEquals(to, AbstractVirusScan.alertMailsTo);
			Files.writeString(dir.resolve("virusScan-conf.properties"),
					"port=3999\npara=a@teste.br,b@teste.br\n");
			AbstractVirusScan.loadConfig();
			assertEquals(3999, AbstractVirusScan.port);
			// The comma-separated para value splits into two alert addresses.
			assertEquals(2, AbstractVirusScan.alertMailsTo.length);
		} finally {
			thread.setContextClassLoader(loader);
			AbstractVirusScan.port = port;
			AbstractVirusScan.alertMailsTo = to;
		}
	}
}
