package oracle.wsm.agent.tpa.cli.injection.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.wsm.agent.tpa.cli.injection.WSMAgentInjectorException;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Constants;
import org.objectweb.asm.attrs.Annotation;
import org.objectweb.asm.attrs.Attributes;
import org.objectweb.asm.attrs.RuntimeVisibleAnnotations;

/**
 * This class is used to inject annotations to a WebService class file
 */
public class AnnotationWriter {
  private Class clazz;

  public AnnotationWriter(Class clazz) {
      this.clazz = clazz;
  }

  /**
   * Loads the given class file, adds the annotations and writes it back.
   * @param name path of the class file
   * @param type type of the class
   * @param platform platform name
   * @return the modified class bytes
   * @throws WSMAgentInjectorException
   */
  public byte[] loadClass(String name,String type,String platform) throws WSMAgentInjectorException {
    URL url = null;
    try {
      url = new File(name).toURI().toURL();
    } catch (MalformedURLException e) {
      throw new WSMAgentInjectorException("WSM-16001", e).log();
    }
    byte[] classBytes = null;
    // false means ASM does not recompute max stack and locals; the values read from the class are
    // kept.
    ClassWriter classWriter = new ClassWriter(false);
    try {
      ClassReader reader;
      try (InputStream in = url.openStream()) {
        reader = new ClassReader(in);
      }
      // The default attribute prototypes make the reader turn RuntimeVisibleAnnotations into typed
      // objects, which modifyAnns relies on with instanceof.
      reader.accept(new MarkerClassVisitor(classWriter, type, platform),
        Attributes.getDefaultAttributes(), false);
      classBytes = classWriter.toByteArray();
      // The class file is overwritten in place with the rewritten bytes.
      FileOutputStream fout = new FileOutputStream(new File(name));
      fout.write(classBytes);
      fout.close();
      
    } catch (IOException e) {
      throw new WSMAgentInjectorException("WSM-16001", e).log();
    }

    return classBytes;
  }

  /**
   * This inner class visits the classes and writes the attributes.
   */
  public static class MarkerClassVisitor extends ClassAdapter {
    private static final String HANDLER_FILE_CONSTANT = "file";
    private String type = null;
    private String platform = null;
    private boolean hasVisibleAnnotations = false;
    public MarkerClassVisitor(ClassVisitor cv,String type,String platformName) {
      super(cv);
      this.type = type;
      this.platform = platformName;
    }

    /**
     * Forces class version 49 (Java 5), the first version whose class files carry runtime-visible
     * annotations.
     */
    @Override
    public void visit(int version, int access, String name, String superName, String[] interfaces,
                      String sourceFile) {
      //Java version is set to "49" or 1.5
      super.visit(Constants.V1_5, access, name, superName, interfaces, sourceFile);
    }

    /**
     * Each class attribute goes through modifyAnns, which adds the HandlerChain to a
     * RuntimeVisibleAnnotations and passes any other attribute on unchanged.
     */
    public void visitAttribute(Attribute attr) {
      modifyAnns(attr);
    }

    @Override
    public void visitEnd() {
      //Annotations are modified only for the client class
      // A client class with runtime annotations of its own got the HandlerChain in modifyAnns.
      if (this.type.equals("Client") && !hasVisibleAnnotations) {
        RuntimeVisibleAnnotations visibleAnnotations =
          new RuntimeVisibleAnnotations();
        Annotation annotation =
          new Annotation("Ljavax/jws/HandlerChain;");
        annotation.add(HANDLER_FILE_CONSTANT, "owsm_handler_chain.xml");
        visibleAnnotations.annotations.add(annotation);
        cv.visitAttribute(visibleAnnotations);
        super.visitEnd();
      }
    }

    /**
     * This method modifies the attributes of the visited class.
     * A JWS handlerChain annotation is added to the class.
     * @param attribute first attribute of the chain
     */
    private void modifyAnns(Attribute attribute) {
      RuntimeVisibleAnnotations visibleAnnotations = null;
      Attribute first = attribute;
       // Every RuntimeVisibleAnnotations in the chain gets a HandlerChain annotation. The reader
       // hands each attribute on its own: one that holds no annotations is passed on as it is.
       while (attribute != null) {
        if (attribute instanceof RuntimeVisibleAnnotations) {
          visibleAnnotations = (RuntimeVisibleAnnotations)attribute;
          hasVisibleAnnotations = true;
          Annotation annotation =new Annotation("Ljavax/jws/HandlerChain;");
          annotation.add(HANDLER_FILE_CONSTANT, "owsm_handler_chain.xml");
          visibleAnnotations.annotations.add(annotation);
        }
         attribute = attribute.next;
      }
      cv.visitAttribute(visibleAnnotations != null ? visibleAnnotations : first);
      super.visitEnd();
    }
  }
  
  /**
   * This method calls the ASM api to modify the attributes for the class.
   * @param fileName path of the class file
   * @param type type of the class
   * @param platform platform name
   * @throws WSMAgentInjectorException
   */
  public static void writeAnnotation(String fileName,String type,String platform) throws WSMAgentInjectorException{
    AnnotationWriter writer = new AnnotationWriter(AnnotationWriter.class);
    writer.loadClass(fileName,type,platform);
  }

}
