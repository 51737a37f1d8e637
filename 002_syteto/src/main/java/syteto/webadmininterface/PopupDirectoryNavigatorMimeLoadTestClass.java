package syteto.webadmininterface;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * helper class reading the constants of a compiled HTTP load test program (*.class):
 * the generated "public static final String testDescription" and "prxVersion"
 */
public class PopupDirectoryNavigatorMimeLoadTestClass {

  /**
   * Both stay "" when the file can't be read or defined, so callers never get null.
   */
  private String testDescription = "";
  private String prxVersion = "";

  public PopupDirectoryNavigatorMimeLoadTestClass(String filePath) {
    try {
      byte[] classBytes = PopupDirectoryNavigatorClassLoader.readFileBytes(new File(filePath));
      Class clazz = new PopupDirectoryNavigatorClassLoader().defineClass(null, classBytes);
      testDescription = getConstant(clazz, "testDescription");
      prxVersion = getConstant(clazz, "prxVersion");
    } catch (Exception e) {
      // not readable or not a class: no description
    } catch (LinkageError e) {
      // not a valid class or its super class missing: no description
    }
  }

  private static String getConstant(Class clazz, String name) {
    try {
      Field field = clazz.getDeclaredField(name);
      int m = field.getModifiers();
      // Only public static String fields are read: get(null) needs a static field, and a
      // non-public one would throw.
      if (Modifier.isStatic(m) && Modifier.isPublic(m) && field.getType() == String.class) {
        // Reading the field may run the class's static initializer. A failure there is an
        // ExceptionInInitializerError, a LinkageError, and gives "".
        String value = (String) field.get(null);
        if (value != null)
          return value;
      }
    } catch (Exception e) {
    } catch (LinkageError e) {
    }
    return "";
  }

  public String getTestDescription() {
    return testDescription;
  }

  public String getPrxVersion() {
    return prxVersion;
  }
}
