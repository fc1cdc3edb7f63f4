/*
 * Drives MessageSigner.signRequest end to end. sign wraps a request fragment in a SOAP envelope,
 * signs it with a key and certificate from a PKCS12 test keystore, and hands the output to
 * requestOf, which parses it back to the request element. Each test then uses assertVerifies to
 * check that the XML signature validates, and inspects the Profile attribute and the child order
 * the signer produced. assertFails covers the key types and element types that the signer rejects.
 */
package src.psis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xmlbeans.XmlObject;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlsoap.schemas.soap.envelope.EnvelopeDocument;

import src.psis.utils.AnyTypeHelper;
import src.psis.utils.StreamUtils;

/**
 * Signs hand-made envelopes through {@link MessageSigner#signRequest} and
 * verifies the signed requests as a receiver would.
 */
public class SignRequestTest {

	/**
	 * DSS core namespace, used to look up elements such as Name regardless of their prefix.
	 */
	private static final String DSS = "urn:oasis:names:tc:dss:1.0:core:schema";
	/**
	 * Profile value that the signer is expected to set when the request carries no profile of its
	 * own.
	 */
	private static final String XSS = "urn:oasis:names:tc:dss:1.0:profiles:XSS";

	@Test
	public void signsCoreRequest() throws Exception {
		// Expected result: OptionalInputs is inserted before the existing SignatureObject and
		// holds a Name carrying the rsa certificate's subject in X509SubjectName format.
		Element request = sign("<dss:VerifyRequest><dss:SignatureObject><dss:Other><ds:X509Data><ds:X509Certificate>"
				+ "AAAA</ds:X509Certificate></ds:X509Data></dss:Other></dss:SignatureObject></dss:VerifyRequest>", "rsa");
		assertVerifies(request, "rsa-sha1");
		assertEquals(XSS, request.getAttribute("Profile"));
		Element name = (Element) request.getElementsByTagNameNS(DSS, "Name").item(0);
		assertEquals("CN=Test RSA,O=Security", name.getTextContent());
		assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName", name.getAttribute("Format"));
		assertChildren(request, "OptionalInputs", "SignatureObject");
	}

	@Test
	public void signsArchiveRequest() throws Exception {
		// A request from a namespace other than DSS core still gets the XSS profile, with
		// ClaimedIdentity as the first element inside its first child.
		Element request = sign("<arch:ArchiveIdentifierRequest xmlns:arch='urn:oasis:names:tc:dss:1.0:profiles:archive'/>",
				"rsa");
		assertVerifies(request, "rsa-sha1");
		assertEquals(XSS, request.getAttribute("Profile"));
		assertEquals("dss:ClaimedIdentity", first(first(request)).getTagName());
	}

	@Test
	public void keepsOtherProfileAndOptionalInputs() throws Exception {
		// System.err is swapped for a buffer to capture the warning printed for a non-XSS profile,
		// and the finally block restores it even when signing throws.
		PrintStream err = System.err;
		ByteArrayOutputStream warning = new ByteArrayOutputStream();
		System.setErr(new PrintStream(warning, true));
		Element request;
		try {
			request = sign("<SignRequest xmlns='" + DSS + "' Profile='urn:other'><OptionalInputs><Kept/></OptionalInputs>"
					+ "<InputDocuments/></SignRequest>", "dsa");
		} finally {
			System.setErr(err);
		}
		assertVerifies(request, "dsa-sha1");
		assertEquals("urn:other", request.getAttribute("Profile"));
		assertTrue(warning.toString().contains("only available at xss profile"));
		assertChildren(request, "OptionalInputs", "InputDocuments");
		// ClaimedIdentity is appended after the existing Kept element rather than replacing the
		// OptionalInputs content.
		assertChildren(first(request), "Kept", "ClaimedIdentity");
	}

	@Test
	public void refusesOtherKeysAndRequests() throws Exception {
		// The key under the ec alias is refused, and dss:Other is not a request type the signer
		// accepts; both must fail with these exact messages.
		assertFails("<dss:VerifyRequest/>", "ec", "Could not sign the Request");
		assertFails("<dss:Other/>", "rsa", "The provided object type cannot be signed using this tool");
	}

	/**
	 * Checks the signature of a request taken out of its envelope, once with a
	 * plain DOM and once through {@link AnyTypeHelper#detach}.
	 * 
	 * @param request
	 *            the signed request, still in its envelope.
	 * @param method
	 *            the expected signature method, such as rsa-sha1.
	 * @throws Exception
	 *             if the signature cannot be read.
	 */
	public static void assertVerifies(Element request, String method) throws Exception {
		// The request is deep-imported alone into a fresh document, so its signature is checked
		// without the envelope around it, as a receiver that extracts the request would check it.
		Document plain = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		plain.appendChild(plain.importNode(request, true));
		// The cast to EnvelopeDocument holds only when the XMLBeans SOAP envelope types are
		// loaded, so parsing yields a typed document.
		XmlObject envelope = XmlObject.Factory.parse(request.getOwnerDocument());
		XmlObject detached = AnyTypeHelper
				.detach(AnyTypeHelper.getChildren(((EnvelopeDocument) envelope).getEnvelope().getBody())[0]);
		for (Document document : new Document[] { plain, detached.getDomNode().getOwnerDocument() }) {
			// The first xmldsig Signature element is used, and the empty base URI means references
			// resolve only inside the document.
			XMLSignature signature = new XMLSignature((Element) document.getElementsByTagNameNS(
					"http://www.w3.org/2000/09/xmldsig#", "Signature").item(0), "");
			assertEquals("http://www.w3.org/2000/09/xmldsig#" + method, signature.getSignedInfo().getSignatureMethodURI());
			// Verifying with the certificate taken from KeyInfo also asserts that the signer
			// embedded its certificate there.
			assertTrue(signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate()));
		}
	}

	/**
	 * Parses a signed envelope.
	 * 
	 * @param envelope
	 *            the envelope that {@link MessageSigner#signRequest} returned.
	 * @return the request in its Body.
	 * @throws Exception
	 *             if the envelope cannot be parsed.
	 */
	public static Element requestOf(InputStream envelope) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS finds nothing and getLocalName
		// returns null, and the assertions would fail.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(envelope);
		// Envelope, then its first element (Body when no Header precedes it), then the request
		// inside Body.
		return first(first(document.getDocumentElement()));
	}

	private static Element sign(String request, String alias) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The aliases rsa, dsa and ec share the store's password for their keys.
		keyStore.load(SignRequestTest.class.getResourceAsStream("/keys.p12"), "changeit".toCharArray());
		String envelope = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' xmlns:dss='" + DSS
				+ "' xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><soap:Body>" + request + "</soap:Body></soap:Envelope>";
		InputStream signed = MessageSigner.signRequest(new ByteArrayInputStream(envelope.getBytes("UTF-8")),
				(X509Certificate) keyStore.getCertificate(alias),
				(PrivateKey) keyStore.getKey(alias, "changeit".toCharArray()));
		return requestOf(new ByteArrayInputStream(StreamUtils.getBytesFromStream(signed)));
	}

	/**
	 * Only RuntimeException is caught. The AssertionError from fail and any checked exception
	 * escape and fail the test.
	 */
	private static void assertFails(String request, String alias, String message) throws Exception {
		try {
			sign(request, alias);
			fail("signed " + request);
		} catch (RuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	private static void assertChildren(Element parent, String... names) {
		StringBuilder children = new StringBuilder();
		// Every sibling after the first element is listed, so a text node between elements adds "
		// null" and breaks the match.
		for (Node child = first(parent); child != null; child = child.getNextSibling()) {
			children.append(' ').append(child.getLocalName());
		}
		// For OptionalInputs and SignatureObject both sides read " OptionalInputs
		// SignatureObject"; the leading space mirrors the loop's output.
		assertEquals(" " + String.join(" ", names), children.toString());
	}

	/**
	 * Skips text and comment nodes. Returns null when the parent has no element child.
	 */
	private static Element first(Node parent) {
		Node child = parent.getFirstChild();
		while (child != null && !(child instanceof Element)) {
			child = child.getNextSibling();
		}
		return (Element) child;
	}

}
