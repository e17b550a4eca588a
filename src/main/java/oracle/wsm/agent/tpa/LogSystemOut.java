/*
 * Writes console output and reads console input for the tools. Message texts are looked up by id
 * in the platformsupport resource bundle for the default locale, and prompts repeat until the user
 * enters a non-blank value.
 */
package oracle.wsm.agent.tpa;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Scanner;

import oracle.wsm.resources.ResourceManager;

public class LogSystemOut {

  private static final ResourceBundle BUNDLE =
    ResourceManager.getBundle("platformsupport", Locale.getDefault());

  private static InputStream consoleIn;
  private static Scanner console;

  /**
   * The one Scanner on standard input that every prompt reads from. A Scanner reads ahead, so a
   * second one would miss the lines the first has already buffered when the answers are piped in.
   */
  public static Scanner console() {
    // A new Scanner is made only when System.in has been replaced since the last call, so repeated
    // calls return the same reader.
    if (consoleIn != System.in) {
      consoleIn = System.in;
      console = new Scanner(System.in);
    }
    return console;
  }

  public static void printMessage(String messageId, Object... arguments) {
    String message = formatMessage(messageId, arguments);
      System.out.println(message);
   
  }

  /**
   * An id missing from the bundle is printed as the id itself. MessageFormat runs only when
   * arguments are given, so with none the text is printed exactly as stored, quotes and braces
   * included.
   */
  private static String formatMessage(String messageId, Object... arguments) {
    String bundleMessage;
    try {
      bundleMessage = BUNDLE.getString(messageId);
    } catch (MissingResourceException mre) {
      bundleMessage = messageId;
    }

    String message = null;

    if (0 != arguments.length) {
      MessageFormat formatter = new MessageFormat(bundleMessage);
      message = formatter.format(arguments);
    } else {
      message = bundleMessage;
    }

    return message;
  }

  public static void print(String string) {
    System.out.println(string);
  }

  /**
   * Accepts any line with a non-space character and returns it untrimmed; a blank line prints a
   * re-entry message and asks again.
   */
  public static String validateUserInput(String valueName, Scanner scanner) {
    boolean flag = false;
    String valueProvided = "";
    while (!flag) {
      LogSystemOut.printMessage("PROVISION_USER_INPUT", valueName);
      valueProvided = scanner.nextLine();
      if (valueProvided == null || valueProvided.trim().length() <= 0) {
        LogSystemOut.printMessage("PROVISION_USER_INPUT_REENTER", valueName);
        LogSystemOut.print("");
      } else {
        flag = true;
      }
    }
    return valueProvided;
  }

}
