package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ib.system.utils.Serializator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * STAND-IN: заместител на REST сървъра, с който говори SystemRestClient; не е част от библиотеката.
 * Пази стойности в паметта под /values/{key}: POST записва тялото, GET го чете, GET /values дава всички.
 * Accept: application/octet-stream - Java сериализация в отделно хранилище, иначе JSON.
 */
public class RestServerStub {

	/** Порт по подразбиране, който system.properties на примера посочва */
	public static final int DEFAULT_PORT = 8089;
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private RestServerStub() {
	}

	/**
	 * @param args - [порт]
	 * @throws IOException - портът не може да се отвори
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Stub REST server: http://localhost:" + port + "/values");
	}

	/**
	 * @param port - порт на localhost
	 * @return стартиран сървър с празно хранилище
	 * @throws IOException - портът не може да се отвори
	 */
	public static HttpServer start(int port) throws IOException {
		Map<String, Object> json = Collections.synchronizedMap(new LinkedHashMap<>());
		Map<String, Object> bin = Collections.synchronizedMap(new LinkedHashMap<>());
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/values", exchange -> handle(exchange, json, bin));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, Map<String, Object> json, Map<String, Object> bin) throws IOException {
		String accept = exchange.getRequestHeaders().getFirst("Accept");
		boolean binary = (accept != null) && accept.contains("application/octet-stream");
		Map<String, Object> store = binary ? bin : json;
		String key = exchange.getRequestURI().getPath().replaceFirst("^/values/?", "");

		int status = 200;
		Object value;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			if ("POST".equals(exchange.getRequestMethod())) {
				value = binary ? Serializator.deSerializeFromBArray(body) : MAPPER.readValue(body, Object.class);
				store.put(key, value);
			} else if (key.isEmpty()) {
				value = new ArrayList<>(store.values());
			} else if (store.containsKey(key)) {
				value = store.get(key);
			} else {
				status = 404;
				value = new NoSuchElementException("Unknown key: " + key);
			}
		} catch (Exception e) {
			status = 500;
			value = e;
		}

		byte[] out;
		if (binary) {
			out = Serializator.serialize2BArray((Serializable) value);
		} else if (status == 200) {
			out = MAPPER.writeValueAsBytes(value);
		} else {
			out = String.valueOf(((Exception) value).getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", binary ? "application/octet-stream" : (status == 200 ? "application/json" : "text/plain"));
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}
}
