// Stand-in for the service framework's annotation USParam (the framework is not served by any registry).
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USParam {
	String name();
	String tips() default "";
}
