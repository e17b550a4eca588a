package oracle.wsm.agent.tpa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.wsm.resources.ResourceManager;

/**
 * Starts the tool's entry points as a user would: with -D properties, lines typed at the console
 * and everything printed to standard output and error read back.
 */
public final class ToolRun {

  public interface Start {
    void run() throws Exception;
  }

  /** Runs start with the typed lines as standard input and returns what it printed. */
  public static String capture(String typed, Start start) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    InputStream in = System.in;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Both streams share one buffer, so output and error lines keep their relative order.
    // Autoflush keeps text printed before a failure.
    PrintStream both = new PrintStream(printed, true);
    System.setOut(both);
    System.setErr(both);
    System.setIn(new Terminal(typed));
    try {
      start.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
      System.setIn(in);
    }
    // Decoded with the default charset, the same one the PrintStream used to encode.
    return printed.toString();
  }

  /** ConfigureWSMAgent.main with -DCONFIG_FILE=configFile (left out when null). */
  public static String configure(File configFile, String typed, final String... args) throws Exception {
    if (configFile == null) {
      System.clearProperty("CONFIG_FILE");
    } else {
      System.setProperty("CONFIG_FILE", configFile.getPath());
    }
    try {
      return capture(typed, () -> ConfigureWSMAgent.main(args));
    } finally {
      // Cleared afterwards so one test's config file cannot leak into the next.
      System.clearProperty("CONFIG_FILE");
    }
  }

  /**
   * Writes the key=value pairs as a properties file: a later pair overrides an earlier one, and a
   * null value leaves its key out.
   */
  public static File properties(File file, String... keysAndValues) throws IOException {
    Properties props = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      // keysAndValues must have an even length. A null value also removes a key set earlier in the
      // same call.
      if (keysAndValues[i + 1] == null) {
        props.remove(keysAndValues[i]);
      } else {
        props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
      }
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      props.store(out, null);
    }
    return file;
  }

  /** The text of a message id of the console and provisioning bundle or the injection bundle. */
  public static String text(String messageId, Object... arguments) {
    ResourceBundle bundle = ResourceManager.getBundle("platformsupport", Locale.getDefault());
    // Looks in the injection bundle when the console and provisioning bundle lacks the id. An id
    // missing from both makes getString throw.
    if (!bundle.containsKey(messageId)) {
      bundle = ResourceManager.getBundle("agent_cli", Locale.getDefault());
    }
    String text = bundle.getString(messageId);
    // Without arguments the raw text is returned, as WsmLogFormatter does when a record has no
    // parameters.
    return arguments.length == 0 ? text : java.text.MessageFormat.format(text, arguments);
  }

  /** Hands out at most one line per read, as a terminal does. */
  private static final class Terminal extends InputStream {
    private final byte[] data;
    private int pos;

    Terminal(String typed) {
      // Encoded with the default charset.
      data = typed.getBytes();
    }

    @Override
    public int read() {
      // The mask gives 0..255, so only the end of the data returns -1.
      return pos < data.length ? data[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
      if (pos >= data.length) {
        return -1;
      }
      int n = 0;
      while (n < len && pos < data.length) {
        b[off + n++] = data[pos];
        // A read stops after a newline. For example, "a\nb\n" read with len 8 first returns the 2
        // bytes "a\n", so a reader that reads ahead still takes one line per read.
        if (data[pos++] == '\n') {
          break;
        }
      }
      return n;
    }
  }
}
