/*
 * Builds the served files once per JVM in the static initializer, in two temp folders. root holds
 * a.txt (10 bytes with a fixed modification time), latin.txt, sub/home.html and sub2/x.css; extra
 * holds e.css. Any failure here becomes an ExceptionInInitializerError. replacedResources sets a
 * JVM-wide system property, so its value holds for all later requests until it is changed. send
 * builds a new HttpClient for each call, with a 10-second timeout and no request body.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;

/**
 * The folder that the test containers serve, another with extra paths, and an HTTP client.
 */
class Site {

  static final long LAST_MODIFIED = 1700000000000L;
  static final Path root;
  static final Path extra;

  static {
    try {
      root = Files.createTempDirectory("site");
      extra = Files.createTempDirectory("extra");
      Files.writeString(root.resolve("a.txt"), "0123456789");
      // The fixed time keeps the ETag and Last-Modified values predictable for the assertions.
      Files.setLastModifiedTime(root.resolve("a.txt"), FileTime.fromMillis(LAST_MODIFIED));
      Files.write(root.resolve("latin.txt"), new byte[]{'c', 'a', 'f', (byte) 0xe9});
      Files.writeString(Files.createDirectory(root.resolve("sub")).resolve("home.html"), "home");
      Files.writeString(Files.createDirectory(root.resolve("sub2")).resolve("x.css"), "x{}");
      Files.writeString(extra.resolve("e.css"), "extra");
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  static void replacedResources(boolean on) {
    System.setProperty("fileservlet.replacedResources", String.valueOf(on));
  }

  static HttpResponse<String> send(String method, String url, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).method(method, HttpRequest.BodyPublishers.noBody());
    // Headers are passed as name, value pairs, e.g. "Range", "bytes=2-4".
    if (headers.length > 0) request.headers(headers);
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  static HttpResponse<String> get(String url, String... headers) throws Exception {
    return send("GET", url, headers);
  }
}
