/*
 * Runs each tool's main and checks what it prints and the files it leaves behind. output swaps
 * System.out for a UTF-8 stream over a byte buffer and restores the original in finally, even when
 * main throws. write saves UTF-8 text to a file a tool reads.
 */
package cn.js.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Runs the tools' mains in the working folder (target/work) on files made for them.
 */
public class ToolsTest
{
	/**
	 * Lets a lambda wrap a main that throws checked exceptions, which Runnable does not allow.
	 */
	interface Main
	{
		void run() throws Exception;
	}

	static String output(Main main) throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try
		{
			main.run();
		}
		finally
		{
			System.setOut(out);
		}
		// The bytes are decoded as UTF-8, the same charset the stream wrote, so Chinese output
		// compares equal.
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	static void write(String file, String text) throws Exception
	{
		Files.write(Paths.get(file), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void cipherTestEncryptsAndDecryptsTheFile() throws Exception
	{
		write("F:\\mingwen.txt", "明文 plain text");
		assertEquals("明文 plain text", output(() -> CipherTest.main(null)).trim());
		byte[] secret = Files.readAllBytes(Paths.get("F:\\miwen.dat"));
		// 24 bytes is the 17 UTF-8 bytes of the plain text rounded up to the next multiple of 8.
		assertEquals(24, secret.length);
		// ISO-8859-1 maps every byte to one char, so this checks that the plain text bytes do not
		// appear in the file.
		assertFalse(new String(secret, StandardCharsets.ISO_8859_1).contains("plain"));
	}

	@Test
	public void excelWriterThenReaderShowsTheReport() throws Exception
	{
		// Deleting first ensures the reader sees the file the writer has just made.
		new File("D:\\report.xls").delete();
		ExcelWriterTest.main(null);
		String[] lines = output(() -> ExcelReaderTest.main(null)).split("\n");
		assertEquals("", lines[0]);
		assertEquals("\t\t序号\t学生姓名\t学号", lines[1]);
		assertEquals("\t\t10\t张三 9\tNo. 9", lines[11]);
		assertTrue(lines[12].matches("\t{5}\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
	}

	@Test
	public void md5AndRsa() throws Exception
	{
		assertEquals("AFD4B5FC40425019796D14880B7378F8", output(() -> MD5Test.main(null)).trim());
		String[] lines = output(() -> RSATest.main(null)).split("\n");
		assertEquals(lines[1], lines[3]);
		assertEquals("我们都很好！邮件：@sina.com", lines[8]);
		assertEquals(lines[8], lines[9]);
	}

	@Test
	public void templateDrawTestPrintsTheValues() throws Exception
	{
		// The template's ${name} marks select the text at the same place in the page; the page has
		// a space before <form and several spaces before action, and extraction still succeeds.
		write("login2007.tpl", "<title>${title}</title>\n<form action=\"${action}\">\n${fields}</form>\n");
		write("E:\\login2007.jsp", "<title>Login</title> <form   action=\"logon.do\">\n<input name=\"u\"/>\n</form>\n");
		String out = output(() -> TemplateDrawTest.main(null));
		assertEquals("\n===========================> title\n\nLogin\n\n===========================> action\n\nlogon.do\n"
				+ "\n===========================> fields\n\n<input name=\"u\"/>\n\n", out);
		// A page that does not fit the template prints nothing at all.
		write("E:\\login2007.jsp", "<h1>another page</h1>");
		assertEquals("", output(() -> TemplateDrawTest.main(null)));
	}

	@Test
	public void fileTestSetsTheModifiedTimeTenDaysAhead() throws Exception
	{
		write("D:\\OSI.txt", "OSI");
		// FileTest prints the new modified time in milliseconds; both sides are compared in whole
		// seconds, and 863000000 ms is just under ten days (864000000).
		long printed = Long.parseLong(output(() -> FileTest.main(null)).trim());
		assertEquals(printed / 1000, new File("D:\\OSI.txt").lastModified() / 1000);
		assertTrue(printed > System.currentTimeMillis() + 863000000L);
	}

	@Test
	public void pdf2SwfRunsFlashPrinter() throws Exception
	{
		// surefire puts bin/ of the working folder first on the PATH
		File printer = new File("bin/F:\\tools\\FlashPaper2.2\\FlashPrinter");
		printer.getParentFile().mkdirs();
		Files.copy(Paths.get("../../stubs/FlashPrinter"), printer.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		printer.setExecutable(true);
		String doc = "E:\\Documents\\PM系统设备管理模块外包合同.doc";
		new File(doc).delete();
		// With the document missing, Pdf2Swf prints Failure; once the document exists it prints
		// Success and C:\a.swf is left behind.
		assertEquals("Failure", output(() -> Pdf2Swf.main(null)).trim());
		write(doc, "document");
		new File("C:\\a.swf").delete();
		assertEquals("Success", output(() -> Pdf2Swf.main(null)).trim());
		assertTrue(new File("C:\\a.swf").isFile());
	}

	@Test
	public void httpClientTestTimesTheWeChatStandIn() throws Exception
	{
		// in a JVM of its own, with the README's hosts file and trust store for the stand-in of scripts/services.sh
		File out = new File("httpclient.out");
		// The child inherits this JVM's class path, its output goes to httpclient.out, and it must
		// exit with 0.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=../../stubs/wechat/hosts",
				"-Djavax.net.ssl.trustStore=/tmp/icode-services/wechat.p12", "-Djavax.net.ssl.trustStorePassword=icode-wechat",
				"-cp", System.getProperty("java.class.path"), HttpClientTest.class.getName()).redirectOutput(out).start();
		assertEquals(0, p.waitFor());
		String answer = "{\"errcode\":41001,\"errmsg\":\"access_token missing\"}";
		// The expected output is the 49-character body's length, then " : " and a whole number.
		assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).matches(answer.length() + " : \\d+"));
	}

	@Test
	public void plainJdkPrintouts() throws Exception
	{
		assertEquals("http://member.example/service/restful/fee?access_token=__adf_&_method=put",
				output(() -> RESTTest.main(null)).trim());
		String[] encoded = output(() -> URLEncoderTest.main(null)).split("\n");
		assertEquals("f0a4f103-9f3a-4afd-ad8c-27f0723475b2%7Cdd1e1443-1ac5-4c34-a508-66f172802ba9", encoded[2]);
		assertTrue(output(() -> SystemProperties.main(null)).contains("java.version:" + System.getProperty("java.version")));
	}
}
