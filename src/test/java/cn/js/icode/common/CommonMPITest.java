/*
 * Checks CommonMPI's helpers: dictionary lists and names, random strings and increasing sequence
 * ids, the application URL and client IP read from a request, and attachment files kept under a
 * table and month directory.
 */
package cn.js.icode.common;

import static org.junit.Assert.*;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.data.KeyValue;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class CommonMPITest
{
	@Test
	public void dictionaryListsAndNamesCountFromOne()
	{
		List<KeyValue> sex = CommonMPI.getSexList();
		assertEquals(2, sex.size());
		// Keys count from 1, so index 0 holds key 1 and code 2 names the second entry; code 3 is
		// past the end and gives null.
		assertEquals(1, sex.get(0).getKey());
		assertEquals("女", CommonMPI.getSexName(2));
		assertNull(CommonMPI.getSexName(3));
		// A null code gives null, not an exception.
		assertNull(CommonMPI.getDictionaryName(new String[] { "正确" }, null));
		assertEquals(Boolean.FALSE, CommonMPI.getActiveList().get(1).getKey());
	}

	@Test
	public void randomStringsAndSequenceIds()
	{
		// The alphabet leaves out 0 and look-alike letters such as i, l, o, O and I.
		assertTrue(CommonMPI.getRandomString(32).matches("[1-9a-hkmnp-tw-yA-HKLMNP-TW-Y]{32}"));
		assertTrue(CommonMPI.getRandomNumber(12).matches("[0-9]{12}"));
		long last = CommonMPI.generateSequenceId();
		// Across 100000 back-to-back calls, each id must be strictly greater than the one before.
		for (int i = 0; i < 100000; i++)
		{
			long id = CommonMPI.generateSequenceId();
			assertTrue(id > last);
			last = id;
		}
	}

	@Test
	public void requestUrlIpAndConsoleRoot()
	{
		FakeRequest fr = new FakeRequest();
		// Built from FakeRequest's scheme, server name, port and context path, with a trailing
		// slash.
		assertEquals("https://shop.example:8443/crm/", CommonMPI.getApplicationUrl(fr.request()));
		assertEquals("127.0.0.1", CommonMPI.getRequestIP(fr.request()));
		// An x-forwarded-for of "unknown" is passed over in favour of Proxy-Client-IP; with no
		// such headers the remote address is used.
		fr.headers.put("Proxy-Client-IP", "10.1.2.3");
		fr.headers.put("x-forwarded-for", "unknown");
		assertEquals("10.1.2.3", CommonMPI.getRequestIP(fr.request()));
		assertEquals(Config.getProperty("console.root"), CommonMPI.getConsoleRoot());
	}

	@Test
	public void attachFilesAreWrittenReadAndDeleted() throws Exception
	{
		Date dt = new Date();
		CommonMPI.writeAttachFile("T_NOTE", dt, "N001", "附件".getBytes("UTF-8"));
		// The layout is attachment directory / table / yyyyMM of the date / id + ".dat".
		assertTrue(new File(Config.getProperty("file.attachment.directory") + "/T_NOTE/"
				+ new java.text.SimpleDateFormat("yyyyMM").format(dt) + "/N001.dat").exists());
		assertEquals("附件", new String(CommonMPI.readAttachFile("T_NOTE", dt, "N001"), "UTF-8"));
		assertTrue(CommonMPI.deleteAttachFile("T_NOTE", dt, "N001"));
		// Once the file is deleted, reading gives null and a second delete returns false.
		assertNull(CommonMPI.readAttachFile("T_NOTE", dt, "N001"));
		assertFalse(CommonMPI.deleteAttachFile("T_NOTE", dt, "N001"));
	}
}
