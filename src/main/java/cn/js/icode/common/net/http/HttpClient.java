/*
 * Wraps one configured OkHttp client to send GET, raw-body POST and form POST requests, either
 * blocking or queued with a callback. Each public request method only builds a request and hands
 * it to send or asyncSend. Those two copy the shared header map onto the request, set the
 * User-Agent and attach a MetaTag stamped with the dispatch time. The network interceptor set up
 * in the constructor reads that tag back, records the end time and remote address, and logs the
 * timing, so requests must go through these two helpers. Results come back as ResponseHandler
 * objects that hold the status and the unread body.
 */
package cn.js.icode.common.net.http;

import cn.js.icode.common.log.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP客户端
 */
public final class HttpClient {
	private static Logger logger = Logger.getInstance(HttpClient.class);

	public static final String KEY_CONTENT_TYPE = "Content-Type";
	public static final String DefaultMime = "application/octet-stream";
	public static final String JsonMime = "application/json";
	public static final String XmlMime = "application/xml";
	public static final String FormMime = "application/x-www-form-urlencoded";
	/**
	 * Built once in the constructor and used for every call, so all requests share its dispatcher,
	 * connection pool and timeouts.
	 */
	private OkHttpClient httpClient = null;

	/**
	 * These headers are copied onto every request; getHeaders returns this same map, so callers
	 * change the defaults by mutating it.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Turns string bodies and form fields into bytes; it is UTF-8 unless setCharset replaces it.
	 */
	private Charset charset = Charset.forName("UTF-8");

	public HttpClient() {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		// The dispatcher limits only enqueued calls: at most 64 run at once overall and 16 per
		// host, and further calls wait in its queue.
		Dispatcher dispatcher = new Dispatcher();
		dispatcher.setMaxRequests(64);
		dispatcher.setMaxRequestsPerHost(16);
		builder.dispatcher(dispatcher);

		// Keeps up to 32 idle connections, each evicted after 300 minutes without use.
		ConnectionPool connectionPool = new ConnectionPool(32, 300, TimeUnit.MINUTES);
		builder.connectionPool(connectionPool);

		// 监控器
		builder.networkInterceptors().add(new Interceptor() {
			// As a network interceptor it runs per network request once a connection exists, which
			// is why chain.connection() can supply the remote address.
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request request = chain.request();				
				Response response = chain.proceed(request);				
				// The cast relies on send or asyncSend having set a MetaTag as the request tag.
				MetaTag tag = (MetaTag) request.tag();

				// proceed returns once the response headers are read, so the logged duration
				// excludes the body download; e.g. start 1000 and end 1250 logs 250ms.
				tag.endTime = System.currentTimeMillis();
				String ip = chain.connection().socket().getRemoteSocketAddress().toString() ;
				tag.ip = ip;

				String s = String.format("URI[%s] ContentType:%s ContentLength:%s Duration:%sms From:%s", 
						response.request().url().uri().toString(), 
						String.valueOf(response.body().contentType()), 
						response.body().contentLength(), 
						tag.getDuration(),
						tag.ip
						);
				logger.log(9990, s);

				return response;
			}
		});

		// Trust decisions come from the JVM default trust store, and the same manager is given to
		// both the socket factory and the builder.
		X509TrustManager tm = systemDefaultTrustManager() ;
		SSLSocketFactory ssf = systemDefaultSslSocketFactory(tm);		
		builder.sslSocketFactory(ssf, tm);
		builder.connectTimeout(10L, TimeUnit.SECONDS);
		builder.readTimeout(30L, TimeUnit.SECONDS);
		// A zero write timeout means writes never time out, while connects wait up to 10 s and
		// reads up to 30 s.
		builder.writeTimeout(0L, TimeUnit.SECONDS);

		httpClient = builder.build();
	}

	/**
	 * Yields a string shaped "<label> (<os.name> <os.arch> <os.version>) Java/<java.version>",
	 * rebuilt on every request.
	 */
	private String userAgent(){
		String javaVersion = "Java/" + System.getProperty("java.version");
		String os = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version");
		String sdk = "ICodeJava";
		return sdk + " (" + os + ") " + javaVersion ;
	}

	/**
	 * 设置字符集编码
	 * @param charset 字符集编码
	 */
	public void setCharset(Charset charset) {
		// Only request bodies and form fields built after this call use the new charset; response
		// decoding does not read this field.
		this.charset = charset;
	}

	/**
	 * 获得通用HTTP请求头管理器
	 * @return 通用HTTP请求头管理器
	 */
	public Map<String, String> getHeaders() {
		return this.headers;
	}

	/**
	 * HTTP GET请求
	 * @param url 请求地址
	 * @return 响应处理器
	 * @throws IOException 
	 */
	public ResponseHandler get(String url) throws IOException {

		Request.Builder requestBuilder = new Request.Builder().get().url(url);
		return send(requestBuilder) ;
	}

	/**
	 * HTTP POST请求
	 * @param url 请求地址
	 * @param body POST主体数据
	 * @param mimeType Body数据类型（MIME）
	 * @return 响应处理器
	 * @throws IOException 
	 */
	public ResponseHandler post(String url, String body, String mimeType) throws IOException {
		// A null or empty body becomes a zero-length payload instead of an error.
		byte[] bts = (body != null && body.length() > 0) ? body.getBytes(charset) : new byte[0];
		MediaType t = MediaType.parse(mimeType) ;
		RequestBody rbody = RequestBody.create(t,bts);
		Request.Builder requestBuilder = new Request.Builder().url(url).post(rbody);
		return send(requestBuilder);
	}

	/**
	 * HTTP POST请求
	 * @param url 请求地址
	 * @param params Body数据表单（使用当前字符集编码转换）
	 * @return 响应处理器
	 * @throws IOException 
	 */
	public ResponseHandler post(String url, Map<String, String> params) throws IOException {

		// Form names and values are percent-encoded in this charset; a null map sends an empty
		// form.
		FormBody.Builder f = new FormBody.Builder(charset) ;
		if(params != null) {
			for(String key : params.keySet()) {
				f.add(key,params.get(key)) ;
			}
		}
		Request.Builder requestBuilder = new Request.Builder().url(url).post(f.build());
		return send(requestBuilder);
	}

	/**
	 * Blocking path shared by get and both post overloads; it runs the call on the caller's
	 * thread.
	 */
	private ResponseHandler send(Request.Builder requestBuilder) throws IOException{
		//设置通用请求头
		if(headers != null) {
			for(String key : headers.keySet()) {
				// header() replaces any earlier value, and User-Agent is set after this loop, so a
				// User-Agent in the shared map is always overwritten.
				requestBuilder.header(key, headers.get(key));
			}
		}	
		requestBuilder.header("User-Agent", userAgent());

		MetaTag tag = new MetaTag();
		tag.startTime = System.currentTimeMillis();

		Request req = null;
		Response res = null;

		try {			
			req = requestBuilder.tag(tag).build();
			res = httpClient.newCall(req).execute();
		}catch(IOException e) {		
			// Transport failures such as connect errors or timeouts are logged and rethrown, so
			// the caller gets no ResponseHandler in that case.
			logger.log(400, e);
			throw e;
		}

		int httpStatus = res.code();
		// Only statuses 200–299 count as successful; any other status is just logged, and the
		// response is still returned for the caller to inspect.
		if(!res.isSuccessful()) {
			logger.log(400, "\u8bf7\u6c42 " + req.url().encodedPath() + " \u5931\u8d25\uff0cHTTP Status\uff1a" + httpStatus);
		}

		ResponseBody rb = res.body();
		// The body is not read here; the handler reads it lazily on first access.
		ResponseHandler rh = new ResponseHandler(httpStatus, rb);
		return rh ;
	}


	/**
	 * 异步HTTP GET请求
	 * @param url 请求地址
	 * @param cb 异步回调器
	 * @throws IOException 
	 */
	public void asyncGet(String url, AsyncCallback cb) throws IOException {
		Request.Builder requestBuilder = new Request.Builder().get().url(url);
		asyncSend(requestBuilder,cb) ;
	}

	/**
	 * 异步HTTP POST请求
	 * @param url 请求地址
	 * @param body POST主体数据
	 * @param mimeType Body数据类型（MIME）
	 * @param cb 异步回调器
	 * @throws IOException 
	 */
	public void asyncPost(String url, String body, String mimeType, AsyncCallback cb) throws IOException {
		byte[] bts = (body != null && body.length() > 0) ? body.getBytes(charset) : new byte[0];
		MediaType t = MediaType.parse(mimeType) ;
		RequestBody rbody = RequestBody.create(t,bts);
		Request.Builder requestBuilder = new Request.Builder().url(url).post(rbody) ;		
		asyncSend(requestBuilder,cb) ;
	}

	/**
	 * 异步HTTP POST请求
	 * @param url 请求地址
	 * @param params POST主体数据
	 * @param cb 异步回调器
	 * @throws IOException 
	 */
	public void asyncPost(String url, Map<String, String> params, AsyncCallback cb) throws IOException {

		FormBody.Builder f = new FormBody.Builder(charset) ;
		if(params != null) {
			for(String key : params.keySet()) {
				f.add(key,params.get(key)) ;
			}
		}
		Request.Builder requestBuilder = new Request.Builder().url(url).post(f.build()) ;
		asyncSend(requestBuilder,cb) ;
	}

	/**
	 * Does the same header and tag preparation as send, but queues the call on the dispatcher and
	 * returns at once.
	 */
	private void asyncSend(Request.Builder requestBuilder, AsyncCallback cb) {		

		//设置通用请求头
		if(headers != null) {
			for(String key : headers.keySet()) {
				requestBuilder.header(key, headers.get(key));
			}
		}	
		requestBuilder.header("User-Agent", userAgent());

		MetaTag tag = new MetaTag();
		tag.startTime = System.currentTimeMillis();

		httpClient.newCall(requestBuilder.tag(tag).build()).enqueue(new Callback() {

			// onFailure and onResponse run on OkHttp dispatcher threads, not on the thread that
			// called asyncGet or asyncPost.
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
				// 请求失败也回调：没有HTTP状态（0），主体为空
				cb.complete(new ResponseHandler(0, ResponseBody.create(null, new byte[0])));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {				
				int httpStatus = response.code();
				if(!response.isSuccessful()) {
					logger.log(400, "\u8bf7\u6c42 " + call.request().url().encodedPath() + " \u5931\u8d25\uff0cHTTP Status\uff1a" + httpStatus);
				}				
				// Non-2xx responses reach the callback too, with their real status and body.
				ResponseHandler rh = new ResponseHandler(httpStatus, response.body() );
				cb.complete(rh);
			}
		});		
	}

	/**
	 * Timing record for one request, carried as its tag from dispatch to the network interceptor.
	 */
	private static class MetaTag{
		public long startTime = 0;
		public long endTime = 0;
		public String ip = null;
		public int getDuration( ) {
			// Millisecond difference narrowed to int; it reads as a negative value until the
			// interceptor sets endTime.
			return (int) (endTime - startTime);
		}

	}

	/**
	 * Builds an SSL context with no client key managers, the given trust manager and a fresh
	 * SecureRandom.
	 */
	private static SSLSocketFactory systemDefaultSslSocketFactory(X509TrustManager xtm) {
		SSLContext sslContext = null ;
		try {
			sslContext = SSLContext.getInstance("SSL");//使用安全传输协议 
			sslContext.init(null, new TrustManager[] { xtm }, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return sslContext.getSocketFactory();
	}

	/**
	 * Initialising with a null KeyStore selects the JVM default trust store, and the first X509
	 * manager found is returned. If none is found or the factory fails, an IllegalStateException
	 * aborts the constructor.
	 */
	private static X509TrustManager systemDefaultTrustManager( ) {
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
			throw new IllegalStateException("No system default X509TrustManager");
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

}
