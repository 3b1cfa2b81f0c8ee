/*
 * Holds the anti-virus configuration shared by every scanner implementation and picks which one to
 * build. When the class is first loaded, the static block does one of two things. If the
 * skipVirusScan system property is true, it switches to the fake provider. Otherwise it reads
 * virusScan-conf.properties from the classpath and starts a background ping loop that mails
 * alerts. Subclasses read the static host, port and timeout in their constructors, so the config
 * is in place before any scanner exists.
 */
package br.evdalin.ccuec.ctmq.virusScan.impl;

import br.evdalin.ccuec.ctmq.virusScan.spec.InfraException;
import br.evdalin.ccuec.ctmq.virusScan.spec.VirusException;
import br.evdalin.ccuec.ctmq.virusScan.spec.VirusScan;

import com.philvarner.clamavj.ScanResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classe abstrata de apoio para factory de scanners anti-virus.
 * 
 *         Constrói configuração do serviço de detecção de virus.
 */
public abstract class AbstractVirusScan {

	private static final String _MSG_DESENV = "\n\n"
			+ "*** EXECUTANDO EM MODO DESENVOLVIMENTO: motor anti-virus do servidor não será acionado!"
			+ "\n\n";
	private static final String _MSG_CONFIG =
			" NÃO ENCONTRADO, USANDO CONFIG. DEFAULT! RECOMENDA-SE CONFIG. PARA ENVIO DE E-MAIL DE ALERTA!"
			+ "\n";
	private static final String _MSG_EOF_CONFIG =
			". Usando configurações default, porém sem endereços de e-mail para alerta!"
			+ "\n";
	private static final Logger _LOGGER = Logger
			.getLogger(AbstractVirusScan.class.getName());

	/**
	 * Looked up through the context class loader, so the file must be on the classpath, not at a
	 * filesystem path.
	 */
	private static final String _PROPERTIES_PATH = "virusScan-conf.properties";

	private static Properties props = null;
	
	/**
	 * Stay null when the properties lack para or cc; with a null TO list, MailHelper.alert returns
	 * without sending anything.
	 */
	protected static String[] alertMailsTo = null;
	protected static String[] alertMailsCc = null;

	/**
	 * Defaults kept when the properties file is missing or omits a key; 3310 is the usual ClamAV
	 * daemon port.
	 */
	protected static String host = "127.0.0.1";
	protected static int port = 3310;
	protected static int timeout = 120000;
	/**
	 * 1-> clamavis<br>
	 * -1-> desenvolvimento (use -DskipVirusScan para habilitar teste sem acionar AV)<br>
	 * ? -> outro Anti-virus
	 */
	protected static int provider = 1;
	
	// Mensagem base para repasse de erro
	protected static final String _MSG_ERROR_INFRA =
			"\n\nPROBLEMA INFRA-ESTRUTURA ANTI-VÍRUS: ";
	
	static {
		// Boolean.getBoolean is true only when the property's value is "true" in any case, e.g.
		// -DskipVirusScan=true; in that mode no config is read and no ping thread starts.
		if (Boolean.getBoolean("skipVirusScan")) {
			provider = -1;
			_LOGGER.log(Level.INFO, _MSG_DESENV);
		} else {
			// Config must load before autoTest, because the ping thread receives the alert address
			// arrays as they stand at that moment.
			loadConfig();
			autoTest();
		}
	}

	/**
	 * Ler configuração anti-virus do arquivo properties
	 */
	protected static void loadConfig() {
		InputStream is = null;
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			URL path = loader.getResource(_PROPERTIES_PATH);
			// A missing resource is turned into FileNotFoundException so that it shares the
			// handler that logs and keeps every default.
			if (path==null) {
				throw new FileNotFoundException();
			}
			is = path.openStream();
			props = new Properties();
			props.load(is);
			String strHost = props.getProperty("host");
			if (strHost != null && ! "127.0.0.1".equals(strHost.trim()) ) {
				host = strHost.trim();
			}
			String strPort = props.getProperty("port");
			if (strPort != null && ! "3310".equals(strPort.trim()) ) {
				// A non-numeric port, timeout or provider throws NumberFormatException, which
				// neither catch handles; raised from the static block, it surfaces as
				// ExceptionInInitializerError.
				port = Integer.parseInt(strPort.trim());
			}
			String strTimeout = props.getProperty("timeout");
			if (strTimeout != null && ! "120000".equals(strTimeout.trim()) ) {
				timeout = Integer.parseInt(strTimeout.trim());
			}
			String strTo = props.getProperty("para");
			if (strTo != null) {
				// Only the whole string is trimmed: a value like "x,y" yields two entries, and a
				// space after a comma stays at the start of the next entry.
				alertMailsTo = strTo.trim().split(",");
			}
			String strCc = props.getProperty("cc");
			if (strCc != null) {
				alertMailsCc = strCc.trim().split(",");
			}
			String strProvider = props.getProperty("anti-virus-provider");
			if (strProvider != null && ! "1".equals(strProvider.trim()) ) {
				provider = Integer.parseInt(strProvider.trim());
			}
			
			_LOGGER.log(Level.INFO, "\n\nANTI-VIRUS CONFIG.\n"
					+ "host = " + host + ", "
					+ "port = " + port + ", "
					+ "timeout = " + timeout + ", "
					+ "to = " + (alertMailsTo != null ? alertMailsTo.length : 0) + ", "
					+ "provider = " + provider
				);
		} catch (FileNotFoundException e) {
			_LOGGER.log(Level.SEVERE,
					"\n\n" + _PROPERTIES_PATH + _MSG_CONFIG);
			e.printStackTrace();
		} catch (IOException e) {
			_LOGGER.log(Level.SEVERE,
					"\n\n ERRO LEITURA " + _PROPERTIES_PATH
							+ _MSG_EOF_CONFIG);
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException f) {
				f.printStackTrace();
			}
		}
	}

	/**
	 * Como a interface está vulnerável a um erro transiente no serviço de
	 * detecção de vírus: serviço não responde, não foi inicializado: a construção
	 * da classe deve incluir um auto-teste e disparar o alerta do incidente - por
	 * email - diretamente à equipe de suporte da infraestrutura de TI.
	 */
	protected static void autoTest() {
		RunAutoTest autoTestRun = new RunAutoTest(
				alertMailsTo,
				alertMailsCc,
				_MSG_ERROR_INFRA,
				_LOGGER);
		// A daemon thread, so that the endless ping loop does not keep the JVM running once the
		// program that loaded this class ends.
		Thread thread = new Thread(autoTestRun);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Callers must pass at least one label in args, since args[0] is read unconditionally; a
	 * second label is appended when present.
	 */
	protected static void printScanStatus(ScanResult result,
			String... args) {
		StringBuilder stb = new StringBuilder();
		stb.append("\n====[RESULTADO]====\n");
		stb.append("\n " + args[0] + " " + (args.length > 1 ? args[1] : ""));
		stb.append("\nstring...: " + result.getResult());
		stb.append("\nsignature: " + result.getSignature());
		stb.append("\nstatus...: " + result.getStatus());
		stb.append("\nexception: " + result.getException());
		stb.append("\n===================\n\n");
		_LOGGER.log(Level.WARNING, stb.toString());
	}

	/**
	 * Any provider other than -1 yields VirusScanClamavis, and each call builds a new instance,
	 * which for ClamAV takes the host, port and timeout current at that moment.
	 */
	public static VirusScan getScanner() {
		VirusScan scanner = null;
		switch (provider) {
		case -1:
			scanner = new VirusScanFakeImpl();
			break;
		case 1:
			scanner = new VirusScanClamavis();
			break;
			
		default:
			scanner = new VirusScanClamavis();
			break;
		}
		return scanner;
	}

	/**
	 * Command-line helper that streams the file to scanner.scan and turns each outcome (clean,
	 * missing file, virus, infrastructure error) into a log line instead of throwing.
	 */
	private static void testVirusFromFile(
			VirusScan scanner,
			String path) {

		if (scanner == null) {
			_LOGGER.log(Level.SEVERE,
							"\n" + "numero-antivirus-provider não corresponde a nenhuma implementação!");
		}
		
		_LOGGER.log(Level.INFO, "\n\n...scanning...");
		File file = null;
		FileInputStream fis = null;

		try {
			file = new File(path);
			fis = new FileInputStream(file);
			// A false return is not logged; the implementations shown report problems by throwing
			// rather than by returning false.
			if (scanner.scan(fis) ) {
				_LOGGER.log(Level.WARNING,
						"\n arquivo " + path + " CHECADO E LIMPO!!!\n\n");
			}
		} catch (FileNotFoundException e) {
			_LOGGER.log(Level.WARNING,
					"\n arquivo " + path + " NÃO PODE SER ESCANEADO!");
			e.printStackTrace();
		} catch (VirusException e) {
			_LOGGER.log(Level.WARNING,
					"\n arquivo " + path + " VIRUS DETECTADO!!!\n\n");
		} catch (InfraException e) {
			_LOGGER.log(Level.WARNING,
					_MSG_ERROR_INFRA
							+ " processamento arquivo " + path);
			e.printStackTrace();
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
	}
	
	/**
	 * By the time main runs, the static block has already loaded the config and may have started
	 * the ping thread; args[1] only overrides provider for the scanner built here. For example,
	 * "path 1" scans with ClamAV, while "path -1" uses the fake, whose stream scan always reports
	 * the file clean.
	 */
	public static void main(String[] args) {
		VirusScan scanner = null;
		if (args!=null && args.length>0) {
			if (args.length>1) {
				provider = Integer.parseInt(args[1].trim());
			}
			scanner = getScanner();
			testVirusFromFile(scanner, args[0]);
		} else {
			_LOGGER.log(Level.INFO,
					"\nFORMAS DE USO: "
					+ "\n\t(a) java -cp mail-1.4.5.jar -jar virus-scan-1.0.0-SNAPSHOT.jar path-arquivo"
					+ "\n"
					+ "\n\t(b) java -cp mail-1.4.5.jar -jar virus-scan-1.0.0-SNAPSHOT.jar path-arquivo numero-anti-virus-provider"
					+ "\n");
		}
	}
}
