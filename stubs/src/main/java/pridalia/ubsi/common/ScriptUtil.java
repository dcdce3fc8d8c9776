// Stand-in for the service framework's ScriptUtil: runs JavaScript through Nashorn.
package pridalia.ubsi.common;

import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class ScriptUtil {

	public static final int MSG_PRINT = 0;												//脚本输出的一行
	public static final int MSG_ERROR = 1;												//脚本失败的原因

	static final NashornScriptEngineFactory Factory = new NashornScriptEngineFactory();

	public static class Message {
		public long time;
		public int type;
		public String text;

		Message(int type, String text) {
			time = System.currentTimeMillis();
			this.type = type;
			this.text = text;
		}
	}

	public Object Result = null;														//脚本最后的值
	public List<Message> Messages = new ArrayList<>();

	// The tags name the run for the framework's logs, which this stand-in does not keep.
	public ScriptUtil(String appTag, String serviceName, String tips) {
	}

	/**
	 * Runs the code with each var bound as a global; a failure is recorded in context.Messages and
	 * thrown.
	 */
	public static void runJs(String code, ScriptUtil context, Map<String, Object> vars) throws Exception {
		ScriptEngine engine = Factory.getScriptEngine();
		engine.getContext().setWriter(new Writer() {
			StringBuilder line = new StringBuilder();

			public void write(char[] buf, int off, int len) {
				for (int i = off; i < off + len; i++) {
					if (buf[i] != '\n') {
						line.append(buf[i]);
					} else {
						context.Messages.add(new Message(MSG_PRINT, line.toString()));
						line.setLength(0);
					}
				}
			}

			public void flush() {
			}

			public void close() {
			}
		});
		try {
			if (vars != null) {
				// Each var becomes a plain script value, as JSON.parse gives it.
				ScriptObjectMirror parse = (ScriptObjectMirror) engine.eval("JSON.parse");
				for (Map.Entry<String, Object> var : vars.entrySet()) {
					engine.put(var.getKey(), parse.call(null, Codec.JSON.writeValueAsString(var.getValue())));
				}
			}
			context.Result = plain(engine.eval(code));
		} catch (Exception e) {
			context.Messages.add(new Message(MSG_ERROR, e.getMessage()));
			throw e;
		}
	}

	//脚本对象转换为Java的Map/List/值，undefined为null
	static Object plain(Object value) {
		if (value instanceof ScriptObjectMirror) {
			ScriptObjectMirror mirror = (ScriptObjectMirror) value;
			if (mirror.isArray()) {
				List<Object> list = new ArrayList<>();
				mirror.values().forEach(v -> list.add(plain(v)));
				return list;
			}
			Map<String, Object> map = new LinkedHashMap<>();
			mirror.forEach((k, v) -> map.put(k, plain(v)));
			return map;
		}
		return ScriptObjectMirror.isUndefined(value) ? null : value;
	}
}
