// Stand-in for the service framework's Logger: one console line a message, with the service's name.
package pridalia.ubsi.consumer;

import java.time.LocalDateTime;

public class Logger {

	String serviceName;

	public Logger(String serviceName) {
		this.serviceName = serviceName;
	}

	public void warn(String tips, String message) {
		System.err.println(LocalDateTime.now() + " WARN " + serviceName + " " + tips + ": " + message);
	}

	public void error(String tips, Throwable e) {
		System.err.println(LocalDateTime.now() + " ERROR " + serviceName + " " + tips + ": " + e);
	}
}
