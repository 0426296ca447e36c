package org.immutables.value;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotations that mark abstract value types and their attributes for the generator.
 */
public @interface Value {
  /**
   * An abstract value type for which an immutable implementation is generated.
   */
  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @Target(ElementType.TYPE)
  @interface Immutable {}

  /**
   * The naming and generation style of the annotated value type.
   */
  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @Target({ElementType.TYPE, ElementType.PACKAGE, ElementType.ANNOTATION_TYPE})
  @interface Style {
    /**
     * @return annotations copied from the abstract value type to the generated class
     */
    Class<? extends Annotation>[] passAnnotations() default {};

    /**
     * @return the name of the factory method; {@code "new"} makes it a constructor
     */
    String of() default "of";
  }

  /**
   * An attribute that is a parameter of the factory method or constructor.
   */
  @Documented
  @Retention(RetentionPolicy.SOURCE)
  @Target({ElementType.METHOD, ElementType.PARAMETER})
  @interface Parameter {}
}
