/*
 * Calls the console API with HttpClient, both blocking and with callbacks, and reads the answers
 * through ResponseHandler as status, text, JSON, bytes or a mapped object. Async calls hand their
 * ResponseHandler to an AsyncCallback later, so the test waits on a blocking queue with a timeout.
 */
package cn.js.icode.common.net.http;

import static org.junit.Assert.*;

import cn.js.icode.common.CommonMPI;
import cn.js.icode.common.data.response.ResponseBase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * HttpClient against the console stand-in.
 */
public class HttpClientCallsTest
{
	private final HttpClient hc = new HttpClient();
	/**
	 * The API root sits under the console root read from configuration.
	 */
	private final String api = CommonMPI.getConsoleRoot() + "api/";

	@Test
	public void getAndPosts() throws Exception
	{
		ResponseHandler rh = hc.get(api + "config/getParameter?module=order&parameterName=currency");
		assertEquals(200, rh.getHttpStatus());
		assertEquals("CNY", rh.toJSONObject().getJSONObject("dto").getString("parameterValue"));

		// The body is sent as a form-encoded string, as FormMime declares.
		rh = hc.post(api + "basis/getFullName", "organizationId=2", HttpClient.FormMime);
		assertEquals("{\"statusCode\":100,\"message\":\"OK\",\"dto\":\"总公司/华东分公司\"}", rh.toString());

		Map<String, String> form = new HashMap<String, String>();
		form.put("userId", "2");
		form.put("uri", "/order/orderEdit.do");
		// The Map overload posts the fields as a form. The reply maps to ResponseBase, whose
		// status is 403 for user 2 on this URI.
		ResponseBase rb = hc.post(api + "permission/canVisit", form).toJavaObject(ResponseBase.class);
		assertEquals(403, rb.getStatusCode());

		rh = hc.get(CommonMPI.getConsoleRoot() + "deniedPage.html");
		assertTrue(new String(rh.toBytes(), "UTF-8").contains("Access denied"));
		// An unknown API path still returns a JSON body, here mapped to status 404.
		assertEquals(404, hc.get(api + "nothing").toJavaObject(ResponseBase.class).getStatusCode());
	}

	@Test
	public void asyncGetAndPost() throws Exception
	{
		// Capacity 2 holds both answers; add throws if the queue is full.
		final BlockingQueue<String> answers = new ArrayBlockingQueue<String>(2);
		AsyncCallback cb = new AsyncCallback()
		{
			@Override
			public void complete(ResponseHandler rh)
			{
				answers.add(rh.toJSONObject().getString("dto"));
			}
		};
		hc.asyncGet(api + "basis/getFullName?organizationId=1", cb);
		// poll waits up to ten seconds; a null would mean the callback never ran.
		assertEquals("总公司", answers.poll(10, TimeUnit.SECONDS));
		hc.asyncPost(api + "basis/getFullName", "organizationId=4", HttpClient.FormMime, cb);
		assertEquals("总公司/华北分公司", answers.poll(10, TimeUnit.SECONDS));
		// a request that fails is answered too, with no HTTP status
		final BlockingQueue<Integer> statuses = new ArrayBlockingQueue<Integer>(1);
		// Port 1 refuses the connection, yet the callback still receives a handler, with status 0.
		hc.asyncGet("http://localhost:1/", rh -> statuses.add(rh.getHttpStatus()));
		assertEquals(Integer.valueOf(0), statuses.poll(10, TimeUnit.SECONDS));
	}
}
