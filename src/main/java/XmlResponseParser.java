import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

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
	 * Returns the text of the current event cut to at most <code>limit</code> characters, or an
	 * empty string when the current event is not text.
	 */
	private static String readText(KXmlParser parser, int limit) throws XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.TEXT)
			return "";
		String text = parser.getText();
		return (text.length() > limit) ? text.substring(0, limit) : text;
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
		KXmlParser parser = null;
		String title;
		String href;
		String created;
		int count = 0;
		try {
			(parser = new KXmlParser()).setInput(new InputStreamReader(response, charsetName));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "channels");	//$NON-NLS-1$
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equalsIgnoreCase("count"))	//$NON-NLS-1$
					count = Integer.valueOf(parser.getAttributeValue(i)).intValue();
			}
			// The element count comes only from the "count" attribute; if it is absent or zero, no
			// children are read and the closing tag must follow at once.
			for (int j = 0; j < count; j++) {
				title = ""; //$NON-NLS-1$
				href = ""; //$NON-NLS-1$
				created = ""; //$NON-NLS-1$
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "channel"); //$NON-NLS-1$
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String att = parser.getAttributeName(i);
					if (att.equalsIgnoreCase("created"))					//$NON-NLS-1$
						created = parser.getAttributeValue(i);
					else if (att.equalsIgnoreCase("href"))					//$NON-NLS-1$
						href = parser.getAttributeValue(i);
					else if (att.equalsIgnoreCase("title"))					//$NON-NLS-1$
						title = parser.getAttributeValue(i);
				}
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, null);
				// The empty-string defaults let this check catch any attribute that is absent from
				// the channel element.
				if (title.length() == 0 || created.length() == 0 || href.length() == 0)
					throw new IOException("Missing attribute in XML data"); //$NON-NLS-1$
				channels.add(new ContactGroup(title, created, href));
			}
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "channels"); //$NON-NLS-1$
			return true;
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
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
		KXmlParser parser = null;
		int count = 0, pos = 0;
		String title;
		String href;
		String created;
		ContactLine message;
		try {
			(parser = new KXmlParser()).setInput(new InputStreamReader(response, charsetName));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "messages"); //$NON-NLS-1$
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equalsIgnoreCase("count")) //$NON-NLS-1$
					count = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				else if (parser.getAttributeName(i).equalsIgnoreCase("start")) //$NON-NLS-1$
					channel.start = Integer.valueOf(parser.getAttributeValue(i)).intValue();
				else if (parser.getAttributeName(i).equalsIgnoreCase("more")) //$NON-NLS-1$
					channel.more = parseBool(parser.getAttributeValue(i));
			}
			for (int j = 0; j < count; j++) {
				title = ""; //$NON-NLS-1$
				href = ""; //$NON-NLS-1$
				created = ""; //$NON-NLS-1$
				boolean complete = true;
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "message"); //$NON-NLS-1$
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String att = parser.getAttributeName(i);
					if (att.equalsIgnoreCase("complete")) { //$NON-NLS-1$
						if (!parseBool(parser.getAttributeValue(i)))
							complete = false;
					} else if (att.equalsIgnoreCase("created")) //$NON-NLS-1$
						created = parser.getAttributeValue(i);
					else if (att.equalsIgnoreCase("href")) //$NON-NLS-1$
						href = parser.getAttributeValue(i);
					else if (att.equalsIgnoreCase("title")) //$NON-NLS-1$
						title = parser.getAttributeValue(i);
				}
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, null);
				// Incomplete messages are skipped before the attribute check, so they may lack
				// title, created or href without failing the parse.
				if (!complete)
					continue;
				if (title.length() == 0 || created.length() == 0
					|| href.length() == 0)
					throw new IOException("Missing attribute in XML data"); //$NON-NLS-1$
				// The href must be at least 32 characters long, or the substring call throws; that
				// exception is caught by the generic handler and the parse fails.
				pos = href.length() - 32;

				// Reuse a known message whose name matches the last 32 characters of the href
				message = engine.findTransferByName(href.substring(pos));
				if (message == null)
					message = new ContactLine(title, href);
				channel.addMessage(message);
			}
			parser.nextTag();
			parser.require(XmlPullParser.END_TAG, null, "messages"); //$NON-NLS-1$
			return true;
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException e) {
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
		KXmlParser parser = null;
		String filename = ""; //$NON-NLS-1$
		String href = ""; //$NON-NLS-1$
		long size = 0;
		try {
			(parser = new KXmlParser()).setInput(new InputStreamReader(response, charsetName));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "message"); //$NON-NLS-1$
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equalsIgnoreCase("creator"))			//$NON-NLS-1$
					message.creator = parser.getAttributeValue(i);
				else if (parser.getAttributeName(i).equalsIgnoreCase("created"))		//$NON-NLS-1$
					message.setCreated(parser.getAttributeValue(i));
				else if (parser.getAttributeName(i).equalsIgnoreCase("downloaded"))	//$NON-NLS-1$
					message.downloaded = Integer.parseInt(parser.getAttributeValue(i));
			}
			// The parser must still be on the start tag of the message after the attributes are
			// read, before stepping into the children.
			parser.require(XmlPullParser.START_TAG, null, null);
			// Reads the child elements of the message until its end tag
			while (parser.nextTag() != XmlPullParser.END_TAG) {
				if (parser.getName().equalsIgnoreCase("attachments")) //$NON-NLS-1$
				{
					parser.nextTag();
					// Each attachment is an empty element: its start tag, then its end tag, then
					// the next sibling. Values are not reset, so an attachment without an
					// attribute keeps the value from the previous one.
					while (parser.getName().equalsIgnoreCase("attachment")) { //$NON-NLS-1$
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String att = parser.getAttributeName(i);
							if (att.equalsIgnoreCase("filename"))				//$NON-NLS-1$
								filename = parser.getAttributeValue(i);
							else if (att.equalsIgnoreCase("href"))				//$NON-NLS-1$
								href = parser.getAttributeValue(i);
							else if (att.equalsIgnoreCase("size"))				//$NON-NLS-1$
								size = Integer.valueOf(parser.getAttributeValue(i)).intValue();
						}
						message.addLinkItem(filename, href, size);
						parser.nextTag();
						parser.require(XmlPullParser.END_TAG, null, null);
						parser.nextTag();
					}
					parser.require(XmlPullParser.END_TAG, null, "attachments"); //$NON-NLS-1$
				} else if (parser.getName().equalsIgnoreCase("content")) //$NON-NLS-1$
				{
					parser.next();
					// The content text is read with a limit of 1024, taken as an argument of
					// readText.
					message.content = readText(parser, 1024);
					if (parser.getEventType() == XmlPullParser.TEXT) parser.next(); // empty content is already at its end tag
					parser.require(XmlPullParser.END_TAG, null, "content"); //$NON-NLS-1$
				} else if (parser.getName().equals("location")) { //$NON-NLS-1$
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						String s = parser.getName();
						if (s.equalsIgnoreCase("country")) { //$NON-NLS-1$
							// The country, city and gps texts are skipped, and an empty element
							// goes straight to its end tag.
							if (parser.next() == XmlPullParser.TEXT) {
								parser.nextTag();
								parser.require(XmlPullParser.END_TAG, null, "country");
							} else
								parser.require(XmlPullParser.END_TAG, null, null);
						} else if (s.equalsIgnoreCase("city")) { //$NON-NLS-1$
							if (parser.next() == XmlPullParser.TEXT) {
								parser.nextTag();
								parser.require(XmlPullParser.END_TAG, null, "city");
							} else
								parser.require(XmlPullParser.END_TAG, null, null);
						} else if (s.equalsIgnoreCase("gps")) { //$NON-NLS-1$
							if (parser.next() == XmlPullParser.TEXT) {
								parser.nextTag();
								parser.require(XmlPullParser.END_TAG, null, "gps");
							} else
								parser.require(XmlPullParser.END_TAG, null, null);
						}
					}
					parser.require(XmlPullParser.END_TAG, null, "location"); //$NON-NLS-1$
				} else if (parser.getName().equals("tags")) //$NON-NLS-1$
				{
					parser.nextTag();
					while (parser.getName().equalsIgnoreCase("tag")) { //$NON-NLS-1$
						// The attributes of a tag are read but not used
						for (int i = 0; i < parser.getAttributeCount(); i++)
							parser.getAttributeName(i);
						parser.nextTag();
						parser.require(XmlPullParser.END_TAG, null, null);
						parser.nextTag();
					}
					parser.require(XmlPullParser.END_TAG, null, "tags"); //$NON-NLS-1$
				}
			}
			parser.require(XmlPullParser.END_TAG, null, "message"); //$NON-NLS-1$
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException pe) {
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
		KXmlParser parser = null;
		int cs = 0, chcount = 0, cdone = 0, clientId = 0;
		try {
			(parser = new KXmlParser()).setInput(new InputStreamReader(response, charsetName));
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "attachments");
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equalsIgnoreCase("message"))
					note.url = parser.getAttributeValue(i);
			}
			// Every child of attachments is read as a start tag followed directly by its end tag;
			// only attachment elements are recorded.
			while (parser.nextTag() != XmlPullParser.END_TAG) {
				if (parser.getName().equalsIgnoreCase("attachment")) {
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String att = parser.getAttributeName(i);
						if (att.equalsIgnoreCase("href"))
							href = parser.getAttributeValue(i);
						else if (att.equalsIgnoreCase("chunk_size"))
							cs = Integer.valueOf(parser.getAttributeValue(i)).intValue();
						else if (att.equalsIgnoreCase("chunks"))
							chcount = Integer.valueOf(parser.getAttributeValue(i)).intValue();
						else if (att.equalsIgnoreCase("chunks_done"))
							cdone = Integer.valueOf(parser.getAttributeValue(i)).intValue();
						else if (att.equalsIgnoreCase("client_id"))
							clientId = Integer.valueOf(parser.getAttributeValue(i)).intValue();
					}
					// The values are not reset between attachments, so a missing attribute repeats
					// the value of the previous attachment.
					note.updateItem(clientId, href, cs, chcount, cdone);
				}
				parser.nextTag();
				parser.require(XmlPullParser.END_TAG, null, null);
			}
			parser.require(XmlPullParser.END_TAG, null, "attachments");
		} catch (IOException e) {
			return false;
		} catch (XmlPullParserException pe) {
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
