/*
 * Writes a byte array as the whole content of a file, creating it or truncating an existing one.
 */
package cn.js.icode.common.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件写入，文件已存在时被替换。
 */
public class FileWriter
{
	private String path = null;

	public FileWriter(String path)
	{
		this.path = path;
	}

	public void writeBytes(byte[] content) throws IOException
	{
		Files.write(Paths.get(path), content);
	}
}
