/*
 * Signs a stored certificate validation request through MessageSignerTest.signRequest, then reuses
 * SignRequestTest's parsing and verification helpers.
 */
package src.psis.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Element;

import src.psis.SignRequestTest;

/**
 * Signs the driver's request with the driver's keystore.
 */
public class DriverTest {

	@Test
	public void signsCertificateValidationRequest() throws Exception {
		Element request = SignRequestTest.requestOf(MessageSignerTest
				.signRequest(getClass().getResourceAsStream("/src/PeticioValidacioCertificat.xml")));
		SignRequestTest.assertVerifies(request, "rsa-sha1");
		assertEquals("urn:oasis:names:tc:dss:1.0:profiles:XSS", request.getAttribute("Profile"));
		// The comma inside the organization value is escaped with a backslash, as RFC 2253
		// requires.
		assertEquals("CN=DSS Signer,O=Proves\\, S.L.,C=ES", request
				.getElementsByTagNameNS("urn:oasis:names:tc:dss:1.0:core:schema", "Name").item(0).getTextContent());
	}

}
