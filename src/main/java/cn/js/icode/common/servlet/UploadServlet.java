/*
 * Receives an uploaded file, chooses a destination path and stores the file through a pluggable
 * IFileManager, then replies with JSON. Transport.transport copies the request data into a map,
 * and the "file" entry must be a two-element array holding the client's file name and a File. The
 * destination folder defaults to a year-month value. The stored name is either a timestamp or the
 * original name with a numbered suffix that avoids existing files. A successful put replies with a
 * DTOResponse, code 100, that carries the path manager.put returned; an IOException replies with
 * ERROR_FILE_OPERATE.
 */
package cn.js.icode.common.servlet;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.data.response.DTOResponse;
import cn.js.icode.common.data.response.ResponseBase;
import cn.js.icode.common.data.util.Transport;
import cn.js.icode.common.file.IFileManager;
import cn.js.icode.common.utility.LogicUtility;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = "/common/upload")
public class UploadServlet extends HttpServlet {

	private static final long serialVersionUID = 8966249419259468129L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding("UTF-8");
		
		Map<String, Object> datas = new HashMap<>();
		Transport.transport(request, datas);
		
		String folder = (String)datas.get("folder");
		
		// overwrite is on only for "true" in any case. rename is on unless "false" is given, so a
		// missing parameter means rename.
		boolean overwrite = "true".equalsIgnoreCase((String)datas.get("overwrite"));
		boolean rename = !"false".equalsIgnoreCase((String)datas.get("rename"));
		String fileManager = (String)datas.get("manager");
		
		Object[] file = (Object[])datas.get("file");
		
		// A missing entry, or one without exactly two elements, replies with
		// SERVICE_FIELD_EXPECTED and stores nothing.
		if( file == null || file.length != 2){
			//文件字段未找到
			ResponseBase rb = ResponseBase.SERVICE_FIELD_EXPECTED;
			
			//写入响应流
			response.getWriter().print( JSONObject.toJSONString(rb) );
			response.getWriter().close();
			return;
		}
		
		String fileName = getFileName((String)file[0]);
		File _file = (File)file[1];
		
		ResponseBase rb = null;
		try{
			IFileManager manager = getFileManager(fileManager);
			
			
			String destSliceFile = getDestSliceFile(manager, fileName, folder, rename, overwrite);
			// The path is split on "/" and "\" and rejected if any segment is "..". For example,
			// folder "a/../b" is refused. The check runs after getDestSliceFile URL-decodes the
			// folder, so "%2E%2E" is caught as well.
			if(Arrays.asList(destSliceFile.split("[/\\\\]")).contains("..")){
				//路径中有上级目录，会跳出附件目录，不予保存
				throw new IOException("文件路径不规范！(" + destSliceFile + ")");
			}
			
			//文件上传...
			String remoteFile = manager.put(_file.getAbsolutePath(), destSliceFile);
			
			DTOResponse<String> dto = new DTOResponse<String>(100, "文件上传成功");
			dto.setDto(remoteFile);
			
			rb = dto;
		}catch(IOException e){
			e.printStackTrace();
			rb = ResponseBase.ERROR_FILE_OPERATE;
		}
		
		//写入响应流
		response.getWriter().print( JSONObject.toJSONString(rb) );
		response.getWriter().close();
	}
	
	/**
	 * With rename on, the result is folder/<current millis>.<extension>. Otherwise it is
	 * folder/name, either overwritten or probed as a.txt, a(1).txt, a(2).txt and so on until
	 * manager.exist reports false.
	 */
	private String getDestSliceFile(IFileManager manager, String fileName, String folder, boolean rename, boolean overwrite)throws IOException{
		if(folder == null || folder.length() == 0){
			// The folder value is built by LogicUtility.getYearMonth from the current date.
			folder = LogicUtility.getYearMonth(new Date());
		}else{
			try {
				folder = URLDecoder.decode(folder,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If decoding fails, the folder is kept undecoded.
				e.printStackTrace();
			}
		}
		
		if(rename){
			String ext = LogicUtility.getFileExtension(fileName);
			return folder + "/" + System.currentTimeMillis() + "." + ext;
		}
		fileName = getFileName(fileName);
		String sliceFile = folder + "/" + fileName;
		if(overwrite){
			return sliceFile;
		}
		int nIndex = 0;
		while(true){
			if(manager.exist(sliceFile)){
				// Each suffix is built from the original name, so the names run a(1), a(2) rather
				// than a(1)(2).
				sliceFile = folder + "/" + getNextFilePath(fileName, ++nIndex);
				continue;
			}
			break;
		}	
		
		return sliceFile;
	}
	
	/**
	 * The manager class is taken first from the "manager" parameter, then from the
	 * "file.attachment.manager" setting, then LocalFileManager.
	 */
	private IFileManager getFileManager(String fileManager) throws IOException{
		String clazz = fileManager;
		if(clazz == null || clazz.trim().length() == 0){
			clazz = Config.getProperty("file.attachment.manager");
		}
		if(clazz == null || clazz.trim().length() == 0){
			clazz = "cn.js.icode.common.file.LocalFileManager";
		}
		
		IFileManager manager = null;
		try{
			//先确认是文件处理器，再初始化、实例化
			manager = Class.forName(clazz, false, UploadServlet.class.getClassLoader()).asSubclass(IFileManager.class).newInstance();
		}catch(Exception ex){
			throw new IOException("文件上传、下载处理器配置有误！(" + clazz + ")");
		}
		return manager;
	}
	
	/**
	 * Works like the download servlet's version, except that null or blank input returns "".
	 */
	private String getFileName(String filePath){
		
		if(filePath == null || filePath.trim().length() == 0){
			return "";
		}
		int nIndex = filePath.lastIndexOf("/");
		if(nIndex < 0){
			nIndex = filePath.lastIndexOf("\\");
		}
		if(nIndex < 0){
			return filePath;
		}
		
		return filePath.substring(nIndex + 1);
	}
	
	/**
	 * The name is split at its last dot. For example, ("a.txt", 2) gives "a(2).txt", ("a.tar.gz",
	 * 1) gives "a.tar(1).gz", ("README", 1) gives "README(1)", and ("", 3) gives "3".
	 */
	private String getNextFilePath(String fileName, int index){
		if(fileName == null || fileName.trim().length() == 0){
			return String.valueOf(index);
		}
		
		int nIndex = fileName.lastIndexOf(".");
		if(nIndex < 0){
			//没有扩展名
			return fileName + "(" + index + ")";
		}
		
		String name = fileName.substring(0, nIndex);
		String ext = fileName.substring(nIndex);
		
		return name + "(" + index + ")" + ext;
	}	
}
