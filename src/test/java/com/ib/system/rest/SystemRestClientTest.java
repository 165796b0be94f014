/*
 * Tests run SystemRestClient against the in-memory stub server, which is started once for the
 * class on its default port. They check that instances are cached by name, that missing
 * configuration fails, that JSON and Java-serialized values make a round trip, and that error
 * statuses become RestClientException. Every test shares one server whose stores persist between
 * tests, so the listing assertion relies on jsonGoesAndComesBack being the only test that writes
 * JSON values.
 */
package com.ib.system.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ib.system.exceptions.RestClientException;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ws.rs.core.GenericType;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import server.RestServerStub;

/**
 * Тестове на SystemRestClient срещу сървъра от stubs/.
 */
public class SystemRestClientTest {

	/**
	 * Shared by every test and stopped with no delay after the class finishes.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = RestServerStub.start(RestServerStub.DEFAULT_PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getInstanceReadsSystemProperties() throws Exception {
		// The no-argument getInstance must resolve to the client named "rest.client".
		assertSame(SystemRestClient.getInstance(), SystemRestClient.getInstance("rest.client"));

		// едновременни заявки за нов клиент получават една и съща инстанция
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// The barrier releases all 8 tasks together, so their getInstance("second") calls race to
		// create the instance. Its party count must equal the pool size, or await would block
		// forever.
		CyclicBarrier barrier = new CyclicBarrier(8);
		List<Future<SystemRestClient>> clients = pool.invokeAll(Collections.nCopies(8, () -> {
			barrier.await();
			return SystemRestClient.getInstance("second");
		}));
		pool.shutdown();
		for (Future<SystemRestClient> client : clients) {
			assertSame(SystemRestClient.getInstance("second"), client.get());
		}

		// Private fields are read by reflection to reach the Apache connection pool behind the
		// "second" client, whose limits must be 10 in total and 5 per route.
		ResteasyWebTarget target = (ResteasyWebTarget) field(SystemRestClient.getInstance("second"), "target");
		ApacheHttpClient4Engine engine = (ApacheHttpClient4Engine) target.getResteasyClient().httpEngine();
		PoolingHttpClientConnectionManager cm = (PoolingHttpClientConnectionManager) field(engine.getHttpClient(), "connManager");
		assertEquals(10, cm.getMaxTotal());
		assertEquals(5, cm.getDefaultMaxPerRoute());
	}

	@Test
	public void getInstanceFailsWithoutConfiguration() {
		assertFails(() -> SystemRestClient.getInstance("unknown"), "ClientName unknown does not exist");

		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// A loader with no URLs and a null parent finds no resources, so system.properties cannot
		// be loaded and getInstance("second.other") must fail. The finally block restores the
		// loader for later tests.
		thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
		try {
			assertFails(() -> SystemRestClient.getInstance("second.other"), "Missing system.properties file!");
		} finally {
			thread.setContextClassLoader(loader);
		}
	}

	@Test
	public void jsonGoesAndComesBack() throws Exception {
		SystemRestClient client = SystemRestClient.getInstance();
		Map<String, Object> person = Map.of("name", "Ivan", "age", 30);
		List<Integer> numbers = List.of(1, 2, 3);

		assertEquals(person, client.post("values/a", person, Map.class));
		assertEquals(numbers, client.post("values/b", numbers, new GenericType<List<Integer>>() {
		}));
		assertEquals(person, client.get("values/a", Map.class));
		// The stub keeps insertion order, so the listing is a, then b.
		assertEquals(List.of(person, numbers), client.get("values", new GenericType<List<Object>>() {
		}));
	}

	@Test
	public void binaryGoesAndComesBack() throws Exception {
		SystemRestClient client = SystemRestClient.getInstance();
		LocalDate date = LocalDate.of(2026, 12, 12);

		assertEquals(date, client.postBinary("values/c", date));
		assertEquals(date, client.getBinary("values/c"));
	}

	@Test
	public void errorStatusGivesRestClientException() throws Exception {
		SystemRestClient client = SystemRestClient.getInstance();

		// For JSON, the message carries the code, the status text and the stub's plain-text body.
		assertFails(() -> client.get("values/missing", Map.class), "errorCode=404, errorStatus=Not Found, errorMessage=Unknown key: missing");
		// The binary error body is the serialized exception, which the client exposes as the
		// cause.
		RestClientException e = assertFails(() -> client.getBinary("values/missing"), "errorCode=404");
		assertTrue(e.getCause() instanceof NoSuchElementException);
		assertEquals("Unknown key: missing", e.getCause().getMessage());
	}

	private interface Call {
		void run() throws RestClientException;
	}

	/**
	 * Returns the caught exception so callers can inspect its cause. The final return is never
	 * reached because fail throws.
	 */
	private static RestClientException assertFails(Call call, String message) {
		try {
			call.run();
		} catch (RestClientException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
			return e;
		}
		fail("RestClientException expected");
		return null;
	}

	/**
	 * getDeclaredField searches only the object's own class, not its superclasses.
	 */
	private static Object field(Object obj, String name) throws ReflectiveOperationException {
		Field field = obj.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(obj);
	}
}
