package example;

import com.ib.system.exceptions.RestClientException;
import com.ib.system.rest.SystemRestClient;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;

/**
 * Пример за извикващ: пуска се срещу сървъра от stubs/ с system.properties от src/test/resources.
 */
public class RestClientExample {

	/**
	 * @param args - не се ползват
	 * @throws RestClientException - сървърът не отговаря
	 */
	public static void main(String[] args) throws RestClientException {
		SystemRestClient client = SystemRestClient.getInstance();
		SystemRestClient second = SystemRestClient.getInstance("second");

		// JSON: запис на две стойности и четене една по една и заедно
		System.out.println("post a: " + client.post("values/a", Map.of("name", "Ivan", "age", 30), Map.class));
		// The anonymous GenericType subclass keeps List<Integer> at runtime, which a plain class
		// literal would lose to erasure.
		System.out.println("post b: " + second.post("values/b", List.of(1, 2, 3), new GenericType<List<Integer>>() {
		}));
		System.out.println("get a: " + client.get("values/a", Map.class));
		System.out.println("get b: " + second.get("values/b", List.class));
		// With no key after values, every JSON value comes back; the binary value c is stored
		// apart and is not listed.
		System.out.println("get all: " + client.get("values", new GenericType<List<Object>>() {
		}));

		// binary: сериализиран обект отива и се връща
		System.out.println("postBinary c: " + client.postBinary("values/c", LocalDate.of(2026, 12, 12)));
		LocalDate date = client.getBinary("values/c");
		System.out.println("getBinary c: " + date);

		// грешки
		try {
			// A missing key gives status 404, which the client turns into RestClientException.
			client.get("values/missing", Map.class);
		} catch (RestClientException e) {
			System.out.println("missing key: " + e.getMessage());
		}
		try {
			client.getBinary("values/missing");
		} catch (RestClientException e) {
			System.out.println("missing key (binary): " + e.getMessage() + ", cause=" + e.getCause());
		}
		try {
			// A name with no settings throws instead of returning a client.
			SystemRestClient.getInstance("unknown");
		} catch (RestClientException e) {
			System.out.println("unknown client: " + e.getMessage());
		}
	}
}
