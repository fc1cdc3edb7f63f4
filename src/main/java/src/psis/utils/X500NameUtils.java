package src.psis.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.xml.security.utils.RFC2253Parser;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROutputStream;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.util.encoders.Hex;

/**
 * Provides some functions to manage X.500 DN's. X500 canonicalization can be
 * used on X500 DN, as RFC 2253 depecrates some unwise practices.
 * 
 * <ul>
 * <li>For more RFC2253 please see RFC-2253</li>
 * <li>For more RFC3641 please see RFC-3641 X.500 Canonicalization</li>
 * <li>For more about XMLDSIG DN serialization, see XMLDSIG</li>
 * </ul>
 * 
 * Perfect match can be done in same formats. For example,
 * <code>XMLDSIG</code> can only match <code>XMLDSIG</code> and
 * <code>RFC2253</code> matched <code>RFC2253</code>.
 */
public class X500NameUtils {

	/**
	 * Encoding that can be wanted as output. RFC2253 can also be RFC 3641 or
	 * LDAP canonicalization. XMLDSIG is the one used in XML signatures.
	 * <ul>
	 * <li>Spaces and #, "\" are escaped always.</li>
	 * <li>RFC 2253 depecrates the use of both + and ; (and even more) string
	 * representations.</li>
	 * </ul>
	 * 
	 */
	public enum Format {
		RFC2253, XMLDSIG;
	}

	private static HashMap<String, String> rfc2253AttributeTypes = new HashMap<String, String>();

	static {
		rfc2253AttributeTypes.put("2.5.4.3", "CN");
		rfc2253AttributeTypes.put("2.5.4.4", "SN");
		rfc2253AttributeTypes.put("2.5.4.6", "C");
		rfc2253AttributeTypes.put("2.5.4.7", "L");
		rfc2253AttributeTypes.put("2.5.4.8", "ST");
		rfc2253AttributeTypes.put("2.5.4.10", "O");
		rfc2253AttributeTypes.put("2.5.4.11", "OU");
		rfc2253AttributeTypes.put("2.5.4.12", "T");
		rfc2253AttributeTypes.put("2.5.4.42", "G");
		rfc2253AttributeTypes.put("2.5.4.9", "STREET");
		rfc2253AttributeTypes.put("1.2.840.113549.1.9.1", "E");
		rfc2253AttributeTypes.put("0.9.2342.19200300.100.1.25", "DC");
		rfc2253AttributeTypes.put("0.9.2342.19200300.100.1.1", "UID");
	}

	/**
	 * Serializes a X.500 DN according to the specified format. See
	 * {@link #serialize(byte[], Format, boolean)} for further details.
	 * <ul>
	 * <li>RFC 2253 depecrates the use of both + and ; (and even more) string
	 * representations. But still the method accepts LDAP string
	 * representations.</li>
	 * </ul>
	 * 
	 * @param principal
	 *            X.500 DN to be canonicalized.
	 * @param format
	 *            Specifies the canonicalization to be done.
	 * @param escapeNonPrintable
	 *            If true, unprintable characters will be escaped.
	 * @return Canonilized X.500 DN.
	 * @throws Exception
	 */
	public static String serialize(X500Principal principal, Format format, boolean escapeNonPrintable) throws Exception {
		return serialize(principal.getEncoded(), format, escapeNonPrintable);
	}

	/**
	 * Serializes a X.500 DN according to the specified format. The only
	 * formating allowed are RFC2253 and XMLDSIG.
	 * <p>
	 * RFC2253 format serializes the X.500 DN as desribed below;
	 * 
	 * <ul>
	 * <li>If the DN has a <code>0</code> length, then it's value is 0x30 0x00
	 * as it's empty</li>.
	 * <li>For more details see RFC-2253</li>
	 * </ul>
	 * </p>
	 * <p>
	 * XMLDSIG for serialization is defined as RFC2253 plus some allowed
	 * deviations (see XMLDSIG for further information.)
	 * </p>
	 * 
	 * @param encoded
	 *            DN to be canonicalized.
	 * @param format
	 *            One of {@link Format}.RFC2253 or {@link Format}.XMLDSIG.
	 * @param escapeNonPrintable
	 *            If true, unprintable characters will be escaped.
	 * @return Canonalized X.500 DN.
	 * @throws InvalidParameterException
	 *             The format is not RFC2253 or XMLDSIG.
	 * @throws Exception
	 *             If there are any problems with the DER encoding.
	 */
	public static String serialize(byte[] encoded, Format format, boolean escapeNonPrintable) throws Exception {
		try {
			if (Format.RFC2253.equals(format))
				return serialize2253(encoded, escapeNonPrintable);
			else if (Format.XMLDSIG.equals(format))
				return serializeXMLDSig(encoded, escapeNonPrintable);
			else
				throw new InvalidParameterException("Invalid serialization format: " + format);
		} catch (IOException e) {
			throw new Exception("Problems handling DER byte streams", e);
		}
	}

	private static String serializeXMLDSig(byte[] der, boolean escapeNonPrintable) throws Exception {
		String str2253 = serialize2253(der, escapeNonPrintable);
		return RFC2253Parser.rfc2253toXMLdsig(str2253);
	}

	private static String serialize2253(byte[] der, boolean escapeNonPrintable) throws Exception {
		ASN1InputStream is = new ASN1InputStream(new ByteArrayInputStream(der));
		ASN1Sequence rdnSequence = (ASN1Sequence) is.readObject();

		if (rdnSequence == null) {
			return "";
		}

		Enumeration relativeDistinguishedNames = rdnSequence.getObjects();
		if (!relativeDistinguishedNames.hasMoreElements()) {
			return "";
		}

		List<String> relativeDistinguishedNamesEncoding = new ArrayList<String>();

		while (relativeDistinguishedNames.hasMoreElements()) { // relative
																// identified
																// names
			ASN1Set relativeDistinguishedName = (ASN1Set) relativeDistinguishedNames.nextElement();
			if (relativeDistinguishedName == null) {
				throw new InvalidParameterException("No attribute type and value found.");
			}

			Enumeration attributeTypeAndValues = relativeDistinguishedName.getObjects();
			if (!attributeTypeAndValues.hasMoreElements()) {
				throw new InvalidParameterException("No attribute type and value found.");
			}

			StringBuilder rdnBuilder = new StringBuilder();
			while (attributeTypeAndValues.hasMoreElements()) {
				DERSequence attributeTypeAndValue = (DERSequence) attributeTypeAndValues.nextElement();
				String attributeTypeEncoding = getAttributeTypeEncoding(
						(DERObjectIdentifier) attributeTypeAndValue.getObjectAt(0));

				rdnBuilder.append(attributeTypeEncoding).append('=');

				if (attributeTypeEncoding.indexOf('.') > 0) { // es un OID
					Object attributeValueEncoding = getAttributeValueEncoding(attributeTypeAndValue.getObjectAt(1), true,
							escapeNonPrintable);
					if (attributeValueEncoding instanceof String) {
						rdnBuilder.append((String) attributeValueEncoding); // TODO Encoding?
					} else {
						rdnBuilder.append(encodeBinary((byte[]) attributeValueEncoding));
					}
				} else {
					Object attributeValueEncoding = getAttributeValueEncoding(attributeTypeAndValue.getObjectAt(1),
							false, escapeNonPrintable);
					if (attributeValueEncoding instanceof String) {
						rdnBuilder.append((String) attributeValueEncoding);
					} else {
						rdnBuilder.append(encodeBinary((byte[]) attributeValueEncoding));
					}
				}

				if (attributeTypeAndValues.hasMoreElements()) {
					rdnBuilder.append('+');
				}
			}

			relativeDistinguishedNamesEncoding.add(rdnBuilder.toString());
		}

		// Relative distinguished names must be backwards
		StringBuilder rdnSequenceBuilder = new StringBuilder();
		for (int i = relativeDistinguishedNamesEncoding.size() - 1; i > -1; i--) {
			rdnSequenceBuilder.append(relativeDistinguishedNamesEncoding.get(i));
			if (i > 0) {
				rdnSequenceBuilder.append(',');
			}
		}
		return rdnSequenceBuilder.toString();
	}

	private static String getAttributeTypeEncoding(DERObjectIdentifier identifier) {
		String oid = identifier.toString();
		String shortName = rfc2253AttributeTypes.get(oid);
		if (shortName == null) {
			return oid;
		}
		return shortName;
	}

	private static Object getAttributeValueEncoding(DEREncodable value, boolean forceBinaryEncoding,
			boolean escapeNonPrintable) throws Exception {
		if ((value instanceof DERString) && !forceBinaryEncoding) {
			StringBuilder attValueBuilder = new StringBuilder();
			String UTF8String = null;
			try {
				UTF8String = new String(((DERString) value).getString().getBytes("UTF8"), "UTF8");
			} catch (UnsupportedEncodingException e) {
				throw new Exception(e);
			}
			char[] UTF8CharArray = UTF8String.toCharArray();
			int firstCharacter = firstCharacter(UTF8String);
			int lastCharacter = lastCharacter(UTF8String);

			for (int i = 0; i < UTF8CharArray.length; i++) {
				char character = UTF8CharArray[i];
				// TODO: Key url-safe --> base64 (binary objects)
				// TODO: OIDs not defined in RFC2253??
				if (Character.isISOControl(character)) {
					attValueBuilder.append(hexaEscaping(new char[] { character }));
				} else if ((i < firstCharacter) || (i > lastCharacter)) {
					attValueBuilder.append('\\').append(character);
				} else {
					// non ISO control character
					if (firstCharacter == i && character == '#') {
						attValueBuilder.append('\\').append(character);
					} else if (needsEscaping(character)) {
						attValueBuilder.append('\\').append(character);
					} else if (!(Character.UnicodeBlock.of(character).equals(Character.UnicodeBlock.BASIC_LATIN))
							&& escapeNonPrintable) {
						// Characters outside Basic Latin are hex-escaped.
						attValueBuilder.append(hexaEscaping(new char[] { character }));
					} else {
						attValueBuilder.append(character);
					}
				}
			}
			return attValueBuilder.toString();
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			BEROutputStream beros = new BEROutputStream(bos);
			beros.writeObject(value);
			beros.flush();
			return bos.toByteArray();
		}
	}

	private static String encodeBinary(byte[] toByteArray) throws UnsupportedEncodingException {
		StringBuilder attValueBuilder = new StringBuilder();
		attValueBuilder.append('#');
		String hexString = new String(Hex.encode(toByteArray), "UTF8");
		attValueBuilder.append(hexString);
		return attValueBuilder.toString();
	}

	/*
	 * Encodes a character into an hexadecimal string as the RFC requires.
	 */
	private static String hexaEscaping(char[] characters) throws UnsupportedEncodingException {
		String hexString;
		StringBuilder tempBuilder = new StringBuilder();
		CharBuffer buffer = CharBuffer.wrap(characters);
		ByteBuffer bb = Charset.forName("UTF8").encode(buffer);
		// The backing array may be larger than the encoded bytes.
		byte[] utf8Bytes = new byte[bb.remaining()];
		bb.get(utf8Bytes);
		byte[] hexEncoded = Hex.encode(utf8Bytes);
		hexString = new String(hexEncoded, "UTF8");
		hexString = hexString.toUpperCase();
		char[] hexStringChars = hexString.toCharArray();
		for (int j = 0; j < hexStringChars.length; j++) {
			if (j % 2 == 0) {
				tempBuilder.append('\\');
			}
			tempBuilder.append(hexStringChars[j]);
		}
		return tempBuilder.toString();
	}

	private static final String CHARACTERS_TO_ESCAPE = ",+\"\\<>;";

	private static boolean needsEscaping(char character) {
		if (CHARACTERS_TO_ESCAPE.indexOf(character) != -1) {
			return true;
		}
		return false;
	}

	private static int firstCharacter(String s) {
		char chars[] = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if ((chars[i] != ' ') && (chars[i] != '\r') && (!Character.isISOControl(chars[i]))) {
				return i;
			}
		}

		return chars.length;
	}

	private static int lastCharacter(String s) {
		char chars[] = s.toCharArray();
		int firstCharacter = firstCharacter(s);
		if (firstCharacter == chars.length) {
			return -1;
		}

		for (int i = chars.length - 1; i >= firstCharacter; i--) {
			if ((chars[i] != ' ') && (chars[i] != '\r') && (!Character.isISOControl(chars[i]))) {
				return i;
			}
		}

		return -1;
	}
}
