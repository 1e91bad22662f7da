/*
 * Checks that StringUtils.urlEncode writes spaces as %20, not '+', and escapes <, >, & and /.
 */
package com.meldenor.a.v5.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void urlEncodedTextKeepsItsSpacesEncoded() {
		String encoded = StringUtils.urlEncode("<p>Finish 3 topics & win</p>");
		assertEquals("%3Cp%3EFinish%203%20topics%20%26%20win%3C%2Fp%3E", encoded);
	}
}
