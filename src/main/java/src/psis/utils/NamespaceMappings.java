/*
 * Holds one shared static map from namespace URI to prefix, filled at class load with three
 * entries; setMappings replaces that map for every caller, and getMappings returns the same
 * instance.
 */
package src.psis.utils;

import java.util.HashMap;
import java.util.Map;

public class NamespaceMappings {

	private static Map<String, String> mappings;

	static {
		Map<String, String> nsMappings = new HashMap<String, String>();
		nsMappings.put("http://uri.etsi.org/01903/v1.2.2#", "xades");
		nsMappings.put("http://www.w3.org/2000/09/xmldsig#", "ds");
		nsMappings.put("urn:oasis:names:tc:dss:1.0:core:schema", "dss");
		setMappings(nsMappings);
	}

	public static Map<String, String> getMappings() {
		return mappings;
	}

	public static void setMappings(Map<String, String> mappings) {
		NamespaceMappings.mappings = mappings;
	}

}
