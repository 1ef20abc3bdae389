/*
 * Adds name-based reads to any object through Scala's Dynamic: x.useReflection.name compiles to
 * selectDynamic("name"), which returns a field or parameterless method of that name regardless of
 * visibility.
 */
package norveza.util

import scala.annotation.tailrec
import scala.language.dynamics

object ReflectionUtil {
  implicit class UseReflection(x: AnyRef) {
    def useReflection: ReflectiveAccess = new ReflectiveAccess(x)
  }

  /**
   * Reads a field, or else a method without parameters, of that name, even when it is not public.
   */
  class ReflectiveAccess(x: AnyRef) extends Dynamic {
    def selectDynamic(name: String): Any = {
      // Searches from the runtime class up through superclasses, a declared field winning over a
      // method; passing Object ends in NoSuchFieldException.
      @tailrec def find(c: Class[_]): Any = {
        if (c == null) throw new NoSuchFieldException(name + " in " + x.getClass.getName)
        c.getDeclaredFields.find(_.getName == name) match {
          case Some(field) =>
            field.setAccessible(true)
            field.get(x)
          case None => c.getDeclaredMethods.find(m => m.getName == name && m.getParameterCount == 0) match {
            case Some(method) =>
              method.setAccessible(true)
              method.invoke(x)
            case None => find(c.getSuperclass)
          }
        }
      }
      find(x.getClass)
    }
  }
}
