/*
 * Checks X500NameUtils.serialize for each Format and for the flag that escapes characters outside
 * Basic Latin, using names built with X500Principal.
 */
package src.psis.utils;

import static org.junit.Assert.assertEquals;

import java.security.InvalidParameterException;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

import src.psis.utils.X500NameUtils.Format;

/**
 * Serializes distinguished names through {@link X500NameUtils#serialize}.
 */
public class X500NameUtilsTest {

	@Test
	public void serializesInRfc2253() throws Exception {
		assertEquals("CN=a+UID=b,O=c,C=ES", rfc2253("CN=a+UID=b,O=c,C=ES"));
		// The EMAILADDRESS keyword is written back as E.
		assertEquals("E=a@b.c,CN=x", rfc2253("EMAILADDRESS=a@b.c,CN=x"));
		// An attribute with no known keyword comes out as its OID followed by # and the hex of its
		// encoded value.
		assertEquals("1.2.3.4=#130576616c7565,CN=x", rfc2253("1.2.3.4=value,CN=x"));
	}

	@Test
	public void escapesSpecialCharacters() throws Exception {
		String special = "CN=a\\,b\\+c\\\"d\\\\e\\<f\\>g\\;h,O=\\#x,OU=\\ lead,L=trail\\ ";
		assertEquals(special, rfc2253(special));
	}

	@Test
	public void escapesCharactersOutsideBasicLatinOnRequest() throws Exception {
		X500Principal name = new X500Principal("CN=Cataluña,O=Àrea");
		// With the flag true, each non-ASCII character becomes its UTF-8 bytes escaped in hex, so
		// ñ gives \C3\B1.
		assertEquals("CN=Catalu\\C3\\B1a,O=\\C3\\80rea", X500NameUtils.serialize(name, Format.RFC2253, true));
		assertEquals("CN=Cataluña,O=Àrea", X500NameUtils.serialize(name, Format.RFC2253, false));
	}

	@Test
	public void serializesXmldsigForm() throws Exception {
		// The XMLDSIG form writes the escaped leading space as \20 rather than as a backslash and
		// a space.
		assertEquals("CN=\\20lead,O=x", X500NameUtils.serialize(new X500Principal("CN=\\ lead,O=x"), Format.XMLDSIG, true));
	}

	@Test(expected = InvalidParameterException.class)
	public void serializesEmptyNameAndRefusesMissingFormat() throws Exception {
		// The empty-name check runs first. If it failed, the AssertionError would not match the
		// expected exception, and the test would fail.
		assertEquals("", rfc2253(""));
		X500NameUtils.serialize(new X500Principal("CN=x"), null, true);
	}

	private static String rfc2253(String name) throws Exception {
		return X500NameUtils.serialize(new X500Principal(name), Format.RFC2253, true);
	}

}
