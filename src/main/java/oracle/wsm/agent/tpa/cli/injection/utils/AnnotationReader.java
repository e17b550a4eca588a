package oracle.wsm.agent.tpa.cli.injection.utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.wsm.agent.tpa.cli.injection.WSMAgentInjector;
import oracle.wsm.agent.tpa.cli.injection.WSMAgentInjectorException;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.attrs.Annotation;
import org.objectweb.asm.attrs.Attributes;
import org.objectweb.asm.attrs.RuntimeVisibleAnnotations;

/**
 * Reads the runtime-visible annotations of a class file and returns them as IAnnotation proxies,
 * each backed by an AnnotationInvocationHandler.
 */
public class AnnotationReader {

  /**
   * Reads the annotations of the class and of its fields and methods.
   */
  public static List readAnnotation(String classFileUrl) throws WSMAgentInjectorException {
    // A null type is not SERVICE, so the field and method annotations are read as well.
    return readAnnotation(classFileUrl, null);
  }

  /**
   * For a Service only the class's own annotations are read; a Client's @WebServiceRef usually
   * stands on a field or a method, so those are read too.
   */
  public static List readAnnotation(String classFileUrl, String type) throws WSMAgentInjectorException {
    // Members are read for every type but SERVICE, null included.
    AnnotationCollector collector = new AnnotationCollector(!WSMAgentInjector.SERVICE.equals(type));
    try {
      InputStream in = new URL(classFileUrl).openStream();
      ClassReader reader = new ClassReader(in);
      // The ClassReader constructor has already read the whole class file, so the stream can be
      // closed before accept.
      in.close();
      // The default attribute prototypes let ASM parse annotation attributes as
      // RuntimeVisibleAnnotations, which collect looks for. The last argument skips debug
      // information.
      reader.accept(collector, Attributes.getDefaultAttributes(), true);
    } catch (IOException e) {
      throw new WSMAgentInjectorException("WSM-16001", e).log();
    } catch (RuntimeException e) {
      // a class file that ASM cannot parse
      throw new WSMAgentInjectorException("WSM-16001", e).log();
    }
    // Empty when the class carries no runtime-visible annotations; otherwise they appear in the
    // order ASM visits them.
    return collector.annotations;
  }

  /**
   * Collects proxies from the class attributes, and from field and method attributes only when
   * readMembers is set.
   */
  private static class AnnotationCollector implements ClassVisitor {
    private final boolean readMembers;
    private final List annotations = new ArrayList();

    AnnotationCollector(boolean readMembers) {
      this.readMembers = readMembers;
    }

    private void collect(Attribute attribute) {
      // Attributes form a list linked through next; a null start adds nothing.
      for (; attribute != null; attribute = attribute.next) {
        // Only runtime-visible annotations are kept; other attributes in the chain are passed
        // over.
        if (attribute instanceof RuntimeVisibleAnnotations) {
          Iterator iter = ((RuntimeVisibleAnnotations)attribute).annotations.iterator();
          while (iter.hasNext()) {
            // Each annotation gets its own proxy and handler.
            annotations.add(Proxy.newProxyInstance(IAnnotation.class.getClassLoader(),
                                                   new Class[] { IAnnotation.class },
                                                   new AnnotationInvocationHandler((Annotation)iter.next())));
          }
        }
      }
    }

    public void visitAttribute(Attribute attribute) {
      collect(attribute);
    }

    public void visitField(int access, String name, String desc, Object value, Attribute attrs) {
      if (readMembers) {
        collect(attrs);
      }
    }

    public CodeVisitor visitMethod(int access, String name, String desc, String[] exceptions,
                                   Attribute attrs) {
      if (readMembers) {
        collect(attrs);
      }
      // no code visitor: the method bodies are skipped
      return null;
    }

    public void visit(int version, int access, String name, String superName, String[] interfaces,
                      String sourceFile) {
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
    }

    public void visitEnd() {
    }
  }
}
