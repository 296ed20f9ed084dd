/*
 * Runs a worker thread that takes queued messages from Engine and transfers them over HttpClient
 * channel 1. For a download it streams each attachment from its server path into the local file,
 * resuming at bytesDone. Any other message is first created on the server, or has its upload info
 * fetched when it already has a URL. Each attachment is then posted chunk by chunk as a multipart
 * request with an MD5 checksum. The volatile status field is shared between the worker and callers
 * of cancel, requestStop and requestDefer, and the transfer loops check it between reads or
 * chunks. The channel 1 network lock must be taken before each request and released after it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public final class MessageSender implements Runnable {
	public Engine queue;
	// 3 while transferring, 0 when done, 1 on failure, 4 when stopped, 5 when deferred
	private volatile int status;
	private ContactLine currentMessage;
	public volatile boolean running = false;
	private static String createQuery;
	private static String uploadQuery;
	private static String uploadInfoQuery;
	/**
	 * Relative create endpoints: messagesCreateUrl is appended to a channel URL, and smmsCreateUrl
	 * is used for messages with recipients.
	 */
	public static final String messagesCreateUrl;
	public static final String smmsCreateUrl;
	/**
	 * Fixed multipart header bytes, written by writePart around each chunk.
	 */
	public static final byte[] multipartContentType;
	private static final byte[] checksumHeader;
	private static final byte[] dataHeader;
	private static final byte[] dataHeaderEnd;
	static {
		MessageSender.createQuery = "?method=create";
		MessageSender.uploadQuery = "?method=upload";
		MessageSender.uploadInfoQuery = "?method=upload_info";
		messagesCreateUrl = new StringBuffer().append("messages").append(MessageSender.createQuery).toString();
		smmsCreateUrl = new StringBuffer().append("/smms").append(MessageSender.createQuery).toString();
		multipartContentType = "Content-Type: multipart/form-data; boundary="
				.getBytes();
		checksumHeader = "Content-Disposition: form-data; name=\"checksum\"\r\n\r\n"
				.getBytes();
		dataHeader = "Content-Disposition: form-data; name=\"data\"; filename=\""
				.getBytes();
		dataHeaderEnd = "\";\r\nContent-Type: application/octet-stream\r\n\r\n"
				.getBytes();
	}

	public MessageSender(Engine queue) {
		this.queue = queue;
	}

	/**
	 * Clearing running and notifying wakes a worker blocked in run or waitForConnection, so that
	 * it can exit.
	 */
	public final void cancel() {
		this.status = 4;
		this.running = false;
		synchronized (this) {
			this.notify();
		}
	}

	public final void wakeUp() {
		// Notifies only an idle, running worker. A busy worker rechecks the queue when its
		// transfer ends.
		if (this.currentMessage == null && this.running) {
			synchronized (this) {
				this.notify();
			}
		}
	}

	public final boolean isIdle() {
		return this.currentMessage == null;
	}

	private void reportStatus(int status) {
		this.currentMessage.handleError(status);
	}

	private void reportProgress(int progress) {
		this.currentMessage.setStatus(progress);
	}

	public final void requestStop() {
		this.status = 4;
	}

	public final void requestDefer() {
		this.status = 5;
	}

	public final void run() {
		this.running = true;
		while (this.running) {
			synchronized (this) {
				// When nothing is queued, the worker sleeps until notified. It waits with no
				// timeout if nextWaitTime is 0, otherwise for that many milliseconds.
				this.queue.refreshTransfers();
				if ((this.currentMessage = this.queue.nextQueued()) == null) {
					try {
						if (ContactLine.nextWaitTime() == 0)
							this.wait();
						else
							this.wait(ContactLine.nextWaitTime());
					} catch (InterruptedException e) {
					}
				}
			}
			try {
				// The transfer runs outside the synchronized block, so callers of wakeUp or cancel
				// do not block on the monitor during a transfer.
				if (this.currentMessage != null && this.running) {
					// A download writes server data into local files. Any other direction uploads the
					// message and its attachments.
					if (this.currentMessage.direction == ContactLine.DOWNLOAD)
						sendAttachments();
					else
						sendMessage();
					this.currentMessage = null;
					System.gc();
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private void sendAttachments() throws InterruptedException {
		this.reportProgress(ContactLine.STATUS_TRANSFERRING);
		// 0 until a stop or defer, so that a message without attachments counts as done
		this.status = 0;
		// One response object is reused for every attachment, so its status describes the last
		// request made.
		HttpResponse response = new HttpResponse();
		int index = 0;
		while (index < this.currentMessage.getItemCount()) {
			// A stop or defer asked for since the last attachment is kept.
			if (this.status == 0)
				this.status = 3;
			Attachment attachment;
			OutputStream stream;
			// Attachments that are already complete, not ready, or downloaded are skipped and count
			// as success.
			if ((attachment = this.currentMessage.getItem(index)).isComplete() || !attachment.isReady()
					|| attachment.state == Attachment.STATE_DOWNLOADED) {
				this.status = 0;
			} else if ((stream = attachment.openOutput()) == null) {
				this.reportStatus(-23);
				break;
			} else {
				// A file already written in full on the phone needs no request.
				if (attachment.isComplete())
					this.status = 0;
				// uploadAttachment returns 0 on success and 1 on failure. It returns 2 when
				// paused, either by a stop or defer or by a busy queue. A pause with status still
				// 3 gives up the lock, waits to take it again, and resumes from bytesDone.
				while (this.status == 3) {
					switch (uploadAttachment(stream, attachment, response)) {
					case 0:
						this.status = 0;
						releaseConnection();
						continue;
					case 1:
						this.status = 1;
						this.currentMessage.handleError(response.status);
						releaseConnection();
						continue;
					default:
						if (this.status != 3) {
							releaseConnection();
							continue;
						}
						waitForConnection(true);
					}
				}
				attachment.closeOutput();
				if (this.status != 0) {
					break;
				}
			}
			index++;
		}
		// Status 0 means every attachment finished. Status 4 marks the message interrupted and
		// status 5 hands it back to the queue. Any other status plays the done tone.
		if (this.status == 0) {
			this.reportProgress(ContactLine.STATUS_COMPLETED);
			this.queue.requeueFirst();
		} else {
			if (this.status == 4) {
				this.reportProgress(ContactLine.STATUS_INTERRUPTED);
				releaseConnection(); // a stop during waitForConnection leaves the lock taken
				return;
			} else if (this.status == 5) {
				this.queue.finishTransfer(this.currentMessage);
			} else {
				this.queue.playDoneTone();
			}
		}
	}

	private int uploadAttachment(OutputStream stream, Attachment attachment,
			HttpResponse response) throws InterruptedException {
		InputStream input = null;
		int result = 1;
		try {
			waitNetwork();
			// Asks for the file from bytesDone onward, so 206 (partial content) counts as success
			// as well as 200.
			input = HttpClient.openStream(0, attachment.getPath(), attachment.bytesDone, response, 1);
			int code = response.status;
			if (input == null || (code != 200 && code != 206)) {
				// A 400 or 404 is turned into the code -24.
				if (code == 400 || code == 404) {
					response.status = -24;
				}
			} else {
				byte[] buffer;
				long received = attachment.bytesDone;
				int readSize;
				// Reads at most 8192 bytes at a time, and never past totalSize. For example,
				// totalSize 20000 with 15000 received gives 5000.
				if ((attachment.totalSize - received) < 8192) {
					readSize = (int) (attachment.totalSize - received);
				} else {
					readSize = 8192;
				}
				buffer = new byte[readSize];
				int read;
				while (received < attachment.totalSize
						&& (read = input.read(buffer, 0, readSize)) != -1) {
					stream.write(buffer, 0, read);
					received += read;
					if ((attachment.totalSize - received) < 8192) {
						readSize = (int) (attachment.totalSize - received);
					}
					attachment.addBytesDone(read);
					// Pauses with result 2 when bytes remain and the queue is busy, or when a stop
					// or defer was asked for. The bytes written so far stay counted in bytesDone.
					if (received < attachment.totalSize
							&& this.queue.busy
							|| this.status != 3) {
						result = 2;
						break;
					}
				}
				// If the stream ends before totalSize, result stays 1 and the caller reports
				// response.status.
				if (attachment.bytesDone == attachment.totalSize) {
					result = 0;
				}
			}
		} catch (SecurityException e) {
			response.status = -18;
		} catch (IOException e) {
			response.status = -11;
		}
		return result;
	}

	private void waitNetwork() throws InterruptedException {
		// If the lock is taken, this blocks until waitForConnection gets it.
		if (!HttpClient.acquireLock(1)) {
			waitForConnection(false);
		}
	}

	/**
	 * Always waits at least one round before retrying the lock: up to 15 seconds each round, or
	 * until notified. If running is cleared, it releases the lock and throws InterruptedException,
	 * which unwinds the transfer back to run.
	 */
	private void waitForConnection(boolean release) throws InterruptedException {
		if (release) {
			releaseConnection();
		}
		synchronized (this) {
			do {
				try {
					wait(15000);
				} catch (InterruptedException e) {
				}
			} while (!HttpClient.acquireLock(1)
					&& this.running);
		}
		if (!this.running) {
			releaseConnection();
			throw new InterruptedException();
		}
	}

	private static void releaseConnection() {
		// Closes the connection before freeing the lock, so the next holder starts on a fresh
		// channel.
		HttpClient.close(1);
		HttpClient.releaseLock(1);
	}

	private HttpResponse sendNewMessage() throws InterruptedException {
		HttpResponse response;
		ByteArrayOutputStream buffer;
		OutputStreamWriter stream;
		String method;
		int link;
		buffer = null;
		stream = null;
		response = new HttpResponse();
		// Builds the whole multipart body in memory before taking the lock, so the lock is held
		// only for the request itself. The body has a chunk_size field of 16384 and an XML file
		// describing the title, content, recipients and attachments.
		String boundary = newBoundary();
		try {
			block: {
				try {
					buffer = new ByteArrayOutputStream();
					stream = new OutputStreamWriter(buffer, XmlResponseParser.charsetName);
					stream.write(boundaryStart(boundary));
					stream.write("Content-Disposition: form-data; name=\"chunk_size\"\r\n\r\n16384\r\n");
					stream.write(boundaryStart(boundary));
					stream.write("Content-Disposition: form-data; name=\"xml\"; filename=\"message.xml\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					stream.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
					stream.write("<message title=\"");
					stream.write(XmlResponseParser.escapeXml(this.currentMessage.getTitle()));
					stream.write("\">");
					stream.write("<content>");
					stream.write(XmlResponseParser.escapeXml(this.currentMessage.getContent()));
					stream.write("</content>");
					if (this.currentMessage.hasRecipients()) {
						stream.write("<recipients>");
						for (int i = 0; i < this.currentMessage.recipientCount(); i++) {
							// With recipientMode 1 recipients are written plain. Otherwise each
							// recipient carries sms_link="True".
							if (SCFMidlet.recipientMode == 1) {
								stream.write("<recipient>");
							} else {
								stream.write("<recipient sms_link=\"True\">");
							}
							stream.write(XmlResponseParser.escapeXml(this.currentMessage.getRecipientNumber(i)));
							stream.write("</recipient>");
						}
						stream.write("</recipients>");
					}
					stream.write("<attachments>");
					for (int index = 0; index < this.currentMessage.getItemCount(); index++) {
						Attachment attachment = this.currentMessage.getItem(index);
						stream.write("<attachment filename=\"");
						stream.write(XmlResponseParser.escapeXml(attachment.getFileName()));

						stream.write(new StringBuffer().append("\" size=\"").append(attachment.totalSize).toString());

						// client_id is the attachment's index in the message.
						stream.write(new StringBuffer().append("\" client_id=\"").append(index).toString());

						stream.write("\"/>");
					}
					stream.write("</attachments>");
					stream.write("</message>");
					stream.write(boundaryEnd(boundary));
					stream.flush();
					waitNetwork();
					// Messages with recipients go to smmsCreateUrl on link 1. Others go to the
					// channel's create URL on link 0.
					if (this.currentMessage.hasRecipients()) {
						link = 1;
						method = smmsCreateUrl;
					} else {
						link = 0;
						method = new StringBuffer().append(this.currentMessage.getChannelUrl()).append(messagesCreateUrl).toString();
					}
					String responseText;
					if ((responseText = Engine.responseToString(response = HttpClient.postBody(link, method, true, false,
							buffer.toByteArray(), boundary, 1))).indexOf("401 Unauthorized") != -1) {
						this.queue.authenticate(this.queue.getUsername(), this.queue.getPassword());
					}
					releaseConnection();
					// Only a 201 reply is parsed for attachment details. A reply that fails to
					// parse becomes -9.
					if (response.status != 201) {
						break block;
					}
					if (XmlResponseParser.parseAttachments(
							this.currentMessage, new ByteArrayInputStream(response.body))) {
						this.queue.updateTransfer("transfers", this.currentMessage);
					} else {
						response.status = -9;
					}
				} catch (IOException e) {
					response.status = -11;
					break block;
				}
				return response;
			}
			return response;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
				}
			}
			if (buffer != null) {
				try {
					buffer.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Both branches build the same URL and differ only in the link used. Only a 200 reply is
	 * parsed, and a parse failure becomes -9.
	 */
	private final HttpResponse sendUploadInfo() throws InterruptedException {
		HttpResponse response;
		int link;
		String url;
		waitNetwork();
		if (this.currentMessage.hasRecipients()) {
			link = 1;
			url = new StringBuffer().append(this.currentMessage.getUrl()).append(MessageSender.uploadInfoQuery).toString();
		} else {
			link = 0;
			url = new StringBuffer().append(this.currentMessage.getUrl()).append(MessageSender.uploadInfoQuery).toString();
		}
		response = HttpClient.getSimple(link, url, 1);
		releaseConnection();
		if (response.status == 200 && !XmlResponseParser
				.parseAttachments(this.currentMessage, new ByteArrayInputStream(response.body))) {
			response.status = -9;
		}
		return response;
	}

	private final void sendMessage() throws InterruptedException {
		this.reportProgress(ContactLine.STATUS_TRANSFERRING);
		// 0 until a stop or defer, so that a message without attachments counts as done
		this.status = 0;
		HttpResponse response;
		// A message with no server URL yet is created first. Otherwise its upload info is fetched,
		// and each attachment resumes from currentChunk.
		if ((response = this.currentMessage.getUrl().length() == 0 ? sendNewMessage()
				: sendUploadInfo()).status != 200
				&& response.status != 201) {
			this.reportStatus(response.status);
		} else {
			int index = 0;
			int link;
			Attachment attachment;
			while (index < this.currentMessage.getItemCount()) {
				// A stop or defer asked for since the last attachment is kept.
				if (this.status == 0)
					this.status = 3;
				if ((attachment = this.currentMessage.getItem(index)).isAllChunksDone()) {
					// Chunks already uploaded still count toward the message's completed units.
					this.currentMessage.addCompletedUnits(attachment.totalChunks);
					this.status = 0;
				} else if (!attachment.openInput()) {
					this.reportStatus(-23);
					return;
				} else {
					link = this.currentMessage.hasRecipients() ? 1 : 0;
					while (this.status == 3) {
						// A break inside the switch only leaves the switch. The connection is then
						// released and the loop ends, because status is no longer 3. A retry after
						// waitForConnection skips that release, since the wait already dropped and
						// retook the lock.
						switch (uploadChunks(attachment, link, response)) {
						case 0:
							this.status = 0;
							// A fully uploaded attachment moves to STATE_UPLOADED.
							attachment.state = Attachment.STATE_UPLOADED;
							break;
						case 1:
							this.status = 1;
							this.currentMessage.handleError(response.status);
							break;
						default:
							if (this.status == 3) {
								waitForConnection(true);
								continue;
							}
							break;
						}
						releaseConnection();
					}
					attachment.closeInput();
					if (this.status != 0) {
						break;
					}
				}
				index++;
			}
			if (this.status == 0) {
				// One extra unit counts the message itself, on top of its chunks.
				this.currentMessage.addCompletedUnits(1);
				this.reportProgress(ContactLine.STATUS_COMPLETED);
				this.queue.markSent();
			} else {
				if (this.status == 4) {
					this.currentMessage.setStatus(ContactLine.STATUS_INTERRUPTED);
					releaseConnection(); // a stop during waitForConnection leaves the lock taken
					return;
				} else if (this.status == 5) {
					this.queue.finishTransfer(this.currentMessage);
				} else {
					this.queue.playDoneTone();
				}
			}
		}
	}

	private final int uploadChunks(Attachment attachment, int link,
			HttpResponse response) throws InterruptedException {
		InputStream input = null;
		OutputStream output;
		// The input stream stays open across pauses, so its position already matches currentChunk
		// when uploading resumes from counter.
		byte[] buffer = new byte[attachment.chunkSize];
		String sUrl = new StringBuffer().append(attachment.getPath()).append(MessageSender.uploadQuery).toString();
		int result = 0;
		waitNetwork();
		if (!HttpClient.connect(link, 1, response)) {
			result = 1;
		} else {
			input = HttpClient.getInputStream();
			output = HttpClient.getOutputStream();
			int counter = attachment.currentChunk;
			while (counter < attachment.totalChunks) {
				int retries = 0;
				int length = attachment.readChunk(buffer, counter);
				// The checksum covers only the length bytes read for this chunk.
				String hash = Md5Base64.digest(buffer, length);
				// Up to 5 attempts per chunk. Each IOException reconnects and retries, while a
				// rejected response or a failed reconnect fails at once.
				while (retries < 5) {
					try {
						if (writePart(input, output,
								sUrl, attachment.getFileName(), buffer, length, hash, link, response)) {
							attachment.addChunk(1);
						} else {
							return 1;
						}
					} catch (IOException e) {
						if (!HttpClient.connect(link, 1, response)) {
							return 1;
						}
						input = HttpClient.getInputStream();
						output = HttpClient.getOutputStream();
						retries++;
						continue;
					}
					break;
				}
				if (retries == 5) {
					// every retry of this chunk failed
					return 1;
				}
				// Checked after each chunk but the last. Returning 2 loses nothing, because
				// currentChunk has already advanced.
				if (counter + 1 < attachment.totalChunks
						&& (this.status != 3
								|| this.queue.busy)) {
					return 2;
				}
				counter++;
			}
		}
		return result;
	}

	private static boolean writePart(InputStream input,
			OutputStream stream, String sUrl, String fileName,
			byte[] fileContent, int length, String hash, int link,
			HttpResponse response) throws IOException {
		boolean ok = true;
		String boundary = newBoundary();
		try {
			stream.write(HttpClient.postPrefix);
			stream.write(sUrl.getBytes());
			stream.write(HttpClient.httpVersionLine);
			stream.write(MessageSender.multipartContentType);
			stream.write(new StringBuffer().append(boundary).append("\r\n").toString()
					.getBytes());
			stream.write(link == 1 ? HttpClient.basicAuthHeader
					: HttpClient.authHeader);
			stream.write(HttpClient.getHostHeader(link));
			// Content-Length is a constant 295 plus the file name's byte length plus the chunk
			// length. A change to the boundary, the part headers or the checksum format changes
			// the real body length and must be matched in that constant.
			stream.write(new StringBuffer().append("Content-Length: ").append(295 + fileName
					.getBytes().length + length).append("\r\n").append("\r\n")
					.toString().getBytes());
			stream.write(boundaryStart(boundary).getBytes());
			stream.write(MessageSender.checksumHeader);
			stream.write(hash.getBytes());
			stream.write("\r\n".getBytes());
			stream.write(boundaryStart(boundary).getBytes());
			stream.write(MessageSender.dataHeader);
			stream.write(fileName.getBytes());
			stream.write(MessageSender.dataHeaderEnd);
			stream.write(fileContent, 0, length);
			stream.write(boundaryEnd(boundary).getBytes());
			stream.flush();
			if (!HttpClient.readResponse(input, response, link)
					|| response.status != 200) {
				ok = false;
			} else {
				// Skipping the reply body leaves the shared input stream at the start of the next
				// response.
				input.skip(response.contentLength);
			}
		} catch (IOException e) {
			// The error code is set before rethrowing, so that uploadChunks can reconnect and
			// retry.
			response.status = -11;
			throw e;
		}
		return ok;
	}

	public static final String newBoundary() {
		// The boundary is 20 dashes followed by the current time in hex. For example, a time of
		// 255 ms gives "...ff".
		return new StringBuffer().append("--------------------").append(
				Long.toString(System.currentTimeMillis(), 16)).toString();
	}

	public static final String boundaryStart(String boundary) {
		return new StringBuffer().append("--").append(boundary).append("\r\n")
				.toString();
	}

	public static final String boundaryEnd(String boundary) {
		// The closing boundary starts with CRLF to end the previous part, and adds "--" to mark
		// the last part.
		return new StringBuffer().append("\r\n--").append(boundary).append("--")
				.append("\r\n").toString();
	}
}
