package cn.js.icode.common.net.http;

/**
 * 异步HTTP请求的回调器
 */
public interface AsyncCallback {

	/**
	 * 请求完成
	 * @param rh 响应处理器
	 */
	public void complete(ResponseHandler rh);
}
