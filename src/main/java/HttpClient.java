/*
 * Sends hand-built HTTP/1.1 requests over MIDP socket or SSL connections and reads back the status
 * code, a Content-Length body and any digest challenge. A type number picks the server and Host
 * header: 1 messages, 2 version, 3 the SSL auth server, and connect opens the backend for any
 * other value. The open connection and its two streams live in static fields shared by every
 * method, so each exchange runs connect, write, read and close in that order. An int memento names
 * the lock owner, and close tears the connection down only for the memento holding the lock.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SecureConnection;
import javax.microedition.io.SocketConnection;

/**
 * Minimal HTTP/1.1 client over raw socket connections.
 */
public final class HttpClient {
	/**
	 * The one open connection: connect fills socket for plain types and secureSocket for type 3,
	 * and input and output come from whichever it opened.
	 */
	private static SocketConnection socket;
	private static SecureConnection secureSocket;
	private static InputStream input;
	private static OutputStream output;

	private static String backendUrl;
	private static String smmUrl;

	private static String username = null;
	private static String password = null;

	private static String lineEnd = "\r\n";
	private static final byte[] crlf = lineEnd.getBytes();

	public static byte[] authHeader;
	/**
	 * Written by postBody; updateBasicAuth replaces it with a header built from the stored
	 * username and password.
	 */
	public static byte[] basicAuthHeader = new StringBuffer().append("Authorization: Basic ").append(Md5Base64.encodeBase64("CLIENT_ID:CLIENT_SECRET".getBytes())).append(lineEnd).toString().getBytes();

	public static final byte[] getPrefix = "GET ".getBytes();
	public static final byte[] postPrefix = "POST ".getBytes();
	public static final byte[] httpVersionLine = new StringBuffer().append(" HTTP/1.1").append(lineEnd).toString().getBytes();

	private static final byte[] apiVersionHeader = new StringBuffer().append("Api-Version: 0.2").append(lineEnd).toString().getBytes();

	public static final byte[] backendHostHeader = new StringBuffer().append("Host: backend.example:80").append(lineEnd).toString().getBytes();
	public static final byte[] smmHostHeader = new StringBuffer().append("Host: messages.example:80").append(lineEnd).toString().getBytes();
	public static final byte[] versionHostHeader = new StringBuffer().append("Host: version.example:80").append(lineEnd).toString().getBytes();
	public static final byte[] authHostHeader = new StringBuffer().append("Host: auth.example:443").append(lineEnd).toString().getBytes();

	public static String digestChallenge = "WWW-Authenticate: digest ";

	private static String rangeHeaderName = "Range: bytes=";

	/**
	 * Wraps a ready scheme-and-credentials value into a full header line, so "Digest x" becomes
	 * "Authorization: Digest x" followed by CRLF.
	 */
	public static final void setAuthorization(final String header) {
		authHeader = new StringBuffer().append("Authorization: ").append(header).append(lineEnd).toString().getBytes();
	}

	private static void updateBasicAuth() {
		basicAuthHeader = new StringBuffer().append("Authorization: Basic ").append(Md5Base64.encodeBase64(new StringBuffer().append(username).append(":").append(password).toString().getBytes())).append(lineEnd).toString().getBytes();
	}

	/**
	 * Only stores the pair; it reaches the wire when postBody rebuilds the Basic header.
	 */
	public static final void setCredentials(final String user, final String pass) {
		username = user;

		password = pass;
	}

	/**
	 * 0 means free; any other value is the memento of the current holder.
	 */
	private static int lockOwner = 0;

	/**
	 * Succeeds when the lock is free or already held by the same memento, so a holder may acquire
	 * again; synchronized so two threads cannot both see 0 and take it.
	 */
	public static final synchronized boolean acquireLock(final int memento) {
		if (lockOwner != 0 && lockOwner != memento) {
			return false;
		} else {
			lockOwner = memento;
			return true;
		}
	}

	public static final void releaseLock(final int memento) {
		// Only the holder can release; releasing memento 1 also calls SCFMidlet.onLockReleased.
		if (lockOwner == memento) {
			lockOwner = 0;

			if (memento == 1) {
				SCFMidlet.onLockReleased();
			}
		}
	}

	/**
	 * Sends a body-less request and reads the whole reply: action 1 writes POST, 2 writes GET, and
	 * header is the request target placed before " HTTP/1.1". close(memento) runs on every path
	 * after a successful connect.
	 */
	private static HttpResponse request(final int type, final String header, final boolean auth, final boolean api, final int memento, final int action) {
		HttpResponse response = new HttpResponse();

		// A failed connect reports -2 here, replacing the status connect recorded.
		if (!connect(type, memento, response)) {
			response.status = -2;
			return response;
		}

		try {
			// Write request
			if (action == 1) {
				output.write(postPrefix);
			} else if (action == 2) {
				output.write(getPrefix);
			}
			output.write(header.getBytes());
			output.write(httpVersionLine);
			output.write(getHostHeader(type));

			if (auth) {
				output.write(authHeader);
			}

			if (api) {
				output.write(apiVersionHeader);
			}

			output.write(new StringBuffer().append("Content-Length: 0").append(lineEnd).append(lineEnd).toString().getBytes());
			output.write(crlf);
			output.flush();

			// readResponse returns true only when it saw a Content-Length header; a reply without
			// one is marked -11.
			if (readResponse(input, response, type)) {
				response.allocateBody();

				int offset = 0;
				int read;
				// read may deliver fewer bytes than asked, so this loops until contentLength bytes
				// fill response.body or the stream ends.
				while (offset < response.contentLength && (read = input.read(response.body, offset, response.contentLength - offset)) != -1) {
					offset += read;
				}

			} else {
				response.status = -11;
			}
			close(memento);

		} catch (IOException ioe) {
			response.status = -11;
			close(memento);
		}
		return response;
	}

	public static final HttpResponse get(final int type, final String header, final boolean auth, final boolean api, final int memento) {
		return request(type, header, auth, api, memento, 2);
	}

	public static final HttpResponse post(final int type, final String header, final boolean auth, final boolean api, final int memento) {
		return request(type, header, auth, api, memento, 1);
	}

	public static final HttpResponse postBody(final int type, final String header, final boolean auth, final boolean api, final byte[] data, final String contentType, final int memento) {

		HttpResponse response = new HttpResponse();

		if (!connect(type, memento, response)) {
			response.status = -2;
			return response;
		}

		try {
			output.write(postPrefix);
			output.write(header.getBytes());
			output.write(httpVersionLine);
			output.write(getHostHeader(type));

			// Type 0 sends the header from setAuthorization, type 3 sends none, and every other
			// type sends a Basic header rebuilt from setCredentials.
			if (auth) {
				if (type == 0) {
					output.write(authHeader);
				} else if (type != 3) {
					updateBasicAuth();
					output.write(basicAuthHeader);
				}
			}

			if (api) {
				output.write(apiVersionHeader);
			}
			// A body is sent only when data and contentType are both non-null; Content-Length is
			// data.length, followed by the blank line and the raw bytes.
			if (data != null && contentType != null) {
				output.write(MessageSender.multipartContentType);
				output.write(new StringBuffer().append(contentType).append(lineEnd).toString().getBytes());
				output.write(new StringBuffer().append("Content-Length: ").append(data.length).append(lineEnd).append(lineEnd).toString().getBytes());
				output.write(data);

			} else {
				output.write(crlf);
			}
			output.flush();

			// The return value is ignored here: the body is read only when a positive
			// Content-Length arrived, so a reply without a body keeps its status.
			readResponse(input, response, type);
			if (response.contentLength > 0) {
				response.allocateBody();

				int offset = 0;
				int read;
				while (offset < response.contentLength && (read = input.read(response.body, offset, response.contentLength - offset)) != -1) {
					offset += read;
				}

			}
			close(memento);
		} catch (Exception ioe) {
			response.status = -11;
			close(memento);
		}
		return response;
	}

	public static final HttpResponse getSimple(final int type, final String header, final int memento) {
		HttpResponse response = new HttpResponse();

		if (connect(type, memento, response)) {
			sendGet(header, response, type);
			close(memento);

		} else {
			response.status = -2;
		}
		return response;
	}

	/**
	 * Uses the already open streams and never closes them, so the caller must connect first and
	 * close afterwards.
	 */
	public static final void sendGet(final String header, final HttpResponse response, final int type) {
		try {
			output.write(getPrefix);
			output.write(header.getBytes());
			output.write(httpVersionLine);
			if (authHeader != null) {
				output.write(authHeader);
			}
			output.write(getHostHeader(type));
			output.write(crlf);
			output.flush();

			if (readResponse(input, response, type)) {
				response.allocateBody();

				int offset = 0;
				int read;
				while (offset < response.contentLength && (read = input.read(response.body, offset, response.contentLength - offset)) != -1) {
					offset += read;
				}

			} else {
				response.status = -11;
			}

		} catch (IOException ioe) {
			response.status = -11;
		}
	}

	public static final HttpResponse getWithHeaders(final int type, final String header, final int memento, final String optionalHeaders, final boolean newConnection) {
		// The connection is left open for the caller to close. If connect fails, the response
		// carries connect's status and nothing is sent.
		HttpResponse errorResponse = new HttpResponse();

		// Without a new connection the currently open streams are reused
		if (newConnection == false || connect(type, memento, errorResponse)) {
			sendGetWithHeaders(header, errorResponse, type, optionalHeaders);
		}
		return errorResponse;
	}

	private static void sendGetWithHeaders(final String header, final HttpResponse errorResponse, final int type, final String optionalHeaders) {
		int errorStatus = 0;

		try {
			output.write(getPrefix);
			output.write(header.getBytes());
			output.write(httpVersionLine);
			output.write(getHostHeader(type));

			// Written verbatim before the final CRLF, so each header inside must already end with
			// CRLF.
			if (optionalHeaders != null) {
				output.write(optionalHeaders.getBytes());
			}

			output.write(crlf);
			output.flush();

			readResponse(input, errorResponse, type);		// 0-length on success

			if (errorResponse.contentLength > 0) {
				errorResponse.allocateBody();

				int offset = 0;
				int read;
				while (offset < errorResponse.contentLength && (read = input.read(errorResponse.body, offset, errorResponse.contentLength - offset)) != -1) {
					offset += read;
				}
			}
			return;

		} catch (IOException ioe) {
			errorStatus = -11;
		} catch (NullPointerException ne) {
			// A NullPointerException, as when output is null because no connection is open, is
			// reported as -26.
			errorStatus = -26;
		}

		errorResponse.status = errorStatus;
	}

	/**
	 * Sends a GET and returns the input stream positioned at the start of the body, leaving the
	 * connection open; the caller reads the body itself and must call close(memento).
	 */
	public static final InputStream openStream(final int type, final String header, final long offset, final HttpResponse response, final int memento) {
		if (!connect(type, memento, response)) {
			response.status = -2;
			return null;
		}

		try {

			output.write(getPrefix);
			output.write(header.getBytes());
			output.write(httpVersionLine);
			if (authHeader != null) {
				output.write(authHeader);
			}
			output.write(getHostHeader(type));

			// Asks for the resource from byte offset onward: offset 2048 sends "Range:
			// bytes=2048-".
			if (offset > 0) {
				output.write(new StringBuffer().append(rangeHeaderName).append(offset).append("-").append(lineEnd).toString().getBytes());
			}

			output.write(crlf);
			output.flush();

			if (!readResponse(input, response, type)) {
				response.status = -11;
				return null;
			}

		} catch (IOException ioe) {
			response.status = -11;
		}
		return input;
	}

	public static final InputStream getInputStream() {
		return input;
	}

	public static final OutputStream getOutputStream() {
		return output;
	}

	public static final boolean connect(final int type, final int memento, final HttpResponse errorResponse) {
		// While memento 3 holds the lock, every connect fails, including calls made with memento
		// 3.
		if (lockOwner == 3) {
			return false;
		}

		try {
			if (type == 1) {
				// The first messages connection opens by host name with timeout exceptions
				// enabled, then caches the address the socket reports.
				if (smmUrl == null || smmUrl.length() == 0) {
					socket = (SocketConnection) Connector.open("socket://messages.example:80", Connector.READ_WRITE, true);
					smmUrl = currentUrl();

				} else {
					socket = (SocketConnection) Connector.open(smmUrl);
				}

			} else if (type == 2) {
				socket = (SocketConnection) Connector.open("socket://version.example:80", Connector.READ_WRITE, true);
			} else if (type == 3) {
				secureSocket = (SecureConnection) Connector.open("ssl://auth.example:443", Connector.READ_WRITE, true);

			} else {
				// backend
				if (backendUrl == null || backendUrl.length() == 0) {
					socket = (SocketConnection) Connector.open("socket://backend.example:80", Connector.READ_WRITE, true);
					backendUrl = currentUrl();

				} else {
					socket = (SocketConnection) Connector.open(backendUrl);
				}
			}

			// Both branches turn off lingering and keepalive and set DELAY 0, which disables Nagle
			// buffering of small writes, before opening the streams every other method uses.
			if (type == 3) {	// SSL
				secureSocket.setSocketOption(SocketConnection.LINGER, 0);
				secureSocket.setSocketOption(SocketConnection.KEEPALIVE, 0);
				secureSocket.setSocketOption(SocketConnection.DELAY, 0);
				input = secureSocket.openInputStream();
				output = secureSocket.openOutputStream();

			} else {
				socket.setSocketOption(SocketConnection.LINGER, 0);
				socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
				socket.setSocketOption(SocketConnection.DELAY, 0);
				input = socket.openInputStream();
				output = socket.openOutputStream();
			}

			return true;

		} catch (ConnectionNotFoundException cnfe) {
			// Each failure closes for this memento and returns false with the status set: -18 for
			// a SecurityException, -11 for anything else.
			errorResponse.status = -11;
			close(memento);
		} catch (IOException ioe) {
			errorResponse.status = -11;
			close(memento);
		} catch (java.lang.SecurityException se) {
			errorResponse.status = -18;
			close(memento);
		} catch (Exception ioe) {
			errorResponse.status = -11;
			close(memento);
		}
		return false;
	}

	private static final String currentUrl() throws IOException {
		if (socket != null) {
			return new StringBuffer().append("socket://").append(socket.getAddress()).append(":").append(socket.getPort()).toString();
		}
		return "";
	}

	public static byte[] getHostHeader(final int type) {
		if (type == 0) {
			return backendHostHeader;
		}
		if (type == 2) {
			return versionHostHeader;
		}
		if (type == 3) {
			return authHostHeader;
		}
		return smmHostHeader;
	}

	public static final void close(final int memento) {
		// A caller not holding the lock leaves the shared connection untouched, so a failed
		// connect by a non-holder does not close the holder's streams.
		if (lockOwner != memento) {
			return;
		}
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ioe) {
		}
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException ioe) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ioe) {
		}

		try {
			if (secureSocket != null) {
				secureSocket.close();
			}
		} catch (IOException ioe) {
		}

		input = null;
		output = null;
		socket = null;
		secureSocket = null;

		try {
			// Every close, including the one ending each request, waits 200 ms before returning.
			Thread.sleep(200L);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Parses the status line and headers, storing status, contentLength and any digest realm,
	 * nonce and opaque in response, and returns true only if a Content-Length header was found.
	 * The stream is left at the start of the body.
	 */
	public static final boolean readResponse(final InputStream isIn, final HttpResponse response, final int type) throws IOException, StringIndexOutOfBoundsException {
		boolean dataFollows = false;
		try {

			String nextLine;

			if ((nextLine = readLine(isIn)) == null) {
				throw new IOException("Received zero bytes");
			}
			if (!nextLine.startsWith("HTTP/1.1") && !nextLine.startsWith("HTTP/1.0")) {
				throw new IOException("Not a HTTP 1.1 or 1.0 header");
			}

			// The three-digit code sits at characters 9 to 11, so "HTTP/1.1 200 OK" yields 200.
			response.status = Integer.parseInt(nextLine.substring(9, 12));

			// readLine returns null for the empty line that ends the headers, so the loop stops
			// there without consuming the body.
			while ((nextLine = readLine(isIn)) != null) {
				// Only the first Content-Length counts, and the name must appear in exactly this
				// case followed by one space.
				if (!dataFollows && nextLine.startsWith("Content-Length: ")) {
					response.contentLength = parseContentLength(nextLine.substring(16));
					dataFollows = true;

				} else if (type == 3 && nextLine.startsWith(digestChallenge)) {
					// Takes the text between realm=" and the next quote, so realm="api" gives api;
					// nonce is extracted the same way.
					response.realm = nextLine.substring(nextLine.indexOf("realm=\"") + 7, nextLine.indexOf("\"", nextLine.indexOf("realm=\"") + 7));
					response.nonce = nextLine.substring(nextLine.indexOf("nonce=\"") + 7, nextLine.indexOf("\"", nextLine.indexOf("nonce=\"") + 7));

					// opaque is optional
					if (nextLine.indexOf("opaque=\"") > 0) {
						response.opaque = nextLine.substring(nextLine.indexOf("opaque=\"") + 8, nextLine.indexOf("\"", nextLine.indexOf("opaque=\"") + 8));
					}

				}
			}

		} catch (Throwable t) {
			throw t;
		}
		return dataFollows;
	}

	/**
	 * Trims the value, so " 512" gives 512, and turns a non-number or a negative length into an
	 * IOException.
	 */
	private static int parseContentLength(final String value) throws IOException {
		int length;
		try {
			length = Integer.parseInt(value.trim());
		} catch (NumberFormatException nfe) {
			throw new IOException("Invalid Content-Length");
		}
		if (length < 0) {
			throw new IOException("Invalid Content-Length");
		}
		return length;
	}

	private static final String readLine(final InputStream strIn) throws IOException {
		int i;
		StringBuffer line = new StringBuffer();
		int cr = 0;
		int lf = 0;

		i = strIn.read();
		while (i != -1) {
			cr = i;
			i = strIn.read();
			lf = i;
			// Reads one byte ahead and ends the line only at CR directly followed by LF; a lone CR
			// stays in the text, and each byte becomes one char.
			if (cr == '\r' && lf == '\n') {
				break;
			}
			line.append((char) cr);
		}
		// An empty line and end of stream both return null, which is how readResponse detects the
		// end of the headers.
		if (line.length() == 0) {
			return null;
		}
		return line.toString();
	}
}
