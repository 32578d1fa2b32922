package ch.srf.android.core.util;

import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import com.google.common.primitives.Primitives;

/**
 * Reflection on one class: create instances with arguments, read static fields by name.
 */
public class ReflectionClass<T> {

  private final Class<T> clazz;

  /**
   * @param clazz the class; null gives a handle whose fields are all absent
   */
  public ReflectionClass(@Nullable Class<T> clazz) {
    this.clazz = clazz;
  }

  /**
   * Creates an instance with the first public constructor that takes these arguments (subclasses
   * and boxed primitives fit).
   */
  public T newInstance(Object... args) throws ReflectiveOperationException {
    Object[] arguments = args != null ? args : new Object[0];
    for (Constructor<?> constructor : clazz.getConstructors()) {
      Class<?>[] types = constructor.getParameterTypes();
      if (types.length != arguments.length) {
        continue;
      }
      boolean fits = true;
      for (int i = 0; i < types.length && fits; i++) {
        fits = arguments[i] == null ? !types[i].isPrimitive() : Primitives.wrap(types[i]).isInstance(arguments[i]);
      }
      if (fits) {
        try {
          return clazz.cast(constructor.newInstance(arguments));
        } catch (InvocationTargetException e) {
          if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException) e.getCause();
          }
          throw e;
        }
      }
    }
    throw new NoSuchMethodException("no public constructor of " + clazz.getName() + " takes " + arguments.length + " such arguments");
  }

  /**
   * The value of the static field, or null when the class has no such field.
   */
  @Nullable
  public Object getFieldValue(String name) {
    if (clazz == null) {
      return null;
    }
    try {
      Field field = clazz.getField(name);
      return Modifier.isStatic(field.getModifiers()) ? field.get(null) : null;
    } catch (NoSuchFieldException | IllegalAccessException e) {
      return null;
    }
  }
}
