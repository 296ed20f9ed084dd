/**
 * Holds a named group with its url, a growing list of ContactLine messages and a paging offset.
 * start marks the current position: getLimit(0) returns start minus SCFMidlet.getRange(), clamped
 * at 0, and any other page returns start plus that range, so with start 5 and range 10 the limits
 * are 0 and 15.
 */
public final class ContactGroup {

	public String name;
	public String url;
	private ObjectList messages = new ObjectList();
	public int start;
	public boolean more;

	public ContactGroup(final String name, final String created, final String url) {
		this.name = name;
		this.url = url;
		this.start = 0;
	}

	public final void clearMessages() {
		messages.clear();
	}

	public final boolean hasStart() {
		if (start != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final int getLimit(final int page) {
		if (page == 0) {
			return lowerLimit();
		} else {
			return upperLimit();
		}
	}

	private int lowerLimit() {
		if (start - SCFMidlet.getRange() <= 0) {
			return 0;
		} else {
			return start - SCFMidlet.getRange();
		}
	}

	private int upperLimit() {
		return start + SCFMidlet.getRange();
	}

	public final void addMessage(final ContactLine message) {
		messages.add(message);
	}

	public final ContactLine getMessage(final int index) {
		return (ContactLine) messages.get(index);
	}

	public final int messageCount() {
		return messages.size;
	}
}
