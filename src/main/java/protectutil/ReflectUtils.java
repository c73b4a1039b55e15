/*
 * Sets a static field, found by class name and field name, through reflection. Any exception is
 * logged as a warning and not thrown, so callers go on either way.
 */
package protectutil;

import java.lang.reflect.Field;

/** Reflection helpers of the shell loader. */
public class ReflectUtils {
    public static void setStaticField(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            // Needed so private or otherwise inaccessible fields can be written too.
            field.setAccessible(true);
            field.set(null, value);
        } catch (Exception e) {
            Logger.warn("set %s.%s failed: %s", className, fieldName, e);
        }
    }
}
