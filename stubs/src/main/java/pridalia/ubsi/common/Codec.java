// Stand-in for the service framework's Codec: POJOs to plain values and back, through Jackson.
package pridalia.ubsi.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Codec {

	static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * A POJO, Map, collection or array as Map / List / String / Number / Boolean; each number keeps
	 * its Java type (a long field stays a Long).
	 */
	public static Object toObject(Object value) {
		return JSON.convertValue(value, Object.class);
	}

	public static Object toType(Object value, Class<?> type) {
		return JSON.convertValue(value, type);
	}
}
