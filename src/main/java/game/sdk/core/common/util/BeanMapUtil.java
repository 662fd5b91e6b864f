/*
 * Turns a bean into a name-to-value map by reflection.
 */
package game.sdk.core.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class BeanMapUtil {

    /**
     * The bean's own non-static fields by name; null values are left out.
     */
    public static Map<String, Object> toMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        // getDeclaredFields covers only the bean's own class, so inherited fields are left out;
        // e.g. int count=0 and String name=null give {count=0}.
        for (Field field : bean.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            // This is needed to read private fields.
            field.setAccessible(true);
            try {
                Object value = field.get(bean);
                if (value != null) map.put(field.getName(), value);
            } catch (IllegalAccessException e) {
                // A field that cannot be read is skipped after its stack trace is printed.
                e.printStackTrace();
            }
        }
        return map;
    }
}
