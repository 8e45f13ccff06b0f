/*
 * Checks that Config lays a profile file over the base properties once spring.profiles.active is
 * set and refresh() is called. It also checks that ResourceLoader finds a file beside a class,
 * both as a stream and as a path, and throws ICodeException naming a missing file.
 */
package cn.js.icode.common;

import static org.junit.Assert.*;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.exception.ICodeException;
import cn.js.icode.common.file.ResourceLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class ConfigTest
{
	@Test
	public void activeProfileFileOverridesApplicationProperties()
	{
		assertEquals("10485760", Config.getProperty("multipart.maxSize"));
		assertEquals("", Config.getActiveProfile());
		// The system property takes effect only on the next refresh().
		System.setProperty("spring.profiles.active", "test");
		try
		{
			Config.refresh();
			assertEquals("test", Config.getActiveProfile());
			assertEquals("2048", Config.getProperty("multipart.maxSize"));
			assertEquals("test", Config.getProperty("icode.profile.only"));
			assertEquals("icode", Config.getProperty("application.druid.username"));
		}
		finally
		{
			// Cleared and refreshed in finally, so later tests see the base configuration even if
			// an assertion above fails.
			System.clearProperty("spring.profiles.active");
			Config.refresh();
		}
		assertNull(Config.getProperty("icode.profile.only"));
		assertEquals("", Config.getActiveProfile());
	}

	@Test
	public void resourceBesideAClassAsStreamAndPath() throws Exception
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(
				ResourceLoader.getInputStream(ResourceLoader.class, "resource.txt")));
		assertEquals("icode resource", br.readLine());
		br.close();
		assertTrue(new File(ResourceLoader.getPath(ResourceLoader.class, "resource.txt")).isFile());
		try
		{
			ResourceLoader.getInputStream(ResourceLoader.class, "missing.txt");
			fail();
		}
		catch (ICodeException e)
		{
			// The message names the missing resource.
			assertTrue(e.getMessage().contains("missing.txt"));
		}
	}
}
