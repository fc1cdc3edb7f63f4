/*
 * Runs a manual signing check: main loads an XML request from the classpath, signs it through
 * MessageSigner with a key and certificate read from a PKCS#12 file, and writes the signed
 * envelope to a file. signRequest opens the keystore from a path relative to the working directory
 * and uses its first alias for both certificate and private key, with the store password doubling
 * as the key password.
 */
package src.psis.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlbeans.XmlException;

import src.psis.MessageSigner;
import src.psis.utils.StreamUtils;

public class MessageSignerTest {

	private static final String p12Path = "src/CATCert_DSS.p12";
	private static final String p12Pass = "<keystore-password>";

	public static void main(String args[]) throws Exception {

		InputStream requestToBeSigned = ClassLoader.getSystemResourceAsStream("src/PeticioValidacioCertificat.xml");

		InputStream signedRequest = signRequest(requestToBeSigned);

		FileOutputStream fos = new FileOutputStream("c:\\PeticioValidacioCertificatSignada.xml");

		fos.write(StreamUtils.getBytesFromStream(signedRequest));
		fos.flush();
		fos.close();
	}

	public static InputStream signRequest(InputStream toBeSigned) throws KeyStoreException, IOException,
			NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, XmlException,
			ParserConfigurationException {

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream fileInputStream = new FileInputStream(p12Path)) {
			keyStore.load(fileInputStream, p12Pass.toCharArray());
		}

		// An empty keystore makes nextElement throw NoSuchElementException; with several entries,
		// the one used is whichever the keystore enumerates first.
		String alias = keyStore.aliases().nextElement();
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, p12Pass.toCharArray());

		return MessageSigner.signRequest(toBeSigned, certificate, key);
	}
}
