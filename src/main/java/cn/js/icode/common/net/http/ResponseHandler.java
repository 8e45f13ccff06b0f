/*
 * Holds an HTTP status and an unread OkHttp body, and converts the body on demand into a stream,
 * bytes, a string, a JSON object or a mapped Java object. The body can be consumed only once, so
 * each form is cached after its first read; toString and toJSONObject share the cached string.
 */
package cn.js.icode.common.net.http;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

/**
 * HTTP 响应体处理
 */
public class ResponseHandler {
	private int httpStatus = 0 ;
	private ResponseBody rb = null;
	private byte[] data=null;
	private InputStream is = null;
	private String string = null;

	public ResponseHandler(int httpStatus, ResponseBody responseBody ) {
		this.httpStatus = httpStatus ;
		this.rb = responseBody;
	}

	/**
	 * 响应主体转换为流
	 * @return 响应流
	 */
	public InputStream toInputStream() {
		if(is == null) {
			is = rb.byteStream() ;
		}
		return is;
	}
	
	/**
	 * 响应主体转换为字节数组
	 * @return 响应字节数组
	 */
	public byte[] toBytes() {
		if(data == null) {
			try {
				// A read failure is printed and leaves data null, so this returns null and the
				// next call tries again.
				data = rb.bytes() ;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * 响应主体转换为字符串数据
	 * @return 响应字符串
	 */
	@Override
	public String toString() {
		if(string == null) {
			try {
				string = rb.string();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return string;
	}
	
	/**
	 * 响应主体转换为JSON对象
	 * @return JSON对象
	 */
	public JSONObject toJSONObject() {		
		if(string == null) {
			try {
				string = rb.string();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return JSONObject.parseObject(string);		
	}	
	
	/**
	 * 响应主体转换为java对象
	 * @param clazz 目标类型
	 * @return java对象
	 */
	public <T> T toJavaObject(Class<T> clazz) {		
		// Parses through toJSONObject, so it reuses a string already read by toString.
		JSONObject json = toJSONObject() ;
		return JSONObject.toJavaObject( json , clazz );
	}

	public int getHttpStatus() {
		return httpStatus;
	}
	
}
