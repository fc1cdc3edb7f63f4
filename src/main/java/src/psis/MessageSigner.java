/*
 * Takes a SOAP envelope holding one DSS request, adds a ClaimedIdentity naming the signer's
 * certificate subject to the request's OptionalInputs, and signs the request with an enveloped XML
 * signature placed inside that ClaimedIdentity's SupportingInfo. signRequest drives the flow: it
 * checks the request type and profile, builds and attaches the ClaimedIdentity in the request's
 * DOM, locates the new SupportingInfo, hands it to sign, then wraps the signed request in a fresh
 * envelope. Only RequestBaseType and ArchiveIdentifierRequest inputs are accepted; other types
 * raise a RuntimeException.
 */
package src.psis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlsoap.schemas.soap.envelope.Body;
import org.xmlsoap.schemas.soap.envelope.EnvelopeDocument;

import src.psis.utils.AnyTypeHelper;
import src.psis.utils.X500NameUtils;

import x0Assertion.oasisNamesTcSAML1.NameIdentifierType;

import x0CoreSchema.oasisNamesTcDss1.AnyType;
import x0CoreSchema.oasisNamesTcDss1.ClaimedIdentityDocument;
import x0CoreSchema.oasisNamesTcDss1.RequestBaseType;

import x0ProfilesArchive.oasisNamesTcDss1.ArchiveIdentifierRequest;

/**
 * This class provides a method for adding an enveloped signature to a request
 * contained in a SOAP envelope. A ClaimedIdentity element is added to the
 * optional inputs of the request and the signature is placed in its
 * SupportingInfo.
 */
public class MessageSigner {

	/**
	 * This method signs with an enveloped signature a request, if the input is
	 * a RequestBaseType or an ArchiveIdentifierRequest.
	 * 
	 * @param notSignedRequest
	 *            SOAP envelope containing the request to be signed.
	 * @param signingCertificate
	 * @param signingKey
	 * @return SOAP envelope containing the signed request.
	 * @throws XmlException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static InputStream signRequest(InputStream notSignedRequest, X509Certificate signingCertificate,
			PrivateKey signingKey) throws XmlException, IOException, ParserConfigurationException {

		// Apache XML Security must be initialised before XMLSignature or Transforms are built; the
		// check skips repeat initialisation across calls.
		if (!Init.isInitialized()) {
			Init.init();
		}

		// The cast fails with ClassCastException if the stream does not parse as a SOAP Envelope
		// document.
		EnvelopeDocument envelope = (EnvelopeDocument) XmlObject.Factory.parse(notSignedRequest);
		// Only the first child of Body is treated as the request, and the output envelope carries
		// only that request; an empty child array makes the [0] index below throw.
		Body body = envelope.getEnvelope().getBody();

		// Recover request element.
		XmlObject request = AnyTypeHelper.getChildren(body)[0];

		// Detach request from body.
		request = AnyTypeHelper.detach(request);

		// Set XSS Profile in request.
		checkProfile(request);

		// Calculate ClaimedIdentity structure.
		NameIdentifierType ni = NameIdentifierType.Factory.newInstance();
		// The subject DN is serialized in RFC 2253 form with characters outside Basic Latin
		// hex-escaped; for a certificate whose DER subject lists C=ES, O=Org, CN=Test, the RDNs
		// are emitted in reverse, giving CN=Test,O=Org,C=ES.
		ni.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
		X500Principal subjectX500Principal = signingCertificate.getSubjectX500Principal();
		String name;
		try {
			name = X500NameUtils.serialize(subjectX500Principal.getEncoded(), X500NameUtils.Format.RFC2253, true);
		} catch (Exception e) {
			// Any serialization failure is rethrown as IOException so it fits the method's throws
			// clause; only the message text is carried.
			throw new IOException(e.toString());
		}
		ni.setStringValue(name);
		ClaimedIdentityDocument.ClaimedIdentity ci = ClaimedIdentityDocument.Factory.newInstance()
				.addNewClaimedIdentity();
		ci.setName(ni);
		// The SupportingInfo starts empty and becomes the parent of the Signature element in sign.
		ci.addNewSupportingInfo();

		// Add a new ClaimedIdentity structure in optional inputs with
		// supporting info empty.
		AnyType optionalInputs = prepareOptionalInputs(request);
		// ci lives in its own XMLBeans document, so its DOM node must be imported into the
		// request's document before appendChild accepts it; the deep import also copies the Name
		// and SupportingInfo children.
		Element adoptedChild = (Element) optionalInputs.getDomNode().getOwnerDocument()
				.importNode(ci.getDomNode(), true);
		optionalInputs.getDomNode().appendChild(adoptedChild);

		AnyTypeHelper.flush(request);

		// Crea el document XML amb la petició que s'ha de firmar.
		Document doc = request.getDomNode().getOwnerDocument();
		// Looked up after the DOM edit because the signature must go into the imported copy now
		// inside the request, not into ci.
		Element signatureElement = recoverSupportingInfoElement(request);

		// Signs in place, so afterwards the document element of doc contains the Signature.
		sign(doc, signatureElement, signingCertificate, signingKey);

		// Crear el document XML respost.
		EnvelopeDocument result = EnvelopeDocument.Factory.newInstance();
		Body resultBody = result.addNewEnvelope().addNewBody();
		Element documentElement = doc.getDocumentElement();
		// The signed element belongs to doc, so it is imported into the result's document before
		// being appended to the new Body.
		Node importedRequest = ((Document) result.getDomNode()).importNode(documentElement, true);
		resultBody.getDomNode().appendChild(importedRequest);

		// The whole signed envelope is buffered in memory and returned as a new stream positioned
		// at its start.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		result.save(byteArrayOutputStream);
		return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
	}

	/**
	 * Returns the request's existing OptionalInputs or creates one, so a request that already has
	 * OptionalInputs gets the new ClaimedIdentity added beside its current children.
	 */
	private static AnyType prepareOptionalInputs(XmlObject request) {
		AnyType optionalInputs;
		if (request instanceof RequestBaseType) {
			RequestBaseType castedRequest = (RequestBaseType) request;
			optionalInputs = castedRequest.getOptionalInputs();
			if (optionalInputs == null) {
				optionalInputs = castedRequest.addNewOptionalInputs();
			}
		} else if (request instanceof ArchiveIdentifierRequest) {
			ArchiveIdentifierRequest castedRequest = (ArchiveIdentifierRequest) request;
			optionalInputs = castedRequest.getOptionalInputs();
			if (optionalInputs == null) {
				optionalInputs = castedRequest.addNewOptionalInputs();
			}
		} else {
			throw new RuntimeException("The provided object type cannot be signed using this tool");
		}
		return optionalInputs;
	}

	/**
	 * Runs before any ClaimedIdentity is built, so an unsupported type fails early. A missing
	 * profile is set to XSS; a different profile only triggers a warning on stderr and signing
	 * continues with that profile unchanged.
	 */
	private static void checkProfile(XmlObject request) {
		if (request instanceof RequestBaseType) {
			RequestBaseType castedRequest = (RequestBaseType) request;
			if (castedRequest.getProfile() == null
					|| castedRequest.getProfile().equals("urn:oasis:names:tc:dss:1.0:profiles:XSS")) {
				castedRequest.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");
			} else {
				System.err.println("Signed request is only available at xss profile ");
			}
		} else if (request instanceof ArchiveIdentifierRequest) {
			ArchiveIdentifierRequest castedRequest = (ArchiveIdentifierRequest) request;
			if (castedRequest.getProfile() == null
					|| castedRequest.getProfile().equals("urn:oasis:names:tc:dss:1.0:profiles:XSS")) {
				castedRequest.setProfile("urn:oasis:names:tc:dss:1.0:profiles:XSS");
			} else {
				System.err.println("Signed request is only available at xss profile ");
			}
		} else {
			throw new RuntimeException("The provided object type cannot be signed using this tool");
		}
	}

	/**
	 * The algorithm follows the key type: RSA keys get rsa-sha1, DSA keys dsa-sha1, anything else
	 * aborts. The Signature is attached to signatureParent before signing, the single reference
	 * with URI "" covers the whole document, and the enveloped-signature transform removes the
	 * Signature itself from the digest before exclusive canonicalization with comments. Every
	 * failure, checked or not, comes back as a RuntimeException.
	 */
	private static void sign(Document doc, Element signatureParent, X509Certificate signingCertificate,
			PrivateKey privateKey) {
		try {
			String baseURI = "";
			String sigAlgId = null;
			if (privateKey instanceof RSAKey)
				sigAlgId = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			else if (privateKey instanceof DSAKey)
				sigAlgId = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
			else
				throw new RuntimeException("Unexpected Signing Key: " + privateKey.getClass());
			XMLSignature xmlSig = new XMLSignature(doc, baseURI, sigAlgId);
			Element sigElement = xmlSig.getElement();
			signatureParent.appendChild(sigElement);
			Transforms transforms = new Transforms(doc);
			transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
			transforms.addTransform("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
			xmlSig.addDocument(baseURI, transforms, "http://www.w3.org/2000/09/xmldsig#sha1");
			// The certificate is embedded in KeyInfo only when present; from signRequest it is
			// never null, since its subject was already read.
			if (signingCertificate != null)
				xmlSig.addKeyInfo(signingCertificate);
			xmlSig.sign(privateKey);
		} catch (Exception e) {
			throw new RuntimeException("Could not sign the Request", e);
		}
	}

	/**
	 * Searches relative to the request element and takes the last match as the ClaimedIdentity
	 * appended in signRequest, which is the final child of OptionalInputs; with no match the array
	 * index throws.
	 */
	private static Element recoverSupportingInfoElement(XmlObject rootElement) {
		String query = "declare namespace dss='urn:oasis:names:tc:dss:1.0:core:schema'; ./dss:OptionalInputs/dss:ClaimedIdentity/dss:SupportingInfo";
		XmlObject[] supportingInfos = rootElement.selectPath(query);
		return (Element) supportingInfos[supportingInfos.length - 1].getDomNode();
	}

}
