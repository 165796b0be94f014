package com.ib.system.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java сериализация на обекти в масив от байтове и обратно.
 */
public class Serializator {

	private Serializator() {
	}

	/**
	 * @param obj - обект за сериализация
	 * @return сериализираният обект
	 * @throws IOException - грешка при сериализация
	 */
	public static byte[] serialize2BArray(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		}
		// Read only after the try closes the stream, because ObjectOutputStream buffers data and
		// earlier bytes could be incomplete.
		return bytes.toByteArray();
	}

	/**
	 * @param bytes - сериализиран обект
	 * @return deserialize-нат обект
	 * @throws IOException            - грешка при четене
	 * @throws ClassNotFoundException - непознат клас на обекта
	 */
	public static Object deSerializeFromBArray(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// Returns Object, so callers must cast; a class missing from the classpath gives
			// ClassNotFoundException.
			return in.readObject();
		}
	}
}
