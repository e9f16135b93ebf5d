/*
 * Starts one Tomcat for the whole class, with context /r on Site.root and replaced resources on.
 * Its DefaultServlet gets the file servlet's init parameters: listing off, Site.extra as the extra
 * path, and ISO-8859-1 as the file encoding. A second servlet at /include writes to the response
 * and then includes latin.txt. The tests send real requests through Site and check status, headers
 * and bodies for conditional requests, byte ranges, path handling and includes. One test calls
 * ServletUtil.copyRange directly.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.javarebel.integration.fileservlet.Site.get;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.integration.fileservlet.util.ServletUtil;

/**
 * FileServlet's rules, through Tomcat's default servlet with replaced resources: Tomcat keeps the
 * headers of an error response, which Jetty drops.
 */
class FileServletRulesTest {

  private static Tomcat tomcat;
  private static String base;

  @BeforeAll
  static void start() throws Exception {
    Site.replacedResources(true);
    tomcat = new Tomcat();
    tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
    tomcat.setPort(0);
    Context context = tomcat.addContext("/r", Site.root.toString());
    Wrapper servlet = Tomcat.addServlet(context, "default", new DefaultServlet());
    // With listing off, /sub2/ answers 403 in paths instead of giving a listing.
    servlet.addInitParameter(FileServlet.LISTING_PARAM, "false");
    // This extra directory is what lets /e.css answer "extra" in paths.
    servlet.addInitParameter(FileServlet.EXTRA_PAHTS_PARAM, Site.extra.toString());
    // latin.txt stores é as the single byte 0xE9; read as ISO-8859-1 and written through the UTF-8
    // writer, it comes out as "café".
    servlet.addInitParameter("fileEncoding", "ISO-8859-1");
    context.addServletMappingDecoded("/", "default");
    Tomcat.addServlet(context, "include", new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().print("<");
        // getWriter has already been called, so the servlet spec forbids getOutputStream on this
        // response, and the included file must go out through the writer.
        req.getRequestDispatcher("/latin.txt").include(req, resp);
      }
    });
    context.addServletMappingDecoded("/include", "include");
    // This mapping makes a.txt's Content-Type exactly "text/plain", as notModified expects.
    context.addMimeMapping("txt", "text/plain");
    tomcat.getConnector();
    tomcat.start();
    base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/r";
  }

  @AfterAll
  static void stop() throws Exception {
    tomcat.stop();
    tomcat.destroy();
  }

  @Test
  void notModified() throws Exception {
    HttpResponse<String> first = get(base + "/a.txt");
    assertEquals("0123456789", first.body());
    assertEquals("text/plain", first.headers().firstValue("Content-Type").orElse(null));
    assertEquals("10", first.headers().firstValue("Content-Length").orElse(null));
    // Sending back the server's own ETag, or its Last-Modified date, gives 304; an ETag that
    // matches nothing gives the full 200 answer.
    assertEquals(304, get(base + "/a.txt", "If-None-Match", first.headers().firstValue("ETag").get()).statusCode());
    assertEquals(304, get(base + "/a.txt", "If-Modified-Since", first.headers().firstValue("Last-Modified").get()).statusCode());
    assertEquals(200, get(base + "/a.txt", "If-None-Match", "W/\"1-1\"").statusCode());
  }

  @Test
  void ranges() throws Exception {
    HttpResponse<String> one = get(base + "/a.txt", "Range", "bytes=2-4");
    assertEquals(206, one.statusCode());
    // The range is inclusive: bytes=2-4 covers offsets 2, 3 and 4 of the 10, giving "234".
    assertEquals("bytes 2-4/10", one.headers().firstValue("Content-Range").orElse(null));
    assertEquals("234", one.body());

    HttpResponse<String> bad = get(base + "/a.txt", "Range", "bytes=x-4");
    assertEquals(416, bad.statusCode());
    assertEquals("bytes */10", bad.headers().firstValue("Content-Range").orElse(null));

    // If-Range with an ETag that does not match means the range is ignored and the whole file is
    // sent.
    HttpResponse<String> stale = get(base + "/a.txt", "Range", "bytes=2-4", "If-Range", "W/\"1-1\"");
    assertEquals(200, stale.statusCode());
    assertEquals("0123456789", stale.body());
  }

  @Test
  void rangeAcrossShortReads() {
    // A SequenceInputStream's read stops at the end of each part, as an archive entry's may.
    SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream("0123".getBytes()),
        new ByteArrayInputStream("456789".getBytes()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The first read yields only "0123", so copying offsets 2 through 7 must keep reading past
    // that short read: "23" comes from the first part and "4567" from the second.
    assertNull(ServletUtil.copyRange(in, new javax.servlet.ServletOutputStream() {
      public void write(int b) { out.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(javax.servlet.WriteListener listener) {}
    }, 2, 7));
    assertEquals("234567", out.toString());
  }

  @Test
  void multipleRanges() throws Exception {
    // Each row holds a range, its expected bytes, a second range and its bytes; the second row
    // reverses the order of the ranges.
    String[][] orders = {{"0-1", "01", "4-5", "45"}, {"4-5", "45", "0-1", "01"}};
    for (String[] order : orders) {
      HttpResponse<String> response = get(base + "/a.txt", "Range", "bytes=" + order[0] + "," + order[2]);
      String body = response.body();
      assertEquals(206, response.statusCode());
      assertTrue(response.headers().firstValue("Content-Type").get().startsWith("multipart/byteranges"));
      // Content-Length must cover the whole multipart body; the body is ASCII, so its char count
      // equals its byte count.
      assertEquals(String.valueOf(body.length()), response.headers().firstValue("Content-Length").orElse(null));
      // Each part's headers end in a blank line, followed by its bytes, then CRLF and the next
      // boundary.
      int first = body.indexOf("Content-Range: bytes " + order[0] + "/10\r\n\r\n" + order[1] + "\r\n--");
      int second = body.indexOf("Content-Range: bytes " + order[2] + "/10\r\n\r\n" + order[3] + "\r\n--");
      // second > first shows that the parts come back in the order they were requested, for both
      // rows.
      assertTrue(first >= 0 && second > first, body);
    }
  }

  @Test
  void paths() throws Exception {
    assertEquals(404, get(base + "/missing.txt").statusCode());
    HttpResponse<String> directory = get(base + "/sub2");
    assertEquals(302, directory.statusCode());
    // A directory path without a trailing slash is redirected to the same path with the slash
    // added.
    assertTrue(directory.headers().firstValue("Location").get().endsWith("/r/sub2/"));
    assertEquals(403, get(base + "/sub2/").statusCode());
    assertEquals("extra", get(base + "/e.css").body());
    // A POST is answered with the file, the same as a GET.
    assertEquals("0123456789", Site.send("POST", base + "/a.txt").body());
  }

  @Test
  void includeThroughTheWriter() throws Exception {
    assertEquals("<caf\u00e9", get(base + "/include").body());
  }
}
