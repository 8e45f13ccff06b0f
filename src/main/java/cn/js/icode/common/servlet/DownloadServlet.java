/*
 * Streams a file from the configured attachment directory to the client as a download attachment.
 * The "file" parameter gives the path relative to that directory, and "name" gives the suggested
 * save name, falling back to the file path; both pass through LogicUtility.getCNString. Subclasses
 * can override beforeDownload to refuse a request and afterDownload to act after the bytes are
 * sent. Failures before the response is committed become 404 for a missing file and 500 otherwise.
 */
package cn.js.icode.common.servlet;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.utility.LogicUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = "/common/download")
public class DownloadServlet extends HttpServlet {

	private static final long serialVersionUID = 5705266263138010543L;
	/**
	 * Overriding service means every HTTP method, not only GET, serves the download.
	 */
	@SuppressWarnings("unused")
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		String strFile = request.getParameter("file");
		String strName = request.getParameter("name"); //保存成的名字...
		
		strFile = LogicUtility.getCNString(strFile);
		if(strName != null){
			strName = LogicUtility.getCNString(strName);
		}else{
			strName = strFile;
		}
		
		if(strFile != null){
			// A path containing a parent-directory step, in either separator style, ends the
			// request with an empty response.
			if(strFile.indexOf("../") >= 0 || strFile.indexOf("..\\") >= 0){
				return; //谁写这样个不规范的路径...不理他
			}
		}
		
		//名称...
		strName = getFileName(strName);
		
		String agent = request.getHeader("User-Agent");

		FileInputStream fis = null;
		OutputStream sos = null;
		File file = null;
		try {
			
			// A false result ends the request without writing anything.
			if(!beforeDownload(request, response)){
				return;
			}
			
			String strPath = Config.getProperty("file.attachment.directory");
			
			if((strFile != null) && (strFile.trim().length() > 0)){
				response.setContentType("application/octet-stream");

				// Old Internet Explorer gets a percent-encoded UTF-8 name. Other clients get the
				// UTF-8 bytes re-read as ISO-8859-1, so the header carries those bytes unchanged.
				if(( agent != null) && (agent.indexOf("MSIE ") > 0)){
					strName = URLEncoder.encode(strName, "UTF-8");
				}else {
					strName = new String(strName.getBytes("UTF-8"), "iso8859-1");
				}
				response.setHeader("Content-disposition", "attachment; filename=\"" + strName + "\"");

				byte[] buff = new byte[512];
				int nLen = 0;
				
				// If the property is unset, the requested path is opened as given.
				if(strPath != null){
					strFile = strPath + "/" + strFile;
				}
				
				file = new File(strFile);
				response.setContentLength((int) file.length());
				
				fis = new FileInputStream(file);
				sos = response.getOutputStream();
				sos.flush();

				// Copies up to 512 bytes per read until read returns -1 at end of file.
				while((nLen = fis.read(buff)) > 0){
					sos.write(buff, 0, nLen);
				}
				sos.flush();
				sos.close();

				afterDownload(request, response);
			}
		}catch(Exception ex){
			// Once bytes have been sent the status can no longer change, so an error is sent only
			// if nothing is committed. FileInputStream throws FileNotFoundException for a missing
			// file, which maps to 404.
			if(!response.isCommitted()){
				//文件不存在或读取失败，不发送空的附件
				response.sendError(ex instanceof FileNotFoundException ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}finally{
			// Each close is wrapped on its own so that a stream never opened, or already closed
			// after copying, does not raise.
			try{
				fis.close();
			}catch(Exception ex){
			}
			
			try{	
				sos.close();
			}catch(Exception ex){
			}
			
			file = null;
		}
	}

	/**
	 * 下载前检查...
	 */
	protected boolean beforeDownload(HttpServletRequest request, HttpServletResponse response){
		
		// The default allows every download.
		return true;
	}
	
	/**
	 * 下载后处理...
	 */
	protected void afterDownload(HttpServletRequest request, HttpServletResponse response){
		
	}
	
	/**
	 * Cuts at the last "/" and looks for "\" only when there is no "/". For example, "a\b/c.txt"
	 * gives "c.txt", but "a/b\c.txt" gives "b\c.txt". A null input returns null.
	 */
	private String getFileName(String filePath){
		
		if(filePath == null){
			return filePath;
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
}
