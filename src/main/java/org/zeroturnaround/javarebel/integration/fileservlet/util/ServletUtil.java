package org.zeroturnaround.javarebel.integration.fileservlet.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Static helpers used to resolve, measure, encode and copy servlet resources.
 */
public class ServletUtil {

	/**
	 * Default buffer size
	 */
	public static final int BUFFER_SIZE = 2048;
  private static final String URL_PROTOCOL_FILE = "file";

  /**
   * Path inside the context, as servletPath + pathInfo: "/static" and "/a.css" give
   * "/static/a.css". A null pathInfo leaves servletPath alone. Included requests use the include
   * attributes, unless the include servlet path is null.
   */
  public static String getResourcePath(HttpServletRequest req) {
	if (req.getAttribute("javax.servlet.include.request_uri")!=null) {
      // included request: use the include attributes when a servlet path is set
      String pathInfo = (String) req.getAttribute("javax.servlet.include.path_info");
      String servletPath = (String) req.getAttribute("javax.servlet.include.servlet_path");
      if (servletPath!=null) {
        String result;

        if (pathInfo==null) {
          result = servletPath;
        } else {
          result = servletPath+pathInfo;
        }

        return result;
      }
    }
    String pathInfo = req.getPathInfo();
    String servletPath = req.getServletPath();
    String result;

    if (pathInfo==null) {
      result = servletPath;
    } else {
      result = servletPath+pathInfo;
    }

    return result;
	}

	/**
	 * A malformed path counts as not existing.
	 */
	public static boolean exists(ServletContext servletContext, String path) {
		try {
			return servletContext.getResource(path) != null;
		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	public static URL getResource(ServletContext servletContext, String path) {
		try {
			return servletContext.getResource(path);
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	/**
	 * Tries the file system first. A result of 0 from File means missing or unknown, so the URL
	 * resource is tried next. Returns 0 when the time can't be found.
	 */
	public static long getLastModified(ServletContext servletContext, String path) {
		try {
			{
				String realPath = servletContext.getRealPath(path);
				if (realPath != null) {
					long result = new File(realPath).lastModified();
					if (result != 0L) return result;
				}
			}

			URL url = servletContext.getResource(path);
			if (url == null) return 0L;

			Resource res = ResourceUtil.asResource(url);
			long result = res.lastModified();
			if (result == 0L) return 0L;
			return result;
		} catch (MalformedURLException e) {
			return 0L;
		} catch (Throwable t) {
		  LoggerFactory.getLogger("FileServlet").error(t.getMessage(), t);
		  return 0L;
		}
	}
	
	/**
	 * Same order as getLastModified. A length of 0 counts as unknown, so an empty file ends up as
	 * 0 in any case.
	 */
	public static long getContentLength(ServletContext servletContext, String path) {
	  try {
		  	// try to read it via fs
			{
				String realPath = servletContext.getRealPath(path);
				if (realPath != null) {
					long result = new File(realPath).length();
					if (result != 0L) return result;
				}
			}

			URL url = servletContext.getResource(path);
			if (url == null) return 0L;

			if (ResourceUtils.isFileURL(url)) {
				File file = ResourceUtils.getFile(url);
				long result = file.length();
				if (result != 0L) return result;
				else return 0L;
			} 
			else {
			  // If closing the stream in finally throws, that replaces the return value, and the
			  // catch below then returns 0.
			  URLConnection con = url.openConnection();
			  try {
			    // Turns off caching so a changed resource isn't reported with an old length.
			    con.setUseCaches(false);
          int result = con.getContentLength();
  				// -1 means the length is unknown, which is mapped to 0.
  				if (result == -1) return 0L;
        	return result;
			  }
			  finally {
			    con.getInputStream().close();
			  }
			}

		} catch (MalformedURLException e) {
			return 0L;
		} catch (Throwable t) {
		  LoggerFactory.getLogger("FileServlet").error(t.getMessage(), t);
		  return 0L;
		}
	}	
  
  /**
   * Builds a weak ETag from the content length and the last modification time.
   */
  public static String createWeakETag(long contentLength, long lastModified) {
    // Length 1024 and time 5000 give W/"1024-5000".
    return "W/\"" + contentLength + "-" + lastModified + "\"";
  }

  /**
   * Returns the URI of the parent directory of uri.
   * Pass in a directory (path ending in / or something like /dir/file),
   * not just a file path.
   */
  public static String getParentDirectory(String uri) {
    // "/a/b/" and "/a/b" both give "/a/". A path with no slash, "/" or "" gives "".
    if (uri == null) return uri;
    if (uri.endsWith("/")) uri = uri.substring(0, uri.length()-1);
    return uri.substring(0, uri.lastIndexOf('/')+1);
  }

  /**
   * Unescape all nonslash characters, do not touch '/'
   */
  public static String decodeUrl(String url) {
    if (url == null) return null;
    try {
      StringBuffer sb = new StringBuffer();
      // Returning the delimiters keeps each '/' as its own token, so it is copied as is.
      // "/a%20b/c" gives "/a b/c".
      StringTokenizer st = new StringTokenizer(url, "/", true);
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        if ("/".equals(token)) {
          sb.append(token);
          continue;
        }
        sb.append(URLDecoder.decode(token, "UTF-8"));
      }
      return sb.toString();
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported, so this is not reached in practice.
      throw new RuntimeException(e);
    }
  }

  /**
   * Escape all nonslash characters, do not touch '/'
   */
  public static String encodeUrl(String url) {
    if (url == null) return null;
    try {
      StringBuffer sb = new StringBuffer();
      StringTokenizer st = new StringTokenizer(url, "/", true);
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        if ("/".equals(token)) {
          sb.append(token);
          continue;
        }
        // URLEncoder turns a space into '+': "/a b/c" gives "/a+b/c".
        sb.append(URLEncoder.encode(token, "UTF-8"));
      }
      return sb.toString();
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Check that url is a root of a directory (points to directory in file system)
   */
  public static boolean isDirectoryURL(URL url) {
    if (url == null) return false;
    // Only file: URLs map to a local directory. Every other protocol gives false.
    if (!URL_PROTOCOL_FILE.equals(url.getProtocol())) return false;
    File f = ResourceUtils.getFile(url);
    if (f == null) return false;
    return f.isDirectory();
  }

  /**
   * Copies the bytes from start to end (inclusive) of the input stream
   * to the output stream. The streams are not closed.
   * 
   * @param istream The input stream to read from
   * @param ostream The output stream to write to
   * @param start   Start of the range which will be copied
   * @param end     End of the range which will be copied
   * 
   * @return the I/O error that occurred, or null
   */
  public static IOException copyRange(
    InputStream istream, ServletOutputStream ostream, long start, long end) {

    long skipped = 0;
    try {
      // skip may skip fewer bytes than asked. That case becomes an IOException instead of copying
      // from the wrong offset.
      skipped = istream.skip(start);
    } catch (IOException e) {
      return e;
    }

    if (skipped < start) {
      return new IOException("Skipped invalid value - skipped: "+skipped+" start: "+start);
    }

    IOException exception = null;
    
    // Both ends are included, so start 0 and end 99 copy 100 bytes.
    long bytesToRead = end - start + 1;

    byte buffer[] = new byte[BUFFER_SIZE];
    int len = buffer.length;
    // A read may fill less than the buffer before the end, so reading goes on until the range is
    // written, the stream ends or a read fails.
    while ((bytesToRead > 0) && (len >= 0)) {
      try {
        len = istream.read(buffer);
        if (len < 0) break;
        // The last chunk is cut to what remains: with 100 bytes left and 2048 read, only 100 are
        // written.
        if (bytesToRead >= len) {
          ostream.write(buffer, 0, len);
          bytesToRead -= len;
        } else {
          ostream.write(buffer, 0, (int) bytesToRead);
          bytesToRead = 0;
        }
      } catch (IOException e) {
        // The error is returned to the caller, not thrown. Setting len to -1 ends the loop.
        exception = e;
        len = -1;
      }
    }

    return exception;
  }
}
