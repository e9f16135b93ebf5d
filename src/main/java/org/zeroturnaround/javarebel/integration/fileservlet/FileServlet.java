/*
 * Serves the static resources of a web application as a default servlet. Each GET or POST resolves
 * a resource path, looks it up in the servlet context and then in configured extra directories,
 * and streams it with support for conditional requests and byte ranges. init reads the listing,
 * encoding, welcome-file, servlet-mapping, extra-path and accept-range settings from init
 * parameters, and it may replace the extra paths with those the context supplies. handle routes
 * each request to a file sender, an extra-directory sender, a redirect, a welcome file, a
 * generated listing or an error. Sending a file runs parseRange, then checkAndSetHeaders, which
 * may answer 304 and stop, then sendData.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.fileservlet.util.ServletUtil;
import org.zeroturnaround.javarebel.integration.fileservlet.util.StringUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class FileServlet extends HttpServlet {

  /**
   * Public names for registering the servlet; the *_PARAM values are the init parameter keys that
   * init reads.
   */
  public static final String SERVLET_NAME = "defaultServlet";
  public static final String URL_PATTERN = "/";
  public static final String LISTING_PARAM = "listings";
  public static final String WELCOME_FILES_PARAM = "welcomeFiles";
  public static final String SERVLET_MAPPINGS_PARAM = "servletMappings";
  public static final String EXTRA_PAHTS_PARAM = "extraPaths";

  private static final long serialVersionUID = 1L;
  /**
   * Tried in this order under a directory path; the first one that exists is dispatched to.
   */
  private static final String[] DEFAULT_WELCOME_FILES = {"welcome.html", "index.html", "index.htm", "index.jsp"};
  /**
   * Boundary between the parts of a multipart/byteranges body. getContentLength and copy must use
   * the same value, or the computed Content-Length will not match the bytes written.
   */
  private static final String mimeSeparation = "CATALINA_MIME_BOUNDARY";
  @SuppressWarnings("unchecked")
  private static final List FULL = Collections.EMPTY_LIST;

  /**
   * Each instance logs under a name that includes its identity hash, so several servlets in one
   * JVM can be told apart.
   */
  private final Logger log = LoggerFactory.getLogger(new StringBuffer().append("FileServlet@").append(System.identityHashCode(this)).append(" ").toString());

  private volatile ResourcePathResolver resourcePathResolver = new DefaultResourcePathResolver();
  /**
   * Extra directories searched when the context has no resource. Keys are directory names in
   * search order. Values are lists of URL patterns, or null to try any path under that directory.
   */
  private volatile Map mappings = null;

  private volatile boolean useAcceptRanges = true;
  private volatile boolean listings = true;
  private volatile String fileEncoding = null;
  /**
   * Welcome file that another servlet's mapping covers. When set, every directory request is
   * dispatched to it without first checking that it exists.
   */
  private volatile String redirectAddon = null;
  private volatile String[] welcomeFiles = DEFAULT_WELCOME_FILES;

  /**
   * A null array becomes an empty one, so directory requests skip the welcome lookup and fall
   * through to the listing or an error.
   */
  public void setWelcomeFiles(String[] welcomeFiles) {
    this.welcomeFiles = welcomeFiles != null ? welcomeFiles : new String[0];
    log.info("new welcome files: {}", StringUtil.toString(welcomeFiles));
  }

  @Override
  public void init() throws ServletException {
    try {
      ServletConfig config = getServletConfig();

      String value = config.getInitParameter(LISTING_PARAM);
      if (value != null) {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other text turns
        // listings off.
        listings = Boolean.valueOf(value);
      }

      fileEncoding = config.getInitParameter("fileEncoding");

      String welcomeFileString = config.getInitParameter(WELCOME_FILES_PARAM);
      if (welcomeFileString != null && !"".equals(welcomeFileString)) {
        // Splitting on runs of '|' means "a.html||b.html" yields two names, with no empty name
        // between them.
        String []s = welcomeFileString.split("(\\|)+");
        if (s.length > 0) welcomeFiles = s;
      }

      String servletMappingsString = config.getInitParameter(SERVLET_MAPPINGS_PARAM);
      if (servletMappingsString != null && !"".equals(servletMappingsString)) {
        String []patterns = servletMappingsString.split("(\\|)+");
        // For each mapping pattern, the first welcome file it matches is taken. A later pattern
        // with a match overwrites an earlier one, so the last such pattern wins. Example: with
        // pattern "*.jsp" and the default list, index.jsp is chosen.
        for (int i=0; i < patterns.length; i++) {
          String []welcomeFiles = this.welcomeFiles;
          for (int j=0; j < welcomeFiles.length; j++) {
            if (urlPatternMatches(patterns[i], welcomeFiles[j])) {
              redirectAddon = welcomeFiles[j];
              log.info("Found a permanent default page to {} from another servlet", redirectAddon);
              break;
            }
          }
        }
      }

      String extraPathMappings = config.getInitParameter(EXTRA_PAHTS_PARAM);
      if (extraPathMappings != null && !"".equals(extraPathMappings)) {
        String []s = extraPathMappings.split("(\\|)+");
        if (s.length > 0) {
          // Directories from the init parameter get a null pattern list, so getExtraPath tries
          // every path under them. LinkedHashMap keeps the given order as the search order.
          final Map m = new LinkedHashMap();
          for (int i=0; i < s.length; i++) {
            m.put(s[i], null);
          }
          this.mappings = m;
        }
      }

      if (getServletConfig().getInitParameter("useAcceptRanges") != null) {
        useAcceptRanges = Boolean.valueOf(getServletConfig().getInitParameter("useAcceptRanges"));
      }
      if (log.isInfoEnabled()) {
        log.info("initialized under Servlet Context {}", MiscUtil.identityToString(getServletContext()));
        log.info("servlet name: {}", config.getServletName());
        log.info("listings enabled: {}{}", Boolean.toString(listings), (value == null ? " (default)" : ""));
        log.info("file encoding: {}", valueOrDefault(fileEncoding, "default"));
        log.info("welcome files: {}", welcomeFileString);
        log.info("servlet mappings: {}", servletMappingsString);
        log.info("extra path mappings: {}", extraPathMappings);
        log.info("use accept-ranges: {}", String.valueOf(useAcceptRanges));
      }
    } catch (Exception e) {
      log.error("failed:", e);
      throw new ServletException(e.getMessage(), e);
    }

    // A context that supplies its own extra paths replaces those from the init parameter, but only
    // when it has at least one. The copy keeps the context's order. Each value is read as a List
    // of pattern strings, which here are only logged.
    if (getServletContext() instanceof ExtraPaths) {
      final Map mappings = ((ExtraPaths) getServletContext()).getExtraPaths();
      if (mappings != null && mappings.size() > 0) {
        this.mappings = new LinkedHashMap(mappings);
        final Iterator it = mappings.entrySet().iterator();
        while (it.hasNext()) {
          final Map.Entry entry = (Map.Entry) it.next();
          final String dir = (String) entry.getKey();
          final List m = (List) entry.getValue();
          final Iterator it2 = m.iterator();
          while (it2.hasNext()) {
            final String pattern = (String) it2.next();
            log.info("We have extra path : {} with pattern {}", dir, pattern);
          }
        }
      }
    }
  }

  private String valueOrDefault(String value, String ifNull) {
    return (value != null) ? value : ifNull;
  }

  private boolean urlPatternMatches(String pattern, String urlPath) {
    if (!urlPath.startsWith("/")) urlPath = new StringBuffer().append('/').append(urlPath).toString();
    // The -1 limit keeps a trailing empty segment, so a path ending in '/' has an empty last
    // segment and no extension.
    String []segments = urlPath.split("/", -1);
    String lastSegment = segments[segments.length-1];
    int dotPos = lastSegment.lastIndexOf('.');
    String extension = dotPos == -1 ? null : lastSegment.substring(dotPos + 1);

    return (pattern.startsWith("/") && pattern.endsWith("/*") && urlPath.startsWith(pattern.substring(0, pattern.length() - 2))) // "Path mapping" rule
        || (pattern.startsWith("*.") && pattern.substring(2).equals(extension)) // "Extension mapping" rule
        || (pattern.length() == 0 && urlPath.equals("/")) // "Default servlet mapping" rule
        || (pattern.equals("/")) // "Default servlet mapping" rule
        || (pattern.equals(urlPath)); // "Exact path mapping" rule
  }

  /**
   * Changes how requests map to resource paths; the volatile field lets requests on other threads
   * see the new resolver.
   */
  public void setResourcePathResolver(ResourcePathResolver resolver) {
    resourcePathResolver = resolver;
  }

  @Override
  public void destroy() {
    log.info("destroyed");
  }

  @Override
  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    super.service(req, resp);
  }

  /**
   * An IOException is logged and swallowed, and any other failure is rethrown as ServletException.
   * doPost handles POST exactly the same way.
   */
  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
    try {
      handle(req, resp);
    } catch (Exception e) {
      log.error("failed:", e);
      if (!(e instanceof IOException)) {
        throw new ServletException(e.getMessage(), e);
      }
    }
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
    try {
      handle(req, resp);
    } catch (Exception e) {
      log.error("failed:", e);
      if (!(e instanceof IOException)) {
        throw new ServletException(e.getMessage(), e);
      }
    }
  }

  /**
   * Resolves the resource path and chooses a response: a context file, a file from an extra
   * directory, a redirect, a welcome file, a listing, or an error status.
   */
  private void handle(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    String path = resourcePathResolver.getResourcePath(req);

    ServletContext servletContext = getServletContext();
    URL url = ServletUtil.getResource(servletContext, path);

    // A request with no path info and an empty servlet path, and with no resource, is redirected
    // to its own URI plus "/".
    if (url == null && req.getPathInfo() == null && "".equalsIgnoreCase(req.getServletPath())) {
      redirect(req, resp, req.getServletPath());
      return;
    } else if (url == null) {
      handleURLNull(req, resp, path, servletContext);
      return;
    } else if (ServletUtil.isDirectoryURL(url) || path.endsWith("/") || !handleFile(req, resp, path, servletContext)) {
      // A directory named without a trailing slash is redirected to the same URI with '/'
      // appended, so the next request reaches the branch below.
      if (!path.endsWith("/")) {
        redirect(req, resp, "");
        return;
      } else {
        if (redirectAddon != null) {
        	redirectToWelcome(req, resp, path, redirectAddon);
        	return;
        }
        final String[] welcomeFiles = this.welcomeFiles;
        for (int i=0; i < welcomeFiles.length; i++) {
          String filename = welcomeFiles[i];
          if (ServletUtil.exists(servletContext, new StringBuffer().append(path).append(filename).toString())){
            redirectToWelcome(req, resp, path, filename);
            return;
          }
        }
      }
      // Reached only for paths ending in '/' that have no welcome file. With listings off, an
      // existing path gets 403 and a missing one gets 404.
      if (listings) {
        List paths = StringUtil.removePrefix(path, servletContext.getResourcePaths(path));
        sendDirectory(req, resp, paths);
      } else if (ServletUtil.exists(servletContext, path)) {
        resp.sendError(HttpServletResponse.SC_FORBIDDEN);
      } else {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }
  }

  /**
   * Serves the welcome file within this request. If the standard include attribute is present the
   * file is included, otherwise the request is forwarded. Without a dispatcher it falls back to a
   * client redirect to the URI plus the file name.
   */
  private void redirectToWelcome(HttpServletRequest req, HttpServletResponse resp, String path, String filename) throws ServletException, IOException{
    RequestDispatcher dispatcher = req.getRequestDispatcher(new StringBuffer().append(path).append(filename).toString());
    if (dispatcher != null) {
      boolean included = req.getAttribute("javax.servlet.include.request_uri") != null;
      log.info(new StringBuffer().append("dispatching to '").append(path).append(filename).append("' include=").append(included).toString());
      if (included) {
    	  dispatcher.include(req, resp);
      } else  {
    	  dispatcher.forward(req, resp);
      }
    } else {
    	redirect(req, resp, filename);
    }
  }

  /**
   * Returns true when the request was answered, including by a 416 from parseRange or a 304 from
   * checkAndSetHeaders. Returns false only when the context gives no stream for the path, and
   * handle then treats the path as a directory.
   */
  private boolean handleFile(HttpServletRequest req, HttpServletResponse resp, String path,
                             ServletContext servletContext)throws Exception {
    long fileLength = ServletUtil.getContentLength(servletContext, path);
    long lastModified = ServletUtil.getLastModified(servletContext, path);
    List ranges = parseRange(req, resp, fileLength, lastModified);
    // A null list for a non-empty file with a Range header means parseRange has sent a 416.
    if (ranges == null && fileLength != 0 && req.getHeader("Range") != null) return true;
    InputStream in = servletContext.getResourceAsStream(path);
    if (in != null) {
      try {
    	  if (checkAndSetHeaders(req, resp, path, fileLength, lastModified, ranges)) {
            sendData(resp, in, servletContext.getMimeType(path), ranges);
    	  }
      } finally {
        try {
          // The stream is closed whether or not sending failed. A failure to close is only logged,
          // so it cannot replace an earlier send error.
          in.close();
        } catch (IOException e) {
          log.error(e.getMessage(), e);
        }
      }
      return true;
    } else {
    	return false;
    }
  }

  /**
   * Only paths without a trailing slash are looked up in the extra directories; any other path,
   * and any miss, gets 404.
   */
  private void handleURLNull(final HttpServletRequest req, final HttpServletResponse resp,
      final String path, final ServletContext servletContext) throws Exception {
    // Try extra path :
    if (!path.endsWith("/")) {
      final File extra = getExtraPath(path);
      if (extra != null) {
        handleExtra(req, resp, path, servletContext, extra);
      }
      else {
    	  resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    } else {
    	resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /**
   * Mirrors handleFile for a file outside the context. Length and date come from the file system,
   * and headers are checked before the stream is opened, so a 304 never opens the file. The MIME
   * type is still looked up by path in the context.
   */
  private void handleExtra(HttpServletRequest req, HttpServletResponse resp, String path,
      ServletContext servletContext, File extra) throws Exception {
    final long fileLength = extra.length();
    final long lastModified = extra.lastModified();
    final List ranges = parseRange(req, resp, fileLength, lastModified);
    // Same test as in handleFile: parseRange has already sent a 416.
    if (ranges == null && fileLength != 0 && req.getHeader("Range") != null) return;
    if (checkAndSetHeaders(req, resp, path, fileLength, lastModified, ranges)) {
      final InputStream in = IoUtil.getInputStream(extra);
      if (in != null) {
        try {
          sendData(resp, in, servletContext.getMimeType(path), ranges);
        } finally {
          try {
            in.close();
          } catch (IOException e) {
            log.error(e.getMessage(), e);
          }
        }
      }
    }
  }

  private File getExtraPath (final String path) {
    final Map mappings = this.mappings;
    if (mappings != null) {

      log.trace("Search from extra pahts : {}", path);
      final Iterator it = mappings.keySet().iterator();
      while (it.hasNext()) {
        final String dir = (String) it.next();
        final List m = (List) mappings.get(dir);
        if (m == null) {
          File extra = new File(dir, path);
          if (extra.exists()) {
            log.trace("Found extra path : {}", dir);
            return extra;
          }
        }
        else {
          final Iterator it2 = m.iterator();
          while (it2.hasNext()) {
            final String pattern = (String) it2.next();
            if (pattern.equals(path)
                || (pattern.startsWith("*.") && path.endsWith(pattern.substring(1)))
                || (pattern.startsWith("/") && pattern.endsWith("/*") && path.startsWith(pattern.substring(0, pattern.length() - 2)))
            ) {
              File extra = new File(dir, path);
              if (extra.exists()) {
                log.trace("Found extra path : {} with pattern {}", dir, pattern);
                return extra;
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Sets status and headers for a file response. Returns false after answering 304, in which case
   * the caller must not send a body.
   */
  private boolean checkAndSetHeaders(HttpServletRequest req, HttpServletResponse resp, String path, long fileLength,
                                  long lastModified, List ranges) throws IOException {
    if (useAcceptRanges) {
      resp.setHeader("Accept-Ranges", "bytes");
    }
    String contentType = getServletContext().getMimeType(path);
    // contentLength stays 0 for a range response. That skips the ETag and If-None-Match block
    // below and keeps the whole-file Content-Length from being set.
    long contentLength = 0;
    if (useAcceptRanges && ranges != null && !ranges.isEmpty()) {
      resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);

      // Example: range 0-99 of a 1000-byte file gives "Content-Range: bytes 0-99/1000" and a
      // length of 100.
      if (ranges.size() == 1) {
        Range range = (Range) ranges.get(0);
        resp.addHeader("Content-Range", new StringBuffer().append("bytes ").append(range.start).append("-").append(range.end)
            .append("/").append(range.length).toString());
        long length = range.end - range.start + 1;
        resp.setContentLength((int) length);
      } else {
        String charset = "UTF-8";  // should not hard code UTF-8
        // The multipart length is computed with the file's own MIME type, which each part header
        // repeats, before contentType is replaced by the multipart type. A Request-Range header
        // selects the x-byteranges variant.
        int length = (int) getContentLength(ranges, contentType, charset);
        if (req.getHeader("Request-Range") != null) {
          contentType = "multipart/x-byteranges; boundary=" + mimeSeparation;
        } else {
          contentType = "multipart/byteranges; boundary=" + mimeSeparation;
        }
        contentType += ";charset=" + charset;
        resp.setContentType(contentType);
        resp.setContentLength(length);
      }
    } else {
      contentLength = fileLength;
    }
    // The weak ETag depends only on length and date. A client tag equal to it answers 304; a
    // different tag sets newEtag.
    String etag = ServletUtil.createWeakETag(contentLength, lastModified);
    boolean newEtag = false;
    if (lastModified != 0 && contentLength != 0) {
      resp.setHeader("ETag", etag);
      String clientETag = req.getHeader("If-None-Match");
      if (clientETag != null) {
        if (clientETag.equals(etag)) { // SC_NOT_MODIFIED
          resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          log.info("Sending not modified status as ETag not changed");
          return false;
        } else {
          log.info("ETag changed: {} -> {}", etag, clientETag);
          newEtag = true;
        }
      }
    }
    if (lastModified != 0) {
      resp.setDateHeader("Last-Modified", lastModified);
      try {
        long clientlastModified = req.getDateHeader("If-Modified-Since");
        // If the client sent an ETag that differs from ours, the date check is skipped, so a stale
        // tag always gets the body even if the dates match. HTTP dates carry whole seconds, so the
        // milliseconds of lastModified are given one second of slack, as in parseRange.
        if (!newEtag && clientlastModified != -1 && lastModified < clientlastModified + 1000) {
          resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
          log.info("Sending not modified status as last modified not changed");
          return false;
        }
      } catch (Exception e) {
        log.info(new StringBuffer().append("Checking last modified failed with: ").append(e.getMessage()).toString(), e);
      }
    }
    // Multipart responses set their type above, so the file's type is set here only for whole-file
    // or single-range responses.
    if (contentType != null && (!useAcceptRanges || ranges == null || ranges.size() <= 1)) {
      resp.setContentType(contentType);
    }
    // The length is only set for a non-range response that fits in an int. FULL is not null, so
    // after a failed If-Range no Content-Length is set here, unless ranges are turned off.
    if ((ranges == null || !useAcceptRanges) && !resp.isCommitted() && contentLength != 0 && contentLength < Integer.MAX_VALUE) {
      resp.setContentLength((int) contentLength);
    }
    return true;
  }

  /**
   * Counts encoded bytes rather than chars, so the predicted size matches what is actually
   * written.
   */
  private int bytelength(String text, String charset) throws UnsupportedEncodingException {
    return text.getBytes(charset).length;
  }

  /**
   * Predicts the exact size of the multipart body that copy writes. For each part: a blank line,
   * the boundary line, an optional Content-Type line, the Content-Range line, a blank line and the
   * range bytes. Then a blank line and the closing boundary. Each line counts its CRLF, matching
   * the println calls. A null or unsupported charset gives 0.
   */
  @SuppressWarnings("unchecked")
  private long getContentLength(List ranges, String contentType, String charset) {
    if (charset == null) {
      log.error(new IllegalArgumentException("charset == null"));
      return 0;
    }
    try {
      Iterator it = ranges.iterator();
      long totalLength = 0;
      while (it.hasNext()) {
        Range currentRange = (Range) it.next();
        totalLength += bytelength("\r\n", charset);
        totalLength += bytelength("--" + mimeSeparation + "\r\n", charset);
        if (contentType != null) {
          totalLength += bytelength(new StringBuffer().append("Content-Type: ").append(contentType).append("\r\n").toString(), charset);
        }
        totalLength += bytelength(new StringBuffer().append("Content-Range: bytes ").append(currentRange.start).append("-").append(currentRange.end).append("/")
            .append(currentRange.length).append("\r\n").toString(), charset);
        totalLength += bytelength("\r\n", charset);
        totalLength += (currentRange.end - currentRange.start + 1);
      }
      totalLength += bytelength("\r\n", charset);
      totalLength += bytelength("--" + mimeSeparation + "--", charset);
      return totalLength;
    } catch (UnsupportedEncodingException e) {
      log.error(e);
      return 0;
    }
  }

  /**
   * Builds the target from the request URI, adding '/' if needed, then the page and any query
   * string. Example: "/app/docs" with page "" and query "a=1" becomes "/app/docs/?a=1". Does
   * nothing once the response is committed.
   */
  private void redirect(HttpServletRequest request, HttpServletResponse response, String defaultPage) throws IOException {
    if (response.isCommitted()) return;
    String location = request.getRequestURI();
    if (!location.endsWith("/")) {
      location += "/";
    }
    location += defaultPage;
    String q = request.getQueryString();
    if (q != null && q.length() != 0) {
      location += "?" + q;
    }
    log.info("redirecting to '{}'", location);
    response.sendRedirect(response.encodeRedirectURL(location));
  }

  /**
   * Writes the body as bytes when the output stream is available: a multipart copy, a single
   * range, or the whole stream. If the writer was already taken, getOutputStream throws
   * IllegalStateException. In that case only textual or untyped content is sent, through the
   * writer, decoded with fileEncoding or the platform default, and always whole.
   */
  private void sendData(HttpServletResponse resp, InputStream in, String contentType, List ranges) throws Exception {
    ServletOutputStream ostream = null;
    PrintWriter writer = null;
    try {
      ostream = resp.getOutputStream();
    } catch (IllegalStateException e) {
      // the writer was already obtained; fall back to it for textual content
      if (contentType == null
          || contentType.startsWith("text")
          || contentType.endsWith("xml")
          || contentType.toLowerCase().endsWith("javascript")) {
        writer = resp.getWriter();
      } else {
        throw e;
      }
    }
    if (ostream != null) {
      if (useAcceptRanges && ranges != null && !ranges.isEmpty()) {
        if (ranges.size() > 1) {
          try {
            // setBufferSize throws once content has been written. That is ignored, and the copy
            // goes ahead with the current buffer.
            resp.setBufferSize(ServletUtil.BUFFER_SIZE);
          } catch (IllegalStateException ex) {}
          copy(in, ostream, ranges.iterator(), contentType);
        } else {
          Range range = (Range) ranges.get(0);
          try {
            resp.setBufferSize(ServletUtil.BUFFER_SIZE);
          } catch (IllegalStateException ex) {}
          // copyRange reports a failure by returning it rather than throwing, so it is rethrown
          // here.
          Exception exception = ServletUtil.copyRange(in, ostream, range.start, range.end);
          if (exception != null) throw exception;
        }
      } else {
        IoUtil.copy(in, ostream);
      }
    } else {
      Reader reader;
      String encoding = fileEncoding;
      if (encoding == null) {
        reader = new InputStreamReader(in);
      } else {
        reader = new InputStreamReader(in, encoding);
      }
      IoUtil.copy(reader, writer);
    }
  }

  /**
   * Writes the multipart/byteranges body whose size getContentLength predicted. Any change to the
   * lines written here must also be made there, or Content-Length will be wrong.
   */
  protected void copy(InputStream resourceInputStream, ServletOutputStream ostream, Iterator ranges, String contentType)
      throws IOException {
    IOException exception = null;
    // The resource is read once, and each part copies its range from a new stream over those
    // bytes, so the ranges may come in any order. The first failure stops the loop, but the
    // closing boundary is still written before the error is rethrown.
    byte[] content = resourceInputStream.readAllBytes();
    while (exception == null && ranges.hasNext()) {
      InputStream istream = new ByteArrayInputStream(content);
      Range currentRange = (Range) ranges.next();
      // Writing MIME header.
      ostream.println();
      ostream.println("--" + mimeSeparation);
      if (contentType != null) {
        ostream.println("Content-Type: " + contentType);
      }
      ostream.println("Content-Range: bytes " + currentRange.start + "-" + currentRange.end + "/" + currentRange.length);
      ostream.println();
      // Printing content
      exception = ServletUtil.copyRange(istream, ostream, currentRange.start, currentRange.end);
      istream.close();
    }
    ostream.println();
    ostream.print("--" + mimeSeparation + "--");
    if (exception != null) throw exception;
  }

  /**
   * Writes an HTML page listing subPaths in TreeSet order, skipping names that start with '.',
   * with a link to the parent of the decoded request URI. Display text is escaped, and each link
   * is URL-encoded from the decoded path plus the name.
   */
  private void sendDirectory(HttpServletRequest req, HttpServletResponse resp, Collection subPaths) throws IOException {
    String path = ServletUtil.decodeUrl(req.getRequestURI());
    // The content type is set only while headers can still change.
    if (!resp.isCommitted()) {
      // should not hard code UTF-8
      resp.setContentType("text/html; charset=utf-8");
    }
    PrintWriter out = resp.getWriter();
    String title = new StringBuffer().append("Directory: ").append(path).toString();
    String parentHref = ServletUtil.encodeUrl(ServletUtil.getParentDirectory(path));
    out.print("<html><head>");
    out.print("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"); // should not hard code UTF-8
    out.print("<title>");
    out.print(escapeHtml(title));
    out.print("</title></head>");
    out.print("<body><h1>");
    out.print(escapeHtml(title));
    out.print("</h1><table border=\"0\">");
    out.print("<tr><td><a href=\"");
    out.print(parentHref);
    out.print("\">Parent Directory</a></td></tr>");
    Collection paths = new TreeSet(subPaths);
    Iterator it = paths.iterator();
    while (it.hasNext()) {
      String subPath = (String) it.next();
      if (subPath.startsWith(".")) continue;
      out.print("<tr><td><a href=\"");
      out.print(ServletUtil.encodeUrl(new StringBuffer().append(path).append(subPath).toString()));
      out.print("\">");
      out.print(escapeHtml(subPath));
      out.print("</a></td></tr>");
    }
    out.print("</table></body></html>");
  }

  // Escapes markup characters so that text can be written into HTML safely
  private static String escapeHtml(String text) {
    // Null passes through unchanged. Otherwise each of the five markup characters becomes its
    // entity, so "a<b" becomes "a&lt;b".
    if (text == null) return text;
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  @SuppressWarnings("unchecked")
  protected List parseRange(HttpServletRequest request, HttpServletResponse response, long fileLength, long lastModified)
      throws IOException {
    String headerValue = request.getHeader("If-Range");
    if (headerValue != null) {
      long headerValueTime = (-1L);
      // getDateHeader throws when the value is not a date; the value is then compared as an ETag.
      // A date gets one second of slack, as in checkAndSetHeaders.
      try {
        headerValueTime = request.getDateHeader("If-Range");
      } catch (IllegalArgumentException e) {}
      String eTag = ServletUtil.createWeakETag(fileLength, lastModified);
      if (headerValueTime == (-1L)) {
        if (!eTag.equals(headerValue.trim())) return FULL;
      } else {
        if (lastModified > (headerValueTime + 1000)) return FULL;
      }
    }
    // An empty file never gets ranges, so it is always sent whole. handleFile's 416 test also
    // excludes length 0.
    if (fileLength == 0) return null;
    String rangeHeader = request.getHeader("Range");
    if (rangeHeader == null) return null;
    if (!rangeHeader.startsWith("bytes")) {
      response.addHeader("Content-Range", new StringBuffer().append("bytes */").append(fileLength).toString());
      response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
      return null;
    }
    // Drops "bytes=". Example for a 1000-byte file: "bytes=0-99,200-" yields 0..99 and 200..999.
    rangeHeader = rangeHeader.substring(6);
    ArrayList result = new ArrayList();
    StringTokenizer commaTokenizer = new StringTokenizer(rangeHeader, ",");
    while (commaTokenizer.hasMoreTokens()) {
      String rangeDefinition = commaTokenizer.nextToken().trim();
      Range currentRange = new Range();
      currentRange.length = fileLength;
      int dashPos = rangeDefinition.indexOf('-');
      if (dashPos == -1) {
        response.addHeader("Content-Range", new StringBuffer().append("bytes */").append(fileLength).toString());
        response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
        return null;
      }
      // A suffix range: "-500" parses as -500, so a 1000-byte file gets start 1000 - 500 = 500 and
      // end 999.
      if (dashPos == 0) {
        try {
          long offset = Long.parseLong(rangeDefinition);
          currentRange.start = fileLength + offset;
          currentRange.end = fileLength - 1;
        } catch (NumberFormatException e) {
          response.addHeader("Content-Range", new StringBuffer().append("bytes */").append(fileLength).toString());
          response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
          return null;
        }
      } else {
        try {
          currentRange.start = Long.parseLong(rangeDefinition.substring(0, dashPos));
          if (dashPos < rangeDefinition.length() - 1) {
            currentRange.end = Long.parseLong(rangeDefinition.substring(dashPos + 1, rangeDefinition.length()));
          } else {
            currentRange.end = fileLength - 1;
          }
        } catch (NumberFormatException e) {
          response.addHeader("Content-Range", new StringBuffer().append("bytes */").append(fileLength).toString());
          response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
          return null;
        }
      }
      // validate clamps the end to the last byte, so "500-2000" becomes 500..999. It rejects a
      // start past the end, such as "2000-", which gives 2000..999.
      if (!currentRange.validate()) {
        response.addHeader("Content-Range", new StringBuffer().append("bytes */").append(fileLength).toString());
        response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
        return null;
      }
      result.add(currentRange);
    }
    return result;
  }

  /**
   * One byte range with an inclusive start and end, plus the total resource length shown in
   * Content-Range.
   */
  protected static class Range {

    public long start;
    public long end;
    public long length;

    /**
     * Validate range.
     */
    public boolean validate() {
      // Changes end as a side effect: any end at or beyond length is cut to length - 1 before the
      // checks run.
      if (end >= length) end = length - 1;
      return (start >= 0) && (end >= 0) && (start <= end) && (length > 0);
    }
  }

  /**
   * Default resolver: casts the request and leaves the path computation to ServletUtil.
   */
  private static class DefaultResourcePathResolver implements ResourcePathResolver {
    public String getResourcePath(Object req) {
      return ServletUtil.getResourcePath((HttpServletRequest) req);
    }
  }
}
