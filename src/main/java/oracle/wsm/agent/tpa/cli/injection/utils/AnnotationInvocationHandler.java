package oracle.wsm.agent.tpa.cli.injection.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.attrs.Annotation;

/**
 * Backs an IAnnotation proxy with an annotation read by ASM: its type descriptor, for example
 * "Ljavax/jws/WebService;", and its element values.
 */
public class AnnotationInvocationHandler implements InvocationHandler {
  private String type;
  /**
   * Holds exactly one entry, the map of element names to values built below.
   */
  private List values = new ArrayList();

  public AnnotationInvocationHandler(Annotation annotation) {
    this.type = annotation.type;
    // ASM keeps each element as a {name, value} pair; they are handed on as one map.
    HashMap elements = new HashMap();
    Iterator iter = annotation.elementValues.iterator();
    while (iter.hasNext()) {
      Object[] element = (Object[])iter.next();
      // A name that appears twice keeps the value that comes last.
      elements.put(element[0], element[1]);
    }
    values.add(elements);
  }

  /**
   * IAnnotation declares no methods, so only the Object methods reach here; they run on this
   * handler.
   */
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Method.invoke takes a null args, as the proxy passes for a method without parameters, as no
    // arguments.
    return method.invoke(this, args);
  }

  public String getType() {
    return type;
  }

  public List getValues() {
    return values;
  }
}
