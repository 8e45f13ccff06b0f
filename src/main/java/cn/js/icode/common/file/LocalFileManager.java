/*
 * Stores files under a root directory read from configuration on every call, and keeps each remote
 * name relative to that root.
 */
package cn.js.icode.common.file;

import cn.js.icode.common.config.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 在本机目录 {file.attachment.directory} 下存储文件。
 */
public class LocalFileManager implements IFileManager
{
	private File getFile(String remoteFile) throws IOException
	{
		String root = Config.getProperty("file.attachment.directory");
		if (root == null)
			throw new IOException("在application.properties文件中没有配置{file.attachment.directory}目录！");
		return new File(root, remoteFile);
	}

	@Override
	public String put(String localFile, String remoteFile) throws IOException
	{
		// Missing parent directories are created first, and an existing file is replaced. The
		// relative name is returned unchanged as the stored file's key.
		File f = getFile(remoteFile);
		f.getParentFile().mkdirs();
		Files.copy(new File(localFile).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return remoteFile;
	}

	@Override
	public boolean exist(String remoteFile)
	{
		try
		{
			return getFile(remoteFile).exists();
		}
		catch (IOException e)
		{
			// A missing root setting reads as "not present" instead of an error.
			return false;
		}
	}
}
