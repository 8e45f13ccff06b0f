/*
 * Sets a file's modification time ten days ahead, since 864000000 ms is 10 × 86400000.
 */
package cn.js.tools;

import java.io.File;

public class FileTest {
	public static void main(String[] args) {
		File f = new File("D:\\OSI.txt");
		long ln = System.currentTimeMillis() + 864000000;
		f.setLastModified(ln);
		System.out.println(ln);
	}
}
