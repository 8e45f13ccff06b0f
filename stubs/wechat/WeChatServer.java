/*
 * Stand-in for the WeChat API server (api.weixin.qq.com), which cn.js.tools.HttpClientTest calls and these
 * machines can't reach. A plain stand-in on the JDK's HTTPS server, with no other code:
 *   java stubs/wechat/WeChatServer.java /tmp/icode-services/wechat.p12 443
 * On its first start keytool makes the key pair (CN and subjectAltName dns:api.weixin.qq.com) in that
 * keystore, password icode-wechat, which the callers take as their trust store; the hosts file beside this
 * source gives the name to 127.0.0.1. /cgi-bin/message/template/send answers as that API answers a missing
 * or unknown access_token; every other path is a 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeChatServer {

	private static final String HOST = "api.weixin.qq.com";
	private static final String PASSWORD = "icode-wechat";

	public static void main(String[] args) throws Exception {
		File keystore = new File(args[0]);
		if (!keystore.isFile()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "wechat", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=" + HOST, "-ext", "san=dns:" + HOST, "-storetype", "PKCS12",
					"-keystore", keystore.getPath(), "-storepass", PASSWORD).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", WeChatServer::handle);
		server.start();
		System.out.println("WeChat API stand-in on https://" + HOST + ":" + args[1] + "/");
	}

	private static void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/cgi-bin/message/template/send")) {
			send(ex, 404, "{\"errcode\":404,\"errmsg\":\"not found\"}");
			return;
		}
		String token = "";
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("access_token=")) {
				token = pair.substring("access_token=".length());
			}
		}
		if (token.isEmpty()) {
			send(ex, 200, "{\"errcode\":41001,\"errmsg\":\"access_token missing\"}");
		} else {
			send(ex, 200, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
		}
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
