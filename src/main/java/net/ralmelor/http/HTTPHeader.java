package net.ralmelor.http;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLParameters;

import net.ralmelor.util.AtomicCounters;
import net.ralmelor.util.LineInputStream;
import net.ralmelor.util.LineReader;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;
import net.ralmelor.util.nsByteArrayOutputStream;

/**
 * HTTP Header class supports HTTP/1.1 (RFC 7230)
 *
 * Peeking past the HTTP request into the body is not supported.
 *
 */
@SuppressWarnings("PublicInnerClass")
public final class HTTPHeader {

	private static final Logger classlogger = Logger.getLogger(HTTPHeader.class.getName());

	private static final String HTTPServerValue = System.getProperty("ralmelor.packagename") + '/' + System.getProperty("ralmelor.packageversion");

	/**
	 * Characters that are not HTTP separators. Together with \p{Graph} this forms the token class
	 * used for header names.
	 */
	private static final String nottoken = "[^\\(\\)<>\\[\\]\\{\\}@,;:/\\\\?=]";
	private static final String LWS = "\\p{Blank}";

	private static final String token = "[\\p{Graph}&&" + nottoken + "]+";
	/**
	 * A line matches either as "token:" followed by the value, or as leading whitespace followed
	 * by the value (a folded continuation). Atomic groups stop a name-like prefix from being
	 * re-read as the value.
	 */
	private static final Pattern headerpat = Pattern.compile("^(?>(?>(" + token + "):)|" + LWS + ")(.*)$");

	//~ keys are lowercase;
	private final LinkedHashMap<String, List<String[]>> headers;

	public final AtomicCounters rcvCounters;
	public final AtomicCounters xmtCounters;

	private final Socket httpSocket;
	private byte[] rawcontent;
	private LineInputStream lis = null;

	private static class HTTPRequest {

		private final HTTPMethod method;
		private final URI uri;
		private final HTTPVersion version;

		private HTTPRequest(final HTTPMethod method, final URI uri, final HTTPVersion version) {
			this.method = method;
			URI turi;
			try {
				// An empty path, as in a target of a host alone, is sent as "/" (RFC 7230 5.3.1).
				final String path = uri.getPath();
				turi = new URI(null, null, null, -1, ((path == null) || path.isEmpty()) ? "/" : path, uri.getQuery(), null);
			} catch (Exception e) {
				classlogger.log(Level.WARNING, "Unable to create relative URI", e);
				turi = uri;
			}
			this.uri = turi;
			this.version = version;
		}

		public static HTTPRequest parse(final CharSequence requestline) {
			// The request line must split into exactly three space-separated parts. Any other
			// count, an unknown method or an unsupported version gives null.
			final String[] reqln = MiscTools.spacePattern.split(requestline);
			if (reqln.length != 3) {
				return null;
			}

			final HTTPMethod tmethod;
			try {
				tmethod = HTTPMethod.valueOf(reqln[0]);
			} catch (Exception e) {
				return null;
			}

			final URI turi;
			try {
				turi = new URI(reqln[1]);
			} catch (Exception e) {
				return null;
			}

			final HTTPVersion tvers;
			try {
				tvers = HTTPVersion.parse(reqln[2]);
			} catch (Exception e) {
				return null;
			}
			if (tvers == null) {
				return null;
			}

			return new HTTPRequest(tmethod, turi, tvers);
		}

		@Override
		public String toString() {
			return method.toString() + ' ' + uri.toString() + ' ' + version.toString();
		}

	}

	private static class HTTPResponse {

		private final HTTPVersion version;
		private final int status;
		private final String reason;

		private HTTPResponse(final HTTPStatusCode status, final HTTPVersion version) {
			this.version = version;
			this.status = status.getCode();
			this.reason = status.getReason();
		}

		private HTTPResponse(final HTTPVersion version, final int status, final String reason) {
			this.version = version;
			this.status = status;
			this.reason = reason;
		}

		@Override
		public String toString() {
			return version.toString() + ' ' + status + ' ' + reason;
		}

		public static HTTPResponse parse(final CharSequence respline) {
			// The limit of 3 keeps any spaces inside the reason phrase, so "HTTP/1.1 404 Not
			// Found" gives the reason "Not Found".
			final String[] respln = MiscTools.spacePattern.split(respline, 3);
			if (respln.length != 3) {
				return null;
			}

			final HTTPVersion tvers;
			try {
				tvers = HTTPVersion.parse(respln[0]);
			} catch (Exception e) {
				return null;
			}
			if (tvers == null) {
				return null;
			}

			final int tcode;
			try {
				tcode = Integer.parseUnsignedInt(respln[1]);
			} catch (Exception e) {
				return null;
			}
			// Only status codes 100 to 599 are accepted. The numeric value is kept even when no
			// HTTPStatusCode constant exists for it.
			if ((tcode < 100) || (tcode >= 600)) {
				return null;
			}

			return new HTTPResponse(tvers, tcode, respln[2]);

		}
	}

	private HTTPRequest request = null;
	private HTTPResponse response = null;

	public static enum HTTPVersion {
		version10(10), version11(11);

		public static final String[] HTTPProtos = {"http/1.1"};

		public final BigDecimal version;
		public final String versionString;

		private HTTPVersion(final int version) {
			// The int is read as tenths, so 11 becomes 1.1 and versionString becomes "HTTP/1.1".
			this.version = BigDecimal.valueOf(version, 1);
			this.versionString = "HTTP/" + this.version.toPlainString();
		}

		public static HTTPVersion parse(final String versionstring) {
			try {
				// The prefix is cut off by length only and not checked, so any five characters
				// followed by a number that equals 1.0 or 1.1 will match.
				final BigDecimal tv = new BigDecimal(versionstring.substring("HTTP/".length()));
				for (HTTPVersion hv : HTTPVersion.values()) {
					if (hv.version.equals(tv)) {
						return hv;
					}
				}
				return null;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public String toString() {
			return versionString;
		}
	}

	// RFC 1123
	private static final DateTimeFormatter rfc1123 = DateTimeFormatter.RFC_1123_DATE_TIME;
	// RFC 1036
	private static final DateTimeFormatter rfc1036 = DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss z", Locale.US);
	// ANSI C's asctime() format
	private static final DateTimeFormatter asctime = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.US);

	/**
	 * A response shares its request's socket, counters and line stream, so all bytes sent and
	 * received on one connection are counted together.
	 */
	private HTTPHeader(final HTTPHeader requestHdr) {
		this.headers = new LinkedHashMap<>();
		this.rcvCounters = requestHdr.rcvCounters;
		this.xmtCounters = requestHdr.xmtCounters;
		this.httpSocket = requestHdr.httpSocket;
		this.rawcontent = MiscTools.emptybyteArray;
		this.lis = requestHdr.lis;
	}

	private HTTPHeader(final HTTPResponse resp, final HTTPHeader requestHdr) {
		this(requestHdr);
		this.response = resp;
	}

	private HTTPHeader(final HTTPStatusCode code, final HTTPHeader requestHdr) {
		this(requestHdr);
		this.response = new HTTPResponse(code, HTTPVersion.version11);
	}

	private HTTPHeader(final HTTPStatusCode code, final Socket sock) {
		this(sock);
		this.response = new HTTPResponse(code, HTTPVersion.version11);
	}

	public static enum HTTPMethod {
		OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, CONNECT
	}

	/**
	 * The Status-Code element is a 3-digit integer result code of the attempt
	 * to understand and satisfy the request. These codes are fully defined in
	 * section 10. The Reason-Phrase is intended to give a short textual
	 * description of the Status-Code. The Status-Code is intended for use by
	 * automata and the Reason-Phrase is intended for the human user. The
	 * client is not required to examine or display the Reason-Phrase.
	 *
	 * The first digit of the Status-Code defines the class of response. The
	 * last two digits do not have any categorization role. There are 5 values
	 * for the first digit:
	 *
	 * 1xx: Informational - Request received, continuing process 2xx: Success -
	 * The action was successfully received, understood, and accepted 3xx:
	 * Redirection - Further action must be taken in order to complete the
	 * request 4xx: Client Error - The request contains bad syntax or cannot be
	 * fulfilled 5xx: Server Error - The server failed to fulfill an apparently
	 * valid request
	 *
	 */
	public static enum HTTPStatusCode {

		/* 100's Informational */
		sc100("Continue"),
		sc101("Switching Protocols"),
		/* 200's Success */
		sc200("OK"),
		sc201("Created"),
		sc202("Accepted"),
		sc203("Non-Authoritative Information"),
		/**
		 * 204: This response code means the server has successfully fulfilled
		 * the request and that there is no additional content to send in the
		 * response payload body.
		 */
		sc204("No Content"),
		/**
		 * 205: This response code is sent after accomplishing the request to
		 * tell the user agent to reset the document view which sent this
		 * request.
		 */
		sc205("Reset Content"),
		sc206("Partial Content"),
		/* 300's Redirection */
		sc300("Multiple Choices"),
		/**
		 * 301: This response code means that URI of requested resource has been
		 * changed (GET).
		 */
		sc301("Moved Permanently"),
		/**
		 * 302: This response code means that URI of requested resource has been
		 * changed temporarily (GET).
		 */
		sc302("Found"),
		/**
		 *
		 * 303: The server sent this response to direct the client to get the
		 * requested resource at another URI with a GET request.
		 *
		 */
		sc303("See Other"),
		/**
		 * 304: The server sent this response to direct to use the previously
		 * cached copy.
		 */
		sc304("Not Modified"),
		/**
		 * 305: Defined in a previous version of the HTTP specification to
		 * indicate that a requested response must be accessed by a proxy. It
		 * has been deprecated due to security concerns regarding in-band
		 * configuration of a proxy.
		 */
		sc305("Use Proxy"),
		/**
		 * 306:This response code is no longer used; it is just reserved.
		 */
		sc306("Reserved/Deprecated"),
		/**
		 * 307: The server sent this response to direct the client to get the
		 * requested resouce at another URI with same method as it made the
		 * prior request.
		 */
		sc307("Temporary Redirect"),
		/**
		 * 308 -- RFC 7538
		 */
		sc308("Permanent Redirect"),
		/* 400's Client Error */
		sc400("Bad Request"),
		/**
		 * 401: Though the HTTP standard specifies "unauthorized", semantically
		 * this response means "unauthenticated". That is, the client must
		 * authenticate itself to get the requested response.
		 */
		sc401("Unauthorized"),
		/**
		 * 402: This response code is reserved for future use. The initial aim
		 * for creating this code was using it for digital payment systems
		 * however this is not currently used.
		 */
		sc402("Payment Required"),
		/**
		 * 403: The client does not have access rights to the content.
		 */
		sc403("Forbidden"),
		/**
		 * 404: The server can not find requested resource. This response code
		 * probably is most famous one due to its frequency to occur in web.
		 */
		sc404("Not Found"),
		/**
		 * 405: The request method is known by the server but has been disabled
		 * and cannot be used. For example, an API may forbid DELETE-ing a
		 * resource. The two mandatory methods, GET and HEAD, must never be
		 * disabled and should not return this error code
		 */
		sc405("Method Not Allowed"),
		/**
		 * 406: This response code is sent when the web server, after performing
		 * server-driven content negotiation, doesn't find any content following
		 * the criteria given by the user agent.
		 */
		sc406("Not Acceptable"),
		/**
		 * 407: This is similar to 401 indicates that the client request must
		 * first be authenticated itself with the proxy.
		 */
		sc407("Proxy Authentication Required"),
		/**
		 * 408: This response code sent on an idle connection by some servers,
		 * even without any previous request by the client.
		 */
		sc408("Request Time-out"),
		/**
		 * 409: This response is sent when a request conflicts with the current
		 * state of the server.
		 */
		sc409("Conflict"),
		/**
		 * 410: This response code is returned when the requested resource has
		 * been permanently deleted from server, with no forwarding address.
		 * Clients are expected to remove their caches and links to the
		 * resource. The HTTP specification intends this status code to be used
		 * for "limited-time, promotional services". APIs should not feel
		 * compelled to indicate resources that have been deleted with this
		 * status code.
		 */
		sc410("Gone"),
		/**
		 * 411: Server rejected the request because the Content-Length header
		 * field is not defined and the server requires it.
		 */
		sc411("Length Required"),
		/**
		 * 412: The client has indicated preconditions in its headers which the
		 * server does not meet.
		 */
		sc412("Precondition Failed"),
		/**
		 * 413: Request entity is larger than limits defined by server
		 */
		sc413("Request Entity Too Large"),
		/**
		 * 414: The URI requested by the client is longer than the server is
		 * willing to interpret.
		 */
		sc414("Request-URI Too Large"),
		/**
		 * 415: The media format of the requested data is not supported by the
		 * server, so the server is rejecting the request.
		 */
		sc415("Unsupported Media Type"),
		/**
		 * 416: The range specified by the Range header field in the request
		 * can't be fulfilled; it's possible that the range is outside the size
		 * of the target URI's data.
		 */
		sc416("Request range not satisfiable"),
		/**
		 * 417: This response code means the expectation indicated by the
		 * Expect request header field can't be met by the server.
		 */
		sc417("Expectation Failed"),
		/**
		 * 426: The server refuses to perform the request using the current
		 * protocol but might be willing to do so after the client upgrades to a
		 * different protocol. The server sends an Upgrade header in a 426
		 * response to indicate the required protocol(s).
		 */
		sc426("Upgrade Required"),
		/* 500's Server Error */
		sc500("Internal Server Error"),
		sc501("Not Implemented"),
		sc502("Bad Gateway"),
		sc503("Service Unavailable"),
		sc504("Gateway Time-out"),
		sc505("HTTP Version not supported");

		private final String reason;
		private final int statusCode;

		private static final HTTPStatusCode[] emptyStatusArray = {};
		/**
		 * These range arrays depend on the declaration order of the constants. A new constant has
		 * to go inside its hundred's range in numeric order, or valueOf will return the wrong
		 * code.
		 */
		private static final HTTPStatusCode[] Info_1xx = EnumSet.range(sc100, sc101).toArray(emptyStatusArray);
		private static final HTTPStatusCode[] Success_2xx = EnumSet.range(sc200, sc206).toArray(emptyStatusArray);
		private static final HTTPStatusCode[] Redirect_3xx = EnumSet.range(sc300, sc308).toArray(emptyStatusArray);
		private static final HTTPStatusCode[] Client_Error_4xx = EnumSet.range(sc400, sc417).toArray(emptyStatusArray);
		private static final HTTPStatusCode[] Server_Error_5xx = EnumSet.range(sc500, sc505).toArray(emptyStatusArray);

		private HTTPStatusCode(final String reason) {
			// The numeric code is taken from the constant name after "sc", so every constant has
			// to be named scNNN.
			this.statusCode = Integer.parseUnsignedInt(name().substring(2));
			this.reason = reason;
		}

		public String getReason() {
			return reason;
		}

		public int getCode() {
			return statusCode;
		}

		/**
		 * Lookup is done by position inside each class of codes, so it is correct only while codes
		 * run without gaps. In the 4xx range, 426 lies outside sc400..sc417 and is looked up on its
		 * own. Any other code past the end of its class falls back to x00, for example 418 gives
		 * sc400, as RFC 7231 section 6 treats an unrecognized code.
		 */
		public static HTTPStatusCode valueOf(final int code) {
			if (code < 100) {
				throw new IllegalArgumentException("Code must be 100-599");

			} else if (code < 200) {
				if ((code - 100) >= Info_1xx.length) {
					return HTTPStatusCode.sc100;
				}
				return Info_1xx[code - 100];
			} else if (code < 300) {
				if ((code - 200) >= Success_2xx.length) {
					return HTTPStatusCode.sc200;
				}
				return Success_2xx[code - 200];
			} else if (code < 400) {
				if ((code - 300) >= Redirect_3xx.length) {
					return HTTPStatusCode.sc300;
				}
				return Redirect_3xx[code - 300];
			} else if (code < 500) {
				if ((code - 400) >= Client_Error_4xx.length) {
					return (code == sc426.statusCode) ? sc426 : HTTPStatusCode.sc400;
				}
				return Client_Error_4xx[code - 400];
			} else if (code < 600) {
				if ((code - 500) >= Server_Error_5xx.length) {
					return HTTPStatusCode.sc500;
				}
				return Server_Error_5xx[code - 500];
			} else {
				throw new IllegalArgumentException("Code must be 100-599");
			}
		}
	}

	private HTTPHeader(final Socket sock) {
		this.headers = new LinkedHashMap<>();
		this.rcvCounters = new AtomicCounters();
		this.xmtCounters = new AtomicCounters();
		this.httpSocket = sock;
		this.rawcontent = MiscTools.emptybyteArray;
	}

	public Socket getSocket() {
		return this.httpSocket;
	}

	public InputStream getInputStream() {
		return this.lis;
	}

	public static HTTPHeader createRequest(final String method, final URI target, final Socket sock) {
		return new HTTPHeader(HTTPMethod.valueOf(method), target, sock);
	}

	private HTTPHeader(final HTTPMethod method, final URI target, final Socket sock) {
		this(sock);
		this.request = new HTTPRequest(method, target, HTTPVersion.version11);
		// This sets Host to the target's authority. If the authority is null, the existing Host
		// entry is removed instead.
		setHeader("Host", target.getAuthority());
	}

	public HTTPMethod getMethod() {
		// The request or response may be null on this object, so these getters return null instead
		// of throwing.
		try {
			return this.request.method;
		} catch (Exception e) {
			return null;
		}
	}

	public Integer getStatusCode() {
		try {
			return this.response.status;
		} catch (Exception e) {
			return null;
		}
	}

	public String getStatusReason() {
		try {
			return this.response.reason;
		} catch (Exception e) {
			return null;
		}
	}

	public URI getTarget() {
		try {
			return this.request.uri;
		} catch (Exception e) {
			return null;
		}
	}

	public String getHTTPVersion() {
		try {
			if (this.request == null) {
				return this.response.version.version.toPlainString();
			} else {
				return this.request.version.version.toPlainString();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public boolean containsIgnoreCase(final String headername, final String testvalue) {
		final List<String[]> values = headers.get(headername.toLowerCase(Locale.US));
		return (values == null) ? false
				: values.stream().map(v -> v[0]).anyMatch(testvalue::equalsIgnoreCase);
	}

	public String getHeader(final String headername) {
		final String key = headername.toLowerCase(Locale.US);
		if (this.headers.containsKey(key)) {
			final String[] tval = this.headers.get(key).get(0);
			// A two-element entry holds the value and its ";..." parameters. They are put back
			// together here, whereas getHeaderValue returns only the first part.
			return (tval.length == 1) ? tval[0] : tval[0] + tval[1];
		} else {
			return null;
		}
	}

	public String getHeaderValue(final String headername) {
		final String key = headername.toLowerCase(Locale.US);
		return (this.headers.containsKey(key)) ? this.headers.get(key).get(0)[0] : null;
	}

	public List<String[]> getAllValues(final String headername) {
		final String key = headername.toLowerCase(Locale.US);
		return (this.headers.containsKey(key)) ? Collections.unmodifiableList(this.headers.get(key)) : null;
	}

	private TemporalAccessor parseDate(final String headervalue) {
		if ((headervalue == null) || (headervalue.isEmpty())) {
			return null;
		}
		try {
			return rfc1123.parse(headervalue);
		} catch (Exception e) {
			try {
				return rfc1036.parse(headervalue);
			} catch (Exception e1) {
				try {
					return asctime.parse(headervalue);
				} catch (Exception e2) {
					return null;
				}
			}
		}
	}

	public TemporalAccessor getHeaderDate(final String headername) {
		return parseDate(this.getHeaderValue(headername));
	}

	public Long getHeaderLong(final String headername) {
		final String hdrstr = this.getHeaderValue(headername);
		if ((hdrstr == null) || (hdrstr.isEmpty())) {
			return null;
		}
		try {
			return Long.valueOf(hdrstr);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Integer getHeaderInteger(final String headername) {
		final String hdrstr = this.getHeaderValue(headername);
		if ((hdrstr == null) || (hdrstr.isEmpty())) {
			return null;
		}
		try {
			return Integer.valueOf(hdrstr);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Double getHeaderDouble(final String headername) {
		final String hdrstr = this.getHeaderValue(headername);
		if ((hdrstr == null) || (hdrstr.isEmpty())) {
			return null;
		}
		try {
			return Double.valueOf(hdrstr);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Boolean getHeaderBoolean(final String headername) {
		final String hdrstr = this.getHeaderValue(headername);
		if ((hdrstr == null) || (hdrstr.isEmpty())) {
			return null;
		}
		// Any value other than "true" or "yes", ignoring case, gives false, not null.
		return hdrstr.equalsIgnoreCase("true") || hdrstr.equalsIgnoreCase("yes");
	}

	private static List<String[]> addValues(final List<String[]> valuelist, final String[] values, final boolean parseParams) {
		final List<String[]> tlist = (valuelist == null) ? new ArrayList<>(values.length) : valuelist;
		// This is the fast path. A single non-empty value without parameter parsing is stored as
		// the given array, with no copy made.
		if ((values.length == 1) && (!parseParams) && (!values[0].isEmpty())) {
			tlist.add(values);
		} else {
			for (String value : values) {
				if (parseParams) {
					final int ndx = value.indexOf(';');
					if (ndx < 0) {
						if (!value.isEmpty()) {
							tlist.add(new String[]{value});
						}
					} else {
						final String tval = value.substring(0, ndx).trim();
						if (!tval.isEmpty()) {
							// The entry becomes {value, ";params"}, keeping the leading ';' so the
							// two parts concatenate back into the original text. An entry whose
							// value is empty is dropped.
							tlist.add(new String[]{tval, value.substring(ndx).trim()});
						}
					}
				} else if (!value.isEmpty()) {
					tlist.add(new String[]{value});
				}
			}
		}
		// Returns null when nothing was added, so callers can remove the key or leave it as it is.
		return (tlist.isEmpty()) ? null : tlist;
	}

	private void addHeader(final String headername, final String headervalue, final boolean replace) {
		final String theadername = headername.toLowerCase(Locale.US);

		// A null value removes every value of the header. An empty or blank value changes nothing,
		// even when replace is set.
		if (headervalue == null) {
			this.headers.remove(theadername);
			return;
		}
		final String theadervalue = headervalue.trim();
		if (theadervalue.isEmpty()) {
			return;
		}

		boolean parseParams = false;
		final String[] values;
		switch (theadername) {
			case "accept":
			case "accept-encoding":
				// The fall-through is intended: accept and accept-encoding are split on commas
				// like allow, but they also parse ";q=" style parameters.
				parseParams = true;
			case "allow":
				values = MiscTools.commaPattern.split(theadervalue);
				if (values.length > 1) {
					Arrays.setAll(values, i -> values[i].trim());
				}
				break;
			case "content-type":
				parseParams = true;
			// Content-Type is also stored as one value, but with its parameters split off after
			// ';'.
			default:
				values = new String[]{theadervalue};
		}

		if (replace) {
			final List<String[]> tlist = addValues(null, values, parseParams);
			if (tlist == null) {
				this.headers.remove(theadername);
			} else {
				this.headers.put(theadername, tlist);
			}
		} else {
			// Without replace, the new values are appended to the existing list, and repeated
			// names give several values.
			final List<String[]> tlist = addValues(headers.get(theadername), values, parseParams);
			if (tlist != null) {
				this.headers.put(theadername, tlist);
			}
		}
	}

	public void replaceHeader(final String headername, final String headervalue) {
		addHeader(headername, headervalue, true);
	}

	public void setHeader(final String headername, final String headervalue) {
		addHeader(headername, headervalue, false);
	}

	public void setHeader(final String headername, final long headervalue) {
		setHeader(headername, Long.toString(headervalue));
	}

	public void setHeader(final String headername, final int headervalue) {
		setHeader(headername, Integer.toString(headervalue));
	}

	/**
	 * Boolean and date values replace earlier ones. String and numeric setHeader calls append.
	 * Dates are written in GMT, as HTTP requires.
	 */
	public void setHeader(final String headername, final boolean headervalue) {
		replaceHeader(headername, Boolean.toString(headervalue));
	}

	public void setHeader(final String headername, final TemporalAccessor headervalue) {
		replaceHeader(headername, rfc1123.withZone(ZoneOffset.UTC).format(headervalue));
	}

	@Override
	public String toString() {
		final StringJoiner requeststatusjoiner = new StringJoiner(" ", "", "\r\n");
		if (this.request != null) {
			requeststatusjoiner.add(this.request.toString());
		} else if (this.response != null) {
			requeststatusjoiner.add(this.response.toString());
		} else {
			return "";
		}
		final StringJoiner sj = new StringJoiner("\r\n",
			requeststatusjoiner.toString(), "\r\n\r\n");
		this.headers.forEach((k, v) -> {
			// Multiple values of one header are written on a single line joined by ','. Names are
			// title-cased because keys are stored in lower case.
			sj.add(toTitleCase(k) + ": " + v.stream()
				.map(av -> (av.length == 1) ? av[0] : av[0] + av[1])
				.collect(Collectors.joining(",")));
		});
		return sj.toString();
	}

	private static int maxHeaders = 50;

	public static HTTPHeader readRequest(final Socket sock) throws IOException {
		return new HTTPHeader(sock).readRequest();
	}

	private void readHeaders(final LineReader inreader) throws IOException {
		int lines = 0;
		String hdrline = "";
		final Matcher hdrmatch = MiscTools.getMatcher(headerpat, hdrline);
		hdrline = inreader.readLine();
		while (lines < maxHeaders) {
			if (hdrline == null) {
				throw new EOFException();
			}
			// Each physical line counts toward the received byte total as its raw length plus 2,
			// which accounts for the CRLF terminator that readLine strips.
			this.rcvCounters.add(inreader.getReadLineLength() + 2, 1L);
			if (hdrline.isEmpty()) {
				// The reader gives back an empty string both for a true blank line and for a line
				// that is too long. A raw length of 0 marks the real end of the header block, so
				// only that case ends the loop. A line that is too long is skipped.
				if (inreader.getReadLineLength() == 0) {
					break;
				}
				classlogger.fine("Too long header line = " + inreader.getReadLineLength());
				hdrline = inreader.readLine();
			} else {
				hdrmatch.reset(hdrline);
				if (hdrmatch.matches()) {
					// Group 1 is set only when the line starts with "name:". A line that starts
					// with blank whitespace also matches, but if it comes before any header it is
					// skipped without being read past, so it takes up the line budget until the
					// limit throws.
					if (hdrmatch.start(1) >= 0) {
						final String hdrname = hdrmatch.group(1);
						// If group 2 did not take part, both end(2) and start(2) are -1, so the
						// capacity works out to 0 and not to a negative number.
						final StringBuilder hdrvalue = new StringBuilder(hdrmatch.end(2) - hdrmatch.start(2));
						if (hdrmatch.start(2) >= 0) {
							hdrvalue.append(hdrline, hdrmatch.start(2), hdrmatch.end(2));
						}
						// The next line is read ahead so the inner loop can decide whether it
						// continues this header. When the inner loop breaks, that same line is
						// kept in hdrline for the outer loop to handle, so no line is lost.
						hdrline = inreader.readLine();
						// collect continuation lines of this header
						while (lines < maxHeaders) {
							if (hdrline == null) {
								throw new EOFException();
							}
							if (hdrline.isEmpty()) {
								this.rcvCounters.add(inreader.getReadLineLength() + 2, 1L);
								if (inreader.getReadLineLength() == 0) {
									break;
								}
								classlogger.fine("Too long header line = " + inreader.getReadLineLength());
								hdrline = inreader.readLine();
							} else {
								hdrmatch.reset(hdrline);
								// Only lines that start with whitespace and have no "name:" part
								// are folded into the current value, joined by a single space. Any
								// other line ends this header and is counted by the outer loop.
								if (hdrmatch.matches() && (hdrmatch.start(1) < 0)) {
									this.rcvCounters.add(inreader.getReadLineLength() + 2, 1L);
									if (hdrmatch.start(2) >= 0) {
										hdrvalue.append(' ').append(hdrline, hdrmatch.start(2), hdrmatch.end(2));
									}
								} else {
									break;
								}
								hdrline = inreader.readLine();
							}
							// Continuation lines use the same maxHeaders budget as the outer loop,
							// so a header folded over many lines cannot get around the limit.
							lines++;
						}
						this.setHeader(hdrname, hdrvalue.toString());
						// The inner loop has already consumed the blank line that ends the
						// headers. Without this check the outer loop would see that same line
						// again and count it once more.
						if (inreader.getReadLineLength() == 0) {
							break;
						}
					}
				} else {
					hdrline = inreader.readLine();
				}
			}
			lines++;
		}
		// Reaching maxHeaders counts as a failure even when the blank line would have come next,
		// so at most maxHeaders - 1 lines are accepted.
		if (lines >= maxHeaders) {
			throw new IOException("Over " + maxHeaders + " HTTP header lines");
		}

		// This runs only after the blank line, so any newline bytes left over are dropped before
		// the body is read from lis.
		lis.drainNewLine();
	}

	private HTTPHeader readRequest() throws IOException {
		this.lis = new LineInputStream(httpSocket.getInputStream(), 8192);
		final LineReader inreader = new LineReader(this.lis);
		String startline = inreader.readLine();
		if (startline == null) {
			throw new EOFException("readline() returned null");
		}
		this.rcvCounters.add(inreader.getReadLineLength() + 2, 1L);
		if (startline.isEmpty()) {
			throw new IOException("Too long start line = " + inreader.getReadLineLength());
		}
		this.request = HTTPRequest.parse(startline);
		if (this.request == null) {
			throw new IOException("HTTP request error=\"" + startline + "\"");
		}
		readHeaders(inreader);

		return this;
	}

	public long getContentLength() {
		final Long contentlength = this.getHeaderLong("Content-Length");
		if (contentlength == null) {
			return -1;
		} else {
			return contentlength;
		}
	}

	public InputStream getContent() throws IOException {
		final long contentlength = getContentLength();
		// A Content-Length that is missing, zero or not a number gives null, so there is no body
		// without an explicit positive length.
		if (contentlength > 0) {
			if (this.containsIgnoreCase("content-encoding", "gzip")) {
				// The GZIP buffer is capped at 8192 and at the content length, which also keeps
				// the cast to int in range.
				return new GZIPInputStream(new ContentInputStream(), (int) Math.min(contentlength, 8192L));
			} else {
				return new ContentInputStream();
			}
		}
		return null;
	}

	public HTTPHeader readResponse() throws IOException {
		this.lis = new LineInputStream(this.httpSocket.getInputStream(), 8192);
		final LineReader inreader = new LineReader(this.lis);
		String startline = inreader.readLine();
		if (startline == null) {
			throw new EOFException("readline() returned null");
		}
		this.rcvCounters.add(inreader.getReadLineLength() + 2, 1L);
		if (startline.isEmpty()) {
			throw new IOException("Too long start line = " + inreader.getReadLineLength());
		}
		final HTTPResponse respline = HTTPResponse.parse(startline);
		if (respline == null) {
			throw new IOException("HTTP response error=\"" + startline + "\"");
		}
		final HTTPHeader thdr = new HTTPHeader(respline, this);
		thdr.readHeaders(inreader);
		return thdr;
	}

	public AtomicCounters write() throws IOException {
		final OutputStream os = httpSocket.getOutputStream();

		byte[] sdata = rawcontent;
		if (rawcontent.length > 0) {
			// Compression happens only when the first stored Content-Encoding value is exactly
			// "gzip", and Content-Length is then set to the compressed size. Because setHeader
			// appends, calling write a second time adds another Content-Length value.
			if ("gzip".equals(this.getHeader("Content-Encoding"))) {
				try (nsByteArrayOutputStream outdata = new nsByteArrayOutputStream(rawcontent.length)) {
					try (GZIPOutputStream gos = new GZIPOutputStream(outdata)) {
						gos.write(rawcontent);
					}
					sdata = outdata.toByteArray();
				}
			}
			setHeader("Content-Length", sdata.length);
		}

		final byte[] sendstr = MiscTools.getUTF8Bytes(toString());
		os.write(sendstr);
		// The line count is the header entries plus 2, for the start line and the ending blank
		// line.
		this.xmtCounters.add(sendstr.length, 2 + this.headers.size());

		if (sdata.length > 0) {
			os.write(sdata);
			this.xmtCounters.add(sdata.length);
		}

		os.flush();
		return this.xmtCounters;
	}

	public HTTPHeader createResponse(HTTPStatusCode code, final String contenttype, final byte[] data, boolean noCache) {
		final HTTPHeader retheader = createResponse(code, noCache);
		if (data.length > 0) {
			retheader.setHeader("Content-Type", contenttype);
			retheader.rawcontent = data;
			// Gzip is chosen only when the request lists "gzip" as a separate Accept-Encoding
			// value, ignoring case. Any ";q=" parameters are not looked at.
			if (this.containsIgnoreCase("Accept-Encoding", "gzip")) {
				retheader.setHeader("Content-Encoding", "gzip");
			}
		}
		return retheader;
	}

	public HTTPHeader createResponse(final HTTPStatusCode code, final boolean noCache) {
		final HTTPHeader retheader = new HTTPHeader(code, this);
		final ZonedDateTime curdate = ZonedDateTime.now();
		retheader.setHeader("date", curdate);
		retheader.setHeader("Server", HTTPServerValue);
		retheader.setHeader("connection", "close");
		if (noCache) {
			retheader.setHeader("Cache-Control", "no-store");
			retheader.setHeader("Expires", curdate);
			retheader.setHeader("Last-Modified", curdate);
		}
		return retheader;
	}

	public static AtomicCounters sendResponse(final Socket sock, final HTTPStatusCode code) throws IOException {
		final HTTPHeader retheader = new HTTPHeader(code, sock);
		final ZonedDateTime curdate = ZonedDateTime.now();
		retheader.setHeader("date", curdate);
		retheader.setHeader("Server", HTTPServerValue);
		retheader.setHeader("connection", "close");
		return retheader.write();
	}

	private static final Pattern titleparse = Pattern.compile("(\\w+)|(\\W+)");

	private static String toTitleCase(final String headername) {
		final StringBuilder titlename = new StringBuilder(headername.length());
		final Matcher tmatcher = MiscTools.getMatcher(titleparse, headername);
		while (tmatcher.find()) {
			final String tstr = tmatcher.group(1);
			if (tstr == null) {
				titlename.append(tmatcher.group(2));
			} else {
				if (!tstr.isEmpty()) {
					final int apndstrt = titlename.length();
					titlename.append(tstr);
					titlename.setCharAt(apndstrt, Character.toTitleCase(tstr.charAt(0)));
				}
			}
		}
		return titlename.toString();
	}

	public static class HTTPSecure {

		private static ciPropMap getSSLProps() {
			final ciPropMap tsslprops = new ciPropMap();
			try {
				if (MiscTools.getFile("sslprotosciphers.properties").exists()) {
					try (FileInputStream fs = new FileInputStream(MiscTools.getFile("sslprotosciphers.properties"))) {
						tsslprops.load(fs);
					}
				} else {
					try (InputStream fs = WebSocketClient.class.getResourceAsStream("sslprotosciphers.properties")) {
						tsslprops.load(fs);
					}
				}
			} catch (IOException e) {
				classlogger.log(Level.WARNING, "sslprotosciphers.properties not found", e);
			}
			return tsslprops;
		}

		private static final ciPropMap sslprops = getSSLProps();
		private static final Set<String> protocols = sslprops.getPropertiesStream("protocols").collect(Collectors.toSet());
		/**
		 * Cipher suites are read from the properties keyed by each protocol name listed under
		 * "protocols", and merged into one set.
		 */
		private static final Set<String> ciphers = sslprops.getPropertiesStream("protocols")
			.flatMap(protocol -> {
				return sslprops.getPropertiesStream(protocol);
			}).collect(Collectors.toSet());

		public static SSLParameters setProtocolsCiphers(final SSLParameters sp, final String[] supportedCiphers, final String[] supportedProtocols) {
			// Only protocols and ciphers that are both supported by the engine and listed in the
			// properties are kept. If the properties failed to load, both lists end up empty.
			sp.setProtocols(Arrays.stream(supportedProtocols).filter(protocols::contains).toArray(String[]::new));
			sp.setCipherSuites(Arrays.stream(supportedCiphers).filter(ciphers::contains).toArray(String[]::new));
			return sp;
		}

		public static SSLParameters setEndIDAppProtos(final SSLParameters sp) {
			sp.setEndpointIdentificationAlgorithm("HTTPS");
			sp.setApplicationProtocols(HTTPVersion.HTTPProtos);
			return sp;
		}

	}

	/**
	 * This matches "scheme token68", for example "Bearer abc-._~+/==", with one or more whitespace
	 * characters between the scheme and the token.
	 */
	private static final Pattern authpat = Pattern.compile("^([a-zA-Z0-9\\-]+)\\s+([a-zA-Z0-9\\-._~+\\/]+=*)$");

	public String getAuthorizationHeaderT68(final String scheme) {
		final List<String[]> auths = headers.get("authorization");
		if ((auths == null) || (auths.isEmpty())) {
			return null;
		}
		final Matcher tmatch = MiscTools.getMatcher(authpat, "");
		for (String[] hdrdata : auths) {
			// The first authorization value whose scheme matches, ignoring case, is returned.
			if (tmatch.reset(hdrdata[0]).matches() && scheme.equalsIgnoreCase(tmatch.group(1))) {
				return tmatch.group(2);
			}
		}
		return null;
	}

	public void setAuthorizationHeaderT68(final String scheme, final String authorization) {
		replaceHeader("Authorization", scheme + ' ' + authorization);
	}

	public void setAuthorizationHeaderB64(final String scheme, final String authorization) {
		setAuthorizationHeaderT68(scheme, Base64.getEncoder().encodeToString(MiscTools.getASCIIBytes(authorization)));
	}

	private class ContentInputStream extends FilterInputStream {

		private long contentlength;
		private long remaining;

		/**
		 * Creates a <code>ContentInputStream</code> over the header's line
		 * input stream, limited to the Content-Length of this header.
		 *
		 */
		private ContentInputStream() {
			super(lis);
			this.contentlength = getContentLength();
			this.remaining = this.contentlength;
		}

		@Override
		public int available() throws IOException {
			// This reports the bytes still allowed by Content-Length, not the bytes that can be
			// read without blocking. Casting a remaining count above Integer.MAX_VALUE to int
			// would give a wrong value.
			return (int) this.remaining;
		}

		@Override
		public long skip(final long n) throws IOException {
			if (n < 0L) {
				throw new IOException("skip must be positive");
			}
			long numtoskip = (this.remaining > n) ? n : this.remaining;
			numtoskip = super.skip(numtoskip);
			this.remaining -= numtoskip;
			return numtoskip;
		}

		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			// A read with len 0 still goes to the stream even when no bytes remain.
			if ((this.remaining <= 0L) && (len > 0)) {
				return -1;
			}
			// Reads are limited to the bytes left, so no bytes past the body are taken from the
			// shared line stream.
			int rlen = (len > this.remaining) ? (int) this.remaining : len;
			rlen = super.read(b, off, rlen);
			if (rlen > 0) {
				this.remaining -= rlen;
			}
			return rlen;
		}

		@Override
		public int read(final byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		@Override
		public int read() throws IOException {
			if (this.remaining == 0L) {
				return -1;
			}
			final int red = super.read();
			if (red != -1) {
				this.remaining--;
			}
			return red;
		}

	}
}
