/*
 * Runs an external converter on one document with a fixed output path and waits; exit code 0
 * prints Success, anything else Failure.
 */
package cn.js.tools;

public class Pdf2Swf {
	private static String pdf = "E:\\Documents\\PM系统设备管理模块外包合同.doc";
	public static void main(String[] args) throws Exception {
		String cmd = "F:\\tools\\FlashPaper2.2\\FlashPrinter \"" + pdf + "\" -o \"C:\\a.swf\"";
		Process p = Runtime.getRuntime().exec(cmd);
		int st = p.waitFor();
		if(st == 0) {
			System.out.println("Success");
		} else {
			System.out.println("Failure");
		}
	}
}
