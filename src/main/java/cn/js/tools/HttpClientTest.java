/*
 * Times one GET request with the library HttpClient and prints the character length of the
 * response body as text together with the milliseconds the get call took.
 */
package cn.js.tools;

import cn.js.icode.common.net.http.HttpClient;
import cn.js.icode.common.net.http.ResponseHandler;

public class HttpClientTest {
	public static void main(String[] args) throws Exception {
		HttpClient hc = new HttpClient();
		String url = "https://api.weixin.qq.com/cgi-bin/message/template/send?access_token=";
		long l1 = System.currentTimeMillis();
		ResponseHandler rh = hc.get(url);
		
		long l2 = System.currentTimeMillis();
		System.out.print(new String(rh.toBytes()).length() + " : " + (l2 - l1));
	}
}
