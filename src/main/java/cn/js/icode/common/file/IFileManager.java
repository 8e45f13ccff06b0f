package cn.js.icode.common.file;

import java.io.IOException;

/**
 * 文件存储管理器。
 */
public interface IFileManager
{
	/**
	 * 存储本地文件
	 * @param localFile 本地文件
	 * @param remoteFile 存储的文件名（含目录）
	 * @return 存储后的文件名
	 */
	public String put(String localFile, String remoteFile) throws IOException;

	/**
	 * 文件是否已存在
	 */
	public boolean exist(String remoteFile);
}
