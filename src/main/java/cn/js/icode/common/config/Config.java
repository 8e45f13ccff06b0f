/*
 * Loads configuration once, on first use, from the classpath resource application.properties, then
 * from an optional profile file whose keys overwrite same-named base keys. The profile name comes
 * from the SPRING_PROFILES_ACTIVE environment variable, then the spring.profiles.active system
 * property, then that key in the base file. Every public method is synchronized and shares the
 * static Properties, loaded flag and profile name. Any getter triggers loading when the flag is
 * false, and refresh only clears that state so that the next getter reloads.
 */
package cn.js.icode.common.config;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * 参数读取类。
 */
public final class Config
{

	/** 默认的文件。 */
	private static String config_file = "application";

	/** 配置项的名字。 */
	private static Properties prop = null;

	/** 当前是否已经加载结束。 */
	private static boolean loaded = false;

	/** 当前激活的配置文件。 */
	private static String activeProfile = null;

	private Config()
	{
	}

	/**
	 * 加载配置项。
	 */
	private static void initialize()
	{
		prop = new Properties();

		// 首先加载基本的参数
		try (InputStream is = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(Config.config_file + ".properties"))
		{
			// A missing resource gives a null stream, and Properties.load then throws; the
			// exception is printed and loading continues with whatever was read.
			prop.load(is);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// 如果激活了子配置文件，则加载子配置文件。
		String profile = System.getenv("SPRING_PROFILES_ACTIVE");
		if (profile == null || profile.trim().length() == 0)
		{
			profile = System.getProperty("spring.profiles.active");
		}
		if (profile == null || profile.trim().length() == 0)
		{
			profile = prop.getProperty("spring.profiles.active");
		}

		if (profile == null || profile.trim().length() == 0)
		{
			// 没有激活子配置文件
		}
		else
		{
			Config.activeProfile = profile.trim();

			try (InputStream is = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(Config.config_file + "-" + profile.trim() + ".properties"))
			{
				// Loads into the same Properties object, so for example a key in
				// application-dev.properties replaces the base value while keys it lacks keep
				// their base values.
				prop.load(is);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Set even when a load failed, so a failed read is not retried until refresh is called.
		loaded = true;
	}

	/**
	 * <p>
	 * 刷新属性。
	 * </p>
	 */
	public static synchronized void refresh()
	{
		prop = null;
		loaded = false;
		activeProfile = null;
	}

	/**
	 * <p>
	 * 获取参数的值。
	 * </p>
	 *
	 * @param key 参数的名字。
	 *
	 * @return 参数的值。
	 */
	public static synchronized String getProperty(String key)
	{
		if (!loaded)
		{
			initialize();
		}

		return prop.getProperty(key);
	}

	/**
	 * <p>
	 * 以迭代器方式返回参数。
	 * </p>
	 *
	 * @return 参数的迭代器。
	 */
	public static synchronized Enumeration<String> keys()
	{
		if (!loaded)
		{
			initialize();
		}

		return new Enumeration<String>()
		{
			// Captured when the enumeration is created, so it keeps walking the old Properties
			// object even if refresh runs meanwhile.
			Enumeration<Object> keys = Config.prop.keys();

			@Override
			public boolean hasMoreElements()
			{
				return keys.hasMoreElements();
			}

			@Override
			public String nextElement()
			{
				return (String) keys.nextElement();
			}
		};
	}

	/**
	 * 获取当前激活的配置文件名称。
	 *
	 * @return 配置文件名称，例如 dev。当前激活的是 application-dev.properties
	 *         如果没有，则返回 空字符串。
	 */
	public static synchronized String getActiveProfile()
	{
		if (!loaded)
		{
			initialize();
		}

		if (Config.activeProfile == null)
		{
			// No active profile is reported as an empty string rather than null.
			Config.activeProfile = "";
		}

		return Config.activeProfile;
	}
}
