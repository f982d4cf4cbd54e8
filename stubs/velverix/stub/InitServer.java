/*
 * Stand-in for the initialize endpoint, not the real server. Registers a device when app_key,
 * api_key and device_id are given, one user id per device (the old device's when old_device_id
 * names one); refuses others with HTTP 400. Run: java stubs/velverix/stub/InitServer.java [port]
 */
package velverix.stub;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InitServer {

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}
	
	public static HttpServer start(int port) throws Exception {
		Map<String, String> users = new HashMap<String, String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/i/V1/initialize", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			for(String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String deviceId = query.getOrDefault("device_id", ""), answer = "{\"result\":\"Failure\"}";
			int code = 400;
			if(!query.getOrDefault("app_key", "").isEmpty() && !query.getOrDefault("api_key", "").isEmpty() && !deviceId.isEmpty()) {
				users.putIfAbsent(deviceId, users.getOrDefault(query.get("old_device_id"), "user" + (users.size() + 1)));
				code = 200;
				answer = "{\"result\":\"Success\",\"user_id\":\"" + users.get(deviceId) + "\"}";
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code + " " + answer);
			exchange.sendResponseHeaders(code, 0);
			exchange.getResponseBody().write(answer.getBytes("UTF-8"));
			exchange.close();
		});
		server.start();
		System.out.println("stand-in on http://localhost:" + server.getAddress().getPort() + "/");
		return server;
	}
}
