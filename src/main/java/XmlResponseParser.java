import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class XmlResponseParser {
	/**
	 * Every parse method decodes its stream with this charset, and changing it affects all later
	 * calls.
	 */
	public static String charsetName = "UTF-8";

	private static final boolean parseBool(String s) {
		// Only a leading "1" or an upper-case "T" counts as true, so "true" in lower case or an
		// empty value gives false.
		if (s.startsWith("1") || s.startsWith("T"))
			return true;
		return false;
	}

	/**
	 * Parses a list of channels.
	 *
	 * @param channels A list where the parsed channels will be added to.
	 * @param response The XML data to parse.
	 * @return <code>true</code> if the parsing was successful, otherwise
	 *         <code>false</code>.
	 */
	public static final boolean parseChannels(ObjectList channels, InputStream response) {
		ParsePosition parser = null;
		String s1;
		String s2;
		String s3;
		int count = 0;
		try {
			(parser = new ParsePosition()).setInput(new InputStreamReader(response, charsetName));
			parser.next();
			parser.require(2, null, "channels");	//$NON-NLS-1$
			for (int i = 0; i < parser.attributeCount; i++) {
				if (parser.attributeName(i).equalsIgnoreCase("count"))	//$NON-NLS-1$
					count = Integer.valueOf(parser.attributeValue(i)).intValue();
			}
			// The element count comes only from the "count" attribute; if it is absent or zero, no
			// children are read and the closing tag must follow at once.
			for (int j = 0; j < count; j++) {
				s1 = ""; //$NON-NLS-1$
				s2 = ""; //$NON-NLS-1$
				s3 = ""; //$NON-NLS-1$
				parser.next();
				parser.require(2, null, "channel"); //$NON-NLS-1$
				for (int i = 0; i < parser.attributeCount; i++) {
					String att = parser.attributeName(i);
					if (att.equalsIgnoreCase("created"))					//$NON-NLS-1$
						s3 = parser.attributeValue(i);
					else if (att.equalsIgnoreCase("href"))					//$NON-NLS-1$
						s2 = parser.attributeValue(i);
					else if (att.equalsIgnoreCase("title"))					//$NON-NLS-1$
						s1 = parser.attributeValue(i);
				}
				parser.next();
				parser.require(3, null, null);
				// The empty-string defaults let this check catch any attribute that is absent from
				// the channel element.
				if (s1.length() == 0 || s3.length() == 0 || s2.length() == 0)
					throw new IOException("Missing attribute in XML data"); //$NON-NLS-1$
				channels.add(new ContactGroup(s1, s3, s2));
			}
			parser.next();
			parser.require(3, null, "channels"); //$NON-NLS-1$
			return true;
		} catch (IOException e) {
			return false;
		} catch (ParseException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Parses the messages in a channel.
	 *
	 * @param engine Used to look up messages that are already known.
	 * @param channel The channel where the parsed messages will be added to.
	 * @param response The XML data to parse.
	 * @return <code>false</code> on I/O, parse or number format errors,
	 *         otherwise <code>true</code>.
	 */
	public static final boolean parseMessages(Engine engine, ContactGroup channel,
		InputStream response) 
	{
		ParsePosition parser = null;
		int count = 0, pos = 0;
		String s1;
		String s2;
		String s3;
		ContactLine message;
		try {
			(parser = new ParsePosition()).setInput(new InputStreamReader(response, charsetName));
			parser.next();
			parser.require(2, null, "messages"); //$NON-NLS-1$
			for (int i = 0; i < parser.attributeCount; i++) {
				if (parser.attributeName(i).equalsIgnoreCase("count")) //$NON-NLS-1$
					count = Integer.valueOf(parser.attributeValue(i)).intValue();
				else if (parser.attributeName(i).equalsIgnoreCase("start")) //$NON-NLS-1$
					channel.count = Integer.valueOf(parser.attributeValue(i)).intValue();
				else if (parser.attributeName(i).equalsIgnoreCase("more")) //$NON-NLS-1$
					channel.selected = parseBool(parser.attributeValue(i));
			}
			for (int j = 0; j < count; j++) {
				s1 = ""; //$NON-NLS-1$
				s2 = ""; //$NON-NLS-1$
				s3 = ""; //$NON-NLS-1$
				boolean complete = true;
				parser.next();
				parser.require(2, null, "message"); //$NON-NLS-1$
				for (int i = 0; i < parser.attributeCount; i++) {
					String att = parser.attributeName(i);
					if (att.equalsIgnoreCase("complete")) { //$NON-NLS-1$
						if (!parseBool(parser.attributeValue(i)))
							complete = false;
					} else if (att.equalsIgnoreCase("created")) //$NON-NLS-1$
						s3 = parser.attributeValue(i);
					else if (att.equalsIgnoreCase("href")) //$NON-NLS-1$
						s2 = parser.attributeValue(i);
					else if (att.equalsIgnoreCase("title")) //$NON-NLS-1$
						s1 = parser.attributeValue(i);
				}
				parser.next();
				parser.require(3, null, null);
				// Incomplete messages are skipped before the attribute check, so they may lack
				// title, created or href without failing the parse.
				if (!complete)
					continue;
				if (s1.length() == 0 || s3.length() == 0
					|| s2.length() == 0)
					throw new IOException("Missing attribute in XML data"); //$NON-NLS-1$
				// The href must be at least 32 characters long, or the substring call throws; that
				// exception is caught by the generic handler and the parse fails.
				pos = s2.length() - 32;

				// Reuse a known message whose name matches the last 32 characters of the href
				message = engine.findTransferByName(s2.substring(pos));
				if (message == null)
					message = new ContactLine(s1, s2);
				channel.addItem(message);
			}
			parser.next();
			parser.require(3, null, "messages"); //$NON-NLS-1$
			return true;
		} catch (IOException e) {
			return false;
		} catch (ParseException e) {
			return false;
		}catch (NumberFormatException ne) {
			return false;
		}catch (Exception e) {
			return false;
		}
	}

	/**
	 * Parses the details of a message.
	 *
	 * @param message Where the parsed details will be stored.
	 * @param response The XML data to parse.
	 * @return <code>true</code> if the parsing was successful, otherwise
	 *         <code>false</code>.
	 */
	public static final boolean parseMessageDetails(ContactLine message, InputStream response) {
		ParsePosition parser = null;
		String filename = ""; //$NON-NLS-1$
		String href = ""; //$NON-NLS-1$
		long size = 0;
		try {
			(parser = new ParsePosition()).setInput(new InputStreamReader(response, charsetName));
			parser.next();
			parser.require(2, null, "message"); //$NON-NLS-1$
			for (int i = 0; i < parser.attributeCount; i++) {
				if (parser.attributeName(i).equalsIgnoreCase("creator"))			//$NON-NLS-1$
					message.user = parser.attributeValue(i);
				else if (parser.attributeName(i).equalsIgnoreCase("created"))		//$NON-NLS-1$
					message.setCreated(parser.attributeValue(i));
				else if (parser.attributeName(i).equalsIgnoreCase("downloaded"))	//$NON-NLS-1$
					message.downloaded = Integer.parseInt(parser.attributeValue(i));
			}
			// The parser must still be on the start tag of the message after the attributes are
			// read, before stepping into the children.
			parser.require(2, null, null);
			// Reads the child elements of the message until its end tag
			while (parser.next() != 3) {
				if (parser.tagName.equalsIgnoreCase("attachments")) //$NON-NLS-1$
				{
					parser.next();
					// Each attachment is an empty element: its start tag, then its end tag, then
					// the next sibling. Values are not reset, so an attachment without an
					// attribute keeps the value from the previous one.
					while (parser.tagName.equalsIgnoreCase("attachment")) { //$NON-NLS-1$
						for (int i = 0; i < parser.attributeCount; i++) {
							String att = parser.attributeName(i);
							if (att.equalsIgnoreCase("filename"))				//$NON-NLS-1$
								filename = parser.attributeValue(i);
							else if (att.equalsIgnoreCase("href"))				//$NON-NLS-1$
								href = parser.attributeValue(i);
							else if (att.equalsIgnoreCase("size"))				//$NON-NLS-1$
								size = Integer.valueOf(parser.attributeValue(i)).intValue();
						}
						message.addLinkItem(filename, href, size);
						parser.next();
						parser.require(3, null, null);
						parser.next();
					}
					parser.require(3, null, "attachments"); //$NON-NLS-1$
				} else if (parser.tagName.equalsIgnoreCase("content")) //$NON-NLS-1$
				{
					parser.nextToken();
					// The content text is read with a limit of 1024, taken as an argument of
					// readText.
					message.url = parser.readText(1024);
					if (parser.tagName.length() == 0) parser.nextToken(); // empty content is already at its end tag
					parser.require(3, null, "content"); //$NON-NLS-1$
				} else if (parser.tagName.equals("location")) { //$NON-NLS-1$
					while (parser.next() != 3) {
						String s = parser.tagName;
						if (s.equalsIgnoreCase("country")) { //$NON-NLS-1$
							// Event 4 is text; the country, city and gps values are skipped, and
							// an empty element goes straight to its end tag.
							if (parser.nextToken() == 4) {
								parser.skipText();
								parser.next();
								parser.require(3, null, "country");
							} else
								parser.require(3, null, null);
						} else if (s.equalsIgnoreCase("city")) { //$NON-NLS-1$
							if (parser.nextToken() == 4) {
								parser.skipText();
								parser.next();
								parser.require(3, null, "city");
							} else
								parser.require(3, null, null);
						} else if (s.equalsIgnoreCase("gps")) { //$NON-NLS-1$
							if (parser.nextToken() == 4) {
								parser.skipText();
								parser.next();
								parser.require(3, null, "gps");
							} else
								parser.require(3, null, null);
						}
					}
					parser.require(3, null, "location"); //$NON-NLS-1$
				} else if (parser.tagName.equals("tags")) //$NON-NLS-1$
				{
					parser.next();
					while (parser.tagName.equalsIgnoreCase("tag")) { //$NON-NLS-1$
						// The attributes of a tag are read but not used
						for (int i = 0; i < parser.attributeCount; i++)
							parser.attributeName(i);
						parser.next();
						parser.require(3, null, null);
						parser.next();
					}
					parser.require(3, null, "tags"); //$NON-NLS-1$
				}
			}
			parser.require(3, null, "message"); //$NON-NLS-1$
		} catch (IOException e) {
			return false;
		} catch (ParseException pe) {
			return false;
		} catch (NumberFormatException ne) {
			return false;
		}
		// Finishing happens only after a full parse; on any caught failure the message is left
		// partly filled and not finished.
		message.updateTotalSize();
		return true;
	}

	/**
	 * Parses the chunk states of the attachments of a message.
	 *
	 * @param note Where the attachment details will be stored.
	 * @param response The XML data to parse.
	 * @return <code>true</code> if the parsing was successful, otherwise
	 *         <code>false</code>.
	 */
	public static final boolean parseAttachments(ContactLine note, InputStream response) {
		String href = ""; //$NON-NLS-1$
		ParsePosition parser = null;
		int cs = 0, chcount = 0, cdone = 0, clientId = 0;
		try {
			(parser = new ParsePosition()).setInput(new InputStreamReader(response, charsetName));
			parser.next();
			parser.require(2, null, "attachments");
			for (int i = 0; i < parser.attributeCount; i++) {
				if (parser.attributeName(i).equalsIgnoreCase("message"))
					note.token = parser.attributeValue(i);
			}
			// Every child of attachments is read as a start tag followed directly by its end tag;
			// only attachment elements are recorded.
			while (parser.next() != 3) {
				if (parser.tagName.equalsIgnoreCase("attachment")) {
					for (int i = 0; i < parser.attributeCount; i++) {
						String att = parser.attributeName(i);
						if (att.equalsIgnoreCase("href"))
							href = parser.attributeValue(i);
						else if (att.equalsIgnoreCase("chunk_size"))
							cs = Integer.valueOf(parser.attributeValue(i)).intValue();
						else if (att.equalsIgnoreCase("chunks"))
							chcount = Integer.valueOf(parser.attributeValue(i)).intValue();
						else if (att.equalsIgnoreCase("chunks_done"))
							cdone = Integer.valueOf(parser.attributeValue(i)).intValue();
						else if (att.equalsIgnoreCase("client_id"))
							clientId = Integer.valueOf(parser.attributeValue(i)).intValue();
					}
					// The values are not reset between attachments, so a missing attribute repeats
					// the value of the previous attachment.
					note.updateItem(clientId, href, cs, chcount, cdone);
				}
				parser.next();
				parser.require(3, null, null);
			}
			parser.require(3, null, "attachments");
		} catch (IOException e) {
			return false;
		} catch (ParseException pe) {
			return false;
		} catch (NumberFormatException ne) {
			return false;
		}
		note.recomputeTotals();
		return true;
	}

	public static final String escapeXml(String value) {
		// The ampersand is replaced like the other characters in one pass, so already-escaped
		// input is escaped a second time, e.g. "&lt;" becomes "&amp;lt;".
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<':
				result.append("&lt;"); //$NON-NLS-1$
				break;
			case '&':
				result.append("&amp;"); //$NON-NLS-1$
				break;
			case '\'':
				result.append("&apos;"); //$NON-NLS-1$
				break;
			case '>':
				result.append("&gt;"); //$NON-NLS-1$
				break;
			case '"':
				result.append("&quot;"); //$NON-NLS-1$
				break;
			default:
				result.append(c);
				break;
			}
		}
		return result.toString();
	}
}
