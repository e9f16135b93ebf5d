/* Stand-in for the host's logger: prints to standard error, with each {} filled by the next argument. */
package org.zeroturnaround.javarebel;

public class Logger {

  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isInfoEnabled() {
    return true;
  }

  public void trace(String format, Object... args) {
    print("TRACE", format, args, null);
  }

  public void debug(String format, Object... args) {
    print("DEBUG", format, args, null);
  }

  public void info(String message) {
    print("INFO", message, new Object[0], null);
  }

  public void info(String format, Object... args) {
    print("INFO", format, args, null);
  }

  public void warn(String message, Throwable t) {
    print("WARN", message, new Object[0], t);
  }

  public void error(String message, Throwable t) {
    print("ERROR", message, new Object[0], t);
  }

  public void error(Throwable t) {
    print("ERROR", null, new Object[0], t);
  }

  private void print(String level, String format, Object[] args, Throwable t) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (int i = 0; format != null && i < args.length; i++) {
      int at = format.indexOf("{}", from);
      if (at < 0) break;
      sb.append(format, from, at).append(args[i]);
      from = at + 2;
    }
    if (format != null) sb.append(format.substring(from));
    System.err.println(level + " [" + name + "] " + sb);
    if (t != null) t.printStackTrace();
  }
}
