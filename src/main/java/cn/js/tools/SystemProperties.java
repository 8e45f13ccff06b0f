/*
 * Prints every system property as key:value, then the current time in milliseconds without a
 * trailing newline.
 */
package cn.js.tools;

import java.util.Enumeration;
import java.util.Properties;

public class SystemProperties {
	public static void main(String[] args) {
		Properties pp = System.getProperties();
		Enumeration<?> er = pp.keys();
		while(er.hasMoreElements()) {
			Object key = er.nextElement();
			String value = pp.getProperty((String)key);
			System.out.println(key + ":" + value);
		}
		System.out.print(System.currentTimeMillis());
	}
}
