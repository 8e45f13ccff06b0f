/*
 * Reads a whole file into memory, as raw bytes or as UTF-8 text decoded from those bytes.
 */
package cn.js.icode.common.file;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件读取。
 */
public class FileReader
{
	private String path = null;

	public FileReader(String path)
	{
		this.path = path;
	}

	public byte[] readBytes() throws IOException
	{
		return Files.readAllBytes(Paths.get(path));
	}

	/**
	 * 以 UTF-8 读取文本
	 */
	public String readString() throws IOException
	{
		return new String(readBytes(), StandardCharsets.UTF_8);
	}
}
