// Stand-in for the service framework's container: hosts one service and hands it the requests typed on standard input.
package pridalia.ubsi.container;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.JedisUtil;

/**
 * Usage: Container <service class>; settings (environment): UBSI_DATA, the data folder (default
 * "data"), and UBSI_REDIS, the Redis address (default 127.0.0.1:6379). Each line typed is a method's
 * name and its arguments as a JSON array, for example: listCode [null, null, 0, 0]; "quit" stops.
 */
public class Container {

	public static void main(String[] args) throws Exception {
		Class<?> cls = Class.forName(args[0]);
		ServiceContext ctx = new ServiceContext(cls.getAnnotation(UService.class).name(), new File(setting("UBSI_DATA", "data")));
		String[] redis = setting("UBSI_REDIS", "127.0.0.1:6379").split(":");
		try {
			JedisUtil.init(redis[0], Integer.parseInt(redis[1]));
		} catch (Exception e) {
			ctx.getLogger().warn("container", "no Redis at " + String.join(":", redis) + ": " + e.getMessage());
		}

		Method init = null, close = null;
		Map<String, Method> entries = new HashMap<>();
		for (Method m : cls.getMethods()) {
			if (m.isAnnotationPresent(USInit.class)) {
				init = m;
			} else if (m.isAnnotationPresent(USClose.class)) {
				close = m;
			} else if (m.isAnnotationPresent(USEntry.class) || m.isAnnotationPresent(USInfo.class) || m.isAnnotationPresent(USConfigGet.class) || m.isAnnotationPresent(USConfigSet.class)) {
				entries.put(m.getName(), m);
			}
		}
		try {
			init.invoke(null, ctx);
		} catch (InvocationTargetException e) {
			System.err.println("init failed: " + e.getCause());
			System.exit(1);
		}
		Object service = cls.getDeclaredConstructor().newInstance();
		System.out.println("ready: " + ctx.getServiceName());

		ObjectMapper json = new ObjectMapper();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			int space = line.indexOf(' ');
			String name = space < 0 ? line : line.substring(0, space);
			Method m = entries.get(name);
			try {
				if (m == null) {
					throw new NoSuchMethodException("unknown method: " + name);
				}
				List<?> given = space < 0 ? List.of() : json.readValue(line.substring(space + 1), List.class);
				Type[] types = m.getGenericParameterTypes();
				Object[] params = new Object[given.size() + 1];
				params[0] = ctx;
				for (int i = 1; i < params.length; i++) {
					Object value = given.get(i - 1);
					// A JSON text parameter (setConfig) may be typed as the object itself.
					if (types[i] == String.class && value != null && !(value instanceof String)) {
						value = json.writeValueAsString(value);
					}
					params[i] = json.convertValue(value, json.constructType(types[i]));
				}
				System.out.println(json.writeValueAsString(m.invoke(service, params)));
			} catch (InvocationTargetException e) {
				System.out.println("error: " + e.getCause());
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		close.invoke(null, ctx);
		System.exit(0);
	}

	static String setting(String name, String value) {
		String set = System.getenv(name);
		return set == null || set.isEmpty() ? value : set;
	}
}
