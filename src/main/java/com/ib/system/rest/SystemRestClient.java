package com.ib.system.rest;

import com.ib.system.exceptions.RestClientException;
import com.ib.system.utils.SearchUtils;
import com.ib.system.utils.Serializator;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Клиент за REST.
 */
@SuppressWarnings("CheckReturnValue")
public class SystemRestClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemRestClient.class);
	private static final String DEFAULT_REST_CLIENT = "rest.client";

	private static SystemRestClient instance;
	private static Map<String, SystemRestClient> map = new HashMap<>();

	/**
	 * Threshold in milliseconds. A call taking more than 100 ms is logged as a warning, whether it
	 * succeeded or failed.
	 */
	private static final long WARN_EXEC_TIME = 100;// time. Ако времето за изпълнение (get/post) е по голямо ще се логне !!!

	private ResteasyWebTarget target;

	/**
	 * @return инстанция на клиент, използващ параметри от system.properties с prefix=rest.client
	 * @throws RestClientException - възникнал е проблем при изчитане на конфигурационния проперти файл или DEFAULT_REST_CLIENT не е копфигуриран
	 */
	public static synchronized SystemRestClient getInstance() throws RestClientException {
		if (instance == null) {
			instance = new SystemRestClient(DEFAULT_REST_CLIENT);
		}
		return instance;
	}

	/**
	 * @return инстанция на клиент, използващ параметри от system.properties с prefix=REST client name
	 * @throws RestClientException - възникнал е проблем при изчитане на конфигурационния проперти файл
	 */
	public static synchronized SystemRestClient getInstance(String restClientName) throws RestClientException {
		// A null name or the default name both resolve to the shared default instance. Any other
		// name gets one client per name, kept in map, so the default client is never stored in
		// map.
		if ((restClientName != null) && !restClientName.equals(DEFAULT_REST_CLIENT)) {
			SystemRestClient client = map.get(restClientName);
			if (client == null) {
				client = new SystemRestClient(restClientName);
				// Only a client whose target was built is cached. The constructor throws on every
				// failure path, so a failed name is never stored and is retried on the next call.
				if (client.target != null) {
					map.put(restClientName, client);
				}
			}
			return client;
		}

		return getInstance();
	}

	/**
	 * Constructor
	 * 
	 * @param restClientName - prefix на конфигурацията с която ще се създаде клиента
	 * @throws RestClientException -възникнал е проблем при изчитане на конфигурационния проперти файл
	 */
	private SystemRestClient(String restClientName) throws RestClientException {
		if (restClientName == null) {
			throw new RestClientException("Unknown client name!");
		}

		try {
			// зарежда системен проперти файл
			InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream("system.properties");

			// getResourceAsStream returns null when the context class loader cannot see
			// system.properties, so that case is reported explicitly instead of failing inside
			// load.
			if (input == null) {
				throw new RestClientException("Missing system.properties file!");
			}

			Properties properties = new Properties();
			properties.load(input); // зарежда конфигурацията в properties инстанцията

			// A close failure is only logged, because the properties are already loaded by this
			// point.
			try {
				input.close();
			} catch (Exception e) {
				LOGGER.error("Error closing InputStream : {}", e.getMessage());
				// nothing to do if can't close
			}

			String proxyServerAddress;
			int maxTotal;
			int defaultMaxPerRoute;

			// Вземи целевия адрес от конфигурацията
			proxyServerAddress = properties.getProperty(restClientName + ".target");

			// A missing or blank target aborts construction. The other properties have defaults,
			// but the target does not.
			if ((proxyServerAddress == null) || (proxyServerAddress.trim().length() == 0)) {
				throw new RestClientException("ClientName " + restClientName + " does not exist in system.properties file!");
			}

			// Вземи макс всичко concurrent connections (default 200)
			maxTotal = 200;
			// When present, the value must parse as an int. A NumberFormatException is wrapped as
			// RestClientException by the generic catch below.
			String maxTotalStr = SearchUtils.trimToNULL(properties.getProperty(restClientName + ".maxTotal"));
			if (maxTotalStr != null) {
				maxTotal = Integer.parseInt(maxTotalStr);
			}

			// Макс concurrent connections за target (default 20)
			defaultMaxPerRoute = 20;
			String defaultMaxPerRouteStr = SearchUtils.trimToNULL(properties.getProperty(restClientName + ".defaultMaxPerRoute"));
			if (defaultMaxPerRouteStr != null) {
				defaultMaxPerRoute = Integer.parseInt(defaultMaxPerRouteStr);
			}

			LOGGER.info("Start building client with params: target={}, maxTotal={}, defaultMaxPerRoute={}", proxyServerAddress, maxTotal, defaultMaxPerRoute);

			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
			CloseableHttpClient httpclient = HttpClients.custom().setConnectionManager(cm).build();
			// The pool limits are set after build. This still works because httpclient holds this
			// same cm instance, so the limits apply to all its requests.
			cm.setMaxTotal(maxTotal);
			cm.setDefaultMaxPerRoute(defaultMaxPerRoute);

			ApacheHttpClient4Engine engine = new ApacheHttpClient4Engine(httpclient);

			ResteasyClient client = new ResteasyClientBuilder().httpEngine(engine).build();

			// The trimmed address is the base URI. Every call appends its arguments or method with
			// path(), so the base must not carry request-specific segments.
			target = (ResteasyWebTarget) client.target(UriBuilder.fromPath(proxyServerAddress.trim()));

		} catch (RestClientException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOGGER.error("Exception in SystemRestClient init method !", e);
			throw new RestClientException("Exception in SystemRestClient init method !", e);
		}
	}

	/**
	 * Изпраща GET заявка до target +arguments и връща резултат (json) като обект
	 * 
	 * @param <T>         -този клас е посочил при desirializ клиента
	 * @param arguments   - аргументи към target
	 * @param resultClass - клас на Returned результат
	 * @return deserialiize-нат обект
	 * @throws RestClientException - грешка в изпълнение на заявката
	 */
	@SuppressWarnings("resource")
	public <T> T get(String arguments, Class<T> resultClass) throws RestClientException {
		LOGGER.debug("get:arguments={},resultClass={}", arguments, resultClass);
		// Timing is checked in finally, so failed and slow calls are also reported.
		long before = System.currentTimeMillis();
		try {
			// request media type is not important, targed will set own media type for response ....
			try (Response response = target.path(arguments).request(MediaType.APPLICATION_JSON).get()) {
				// check status
				if (response.getStatus() != 200) {// not 200
					// The exception is built inside try-with-resources, so the error body is read
					// before the response is closed.
					throw newRestClientException(response, false);
				}

				// A 200 response without a body falls through to return null instead of throwing.
				if (response.hasEntity()) {
					return response.readEntity(resultClass);
				}
			}
		} catch (RestClientException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RestClientException(e);
		} finally {
			long time = (System.currentTimeMillis() - before);
			if (time > WARN_EXEC_TIME) {// не очаквано време
				LOGGER.warn("!!! TIME={}ms. -> get:arguments={},resultClass={}", time, arguments, resultClass);
			}
		}

		// Reached only when the response was 200 and had no entity.
		return null;
	}

	/**
	 * Изпраща GET заявка до target +arguments и връща резултат (json) като обект по GenericType
	 * 
	 * @param <T>        -този клас е посочил при desirializ клиента
	 * @param arguments  - аргументи към target
	 * @param returnType - клас като Generic
	 * @return обект deserialiize-нат по GenericType
	 * @throws RestClientException - грешка в изпълнение на заявката
	 */
	@SuppressWarnings("resource")
	public <T> T get(String arguments, GenericType<T> returnType) throws RestClientException {
		LOGGER.debug("get:arguments={},Type={}", arguments, returnType);
		long before = System.currentTimeMillis();

		try {
			// request media type is not important, targed will set media type for response ....
			try (Response response = target.path(arguments).request(MediaType.APPLICATION_JSON).get()) {
				// check status
				if (response.getStatus() != 200) {// not 200
					throw newRestClientException(response, false);
				}

				if (response.hasEntity()) {
					return response.readEntity(returnType);
				}
			}
		} catch (RestClientException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RestClientException(e);
		} finally {
			long time = (System.currentTimeMillis() - before);
			if (time > WARN_EXEC_TIME) {// не очаквано време
				LOGGER.warn("!!! TIME={}ms. -> get:arguments={},Type={}", time, arguments, returnType);
			}
		}

		return null;
	}

	/**
	 * Изпраща GET заявка до target +arguments и връща сериализиран върнат обект Serializable
	 * 
	 * @param <T>       - Serializable
	 * @param arguments - аргументи към target
	 * @return обект deserialiize-нат клиента
	 * @throws RestClientException - грешка в изпълнение на заявката
	 */
	@SuppressWarnings({ "resource", "unchecked" })
	public <T extends Serializable> T getBinary(String arguments) throws RestClientException {
		LOGGER.debug("getBinary:arguments={}", arguments);
		long before = System.currentTimeMillis();

		try {
			// There is no hasEntity check here, so an empty 200 body is still passed to
			// deserialization.
			try (Response response = target.path(arguments).request(MediaType.APPLICATION_OCTET_STREAM).get()) {

				// check status
				if (response.getStatus() != 200) {// not 200
					// isBinError=true makes the error body be read as a serialized Java object, so
					// a server-side exception can become the cause.
					throw newRestClientException(response, true);
				}

				byte[] byteARR = response.readEntity(byte[].class);
				// The cast is unchecked. A type mismatch surfaces as ClassCastException at the
				// caller's assignment, not here.
				return (T) Serializator.deSerializeFromBArray(byteARR);
			}
		} catch (RestClientException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RestClientException(e);
		} finally {
			long time = (System.currentTimeMillis() - before);
			if (time > WARN_EXEC_TIME) {// не очаквано време
				LOGGER.warn("!!! TIME={}ms. -> getBinary:arguments={}", time, arguments);
			}
		}
	}

	/**
	 * Изпраща POST заявка до target +method и връща резултат (json) като обект по resultClass
	 * 
	 * @param <T>         -този клас е посочил при desirializ клиента
	 * @param method      - аргументи към target
	 * @param bodyObj     - параметри методите
	 * @param resultClass - class of desirializ result
	 * @return обект, deserialiize-нат резултат
	 * @throws RestClientException - грешка в изпълнение на заявката
	 */
	@SuppressWarnings("resource")
	public <T> T post(String method, Object bodyObj, Class<T> resultClass) throws RestClientException {
		LOGGER.debug("post:method={},body={},resultClass={}", method, bodyObj, resultClass);
		long before = System.currentTimeMillis();

		try {
			// request media type is not important, targed will set media type for response ....
			try (Response response = target.path(method).request(MediaType.APPLICATION_JSON).post(Entity.entity(bodyObj, MediaType.APPLICATION_JSON))) {
				// check status
				if (response.getStatus() != 200) {// not 200
					throw newRestClientException(response, false);
				}

				if (response.hasEntity()) {
					return response.readEntity(resultClass);
				}
			}
		} catch (RestClientException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RestClientException(e);
		} finally {
			long time = (System.currentTimeMillis() - before);
			if (time > WARN_EXEC_TIME) {// не очаквано време
				LOGGER.warn("!!! TIME={}ms. -> post:method={},body={},resultClass={}", time, method, bodyObj, resultClass);
			}
		}

		return null;
	}

	/**
	 * Изпраща POST заявка до target +method и връща резултат (json) като обект type
	 * 
	 * @param <T>        -този клас е посочил при desirializ клиента
	 * @param method     - аргументи към target
	 * @param bodyObj    - параметри методите
	 * @param returnType - клас като Generic
	 * @return обект, deserialiize-нат резултат
	 * @throws RestClientException - грешка в изпълнение на заявката
	 */
	@SuppressWarnings("resource")
	public <T> T post(String method, Object bodyObj, GenericType<T> returnType) throws RestClientException {
		LOGGER.debug("post:method={},body={},genericType={}", method, bodyObj, returnType);
		long before = System.currentTimeMillis();

		try {
			// request media type is not important, targed will set media type for response ....
			try (Response response = target.path(method).request(MediaType.APPLICATION_JSON).post(Entity.entity(bodyObj, MediaType.APPLICATION_JSON))) {
				// check status
				if (response.getStatus() != 200) {// not 200
					throw newRestClientException(response, false);
				}

				if (response.hasEntity()) {
					return response.readEntity(returnType);
				}
			}
		} catch (RestClientException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RestClientException(e);
		} finally {
			long time = (System.currentTimeMillis() - before);
			if (time > WARN_EXEC_TIME) {// не очаквано време
				LOGGER.warn("!!! TIME={}ms. -> post:method={},body={},genericType={}", time, method, bodyObj, returnType);
			}
		}

		return null;
	}

	/**
	 * Изпраща POST заявка до target +method и връща сериализиран резултат Serializable
	 * 
	 * @param <T>     Serializable
	 * @param method  - аргументи към target
	 * @param bodyObj - обект за сериализация
	 * @return - обект, deserialiize-нат резултат
	 * @throws RestClientException - грешка в изпълнение на заявката
	 */
	@SuppressWarnings({ "resource", "unchecked" })
	public <T extends Serializable> T postBinary(String method, Serializable bodyObj) throws RestClientException {
		LOGGER.debug("postBinary:method={},body={}", method, bodyObj);
		long before = System.currentTimeMillis();

		try {
			// request media type is not important, targed will set media type for response ....
			try (Response response = target.path(method).request(MediaType.APPLICATION_OCTET_STREAM).post(Entity.entity(Serializator.serialize2BArray(bodyObj), MediaType.APPLICATION_OCTET_STREAM))) {
				// check status
				if (response.getStatus() != 200) {// not 200
					throw newRestClientException(response, true);
				}

				byte[] byteARR = response.readEntity(byte[].class);
				return (T) Serializator.deSerializeFromBArray(byteARR);// при несъвпадащ тип извикващият получава ClassCastException
			}
		} catch (RestClientException e) {
			LOGGER.error(e.getMessage());
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RestClientException(e);
		} finally {
			long time = (System.currentTimeMillis() - before);
			if (time > WARN_EXEC_TIME) {// не очаквано време
				LOGGER.warn("!!! TIME={}ms. -> postBinary:method={},body={}", time, method, bodyObj);
			}
		}
	}

	/**
	 * създава RestClientException по резултата
	 */
	private RestClientException newRestClientException(Response response, boolean isBinError) {
		// The message has the form "Failed : HTTP errorCode=404, errorStatus=<status info>,
		// errorMessage=<body>". errorMessage is added only when a body exists.
		StringBuilder errorStr = new StringBuilder();

		errorStr.append("Failed : HTTP errorCode=");
		errorStr.append(response.getStatus());
		errorStr.append(", errorStatus=");
		errorStr.append(response.getStatusInfo());

		if (response.hasEntity()) {
			try {
				// For JSON calls the error body is appended verbatim as text.
				if (!isBinError) {// return String as is
					String errormesage = response.readEntity(String.class);
					errorStr.append(", errorMessage=");
					errorStr.append(errormesage);
				} else {// get byte[] from response -> de-ser -> exception as cause
					byte[] byteARR = response.readEntity(byte[].class);
					Object obj = Serializator.deSerializeFromBArray(byteARR);

					// When the server sent a serialized Exception, it becomes the cause and its
					// text is not appended to the message.
					if (obj instanceof Exception) {// add exptMessage for user
						return new RestClientException(errorStr.toString(), (Exception) obj);
					} else {// not exception
						errorStr.append(", errorMessage=");
						errorStr.append(obj);
					}
				}
			} catch (Exception ex) {
				LOGGER.error("ERROR in creating RestClientException by response={}.", response, ex);
			}
		}

		return new RestClientException(errorStr.toString());
	}
}
