package nonimmutables;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation that is not the generator's own, passed to or kept off generated classes.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface A1 {}
