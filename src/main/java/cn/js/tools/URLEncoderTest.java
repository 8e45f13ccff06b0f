/*
 * Encodes one string under three charsets; its only character outside letters, digits and hyphens
 * is '|', so all three outputs are identical, with each '|' as %7C.
 */
package cn.js.tools;

import java.net.URLEncoder;

public class URLEncoderTest {
	public static void main(String[] args) throws Exception {
		String str = "f0a4f103-9f3a-4afd-ad8c-27f0723475b2|dd1e1443-1ac5-4c34-a508-66f172802ba9";
		System.out.println(URLEncoder.encode(str, "GBK"));
		System.out.println(URLEncoder.encode(str, "iso8859-1"));
		System.out.println(URLEncoder.encode(str, "UTF-8"));
	}
}
