public final class ContactGroup {

	public String name;
	public String detail;
	private ObjectList items = new ObjectList();
	public int count;
	public boolean selected;

	public ContactGroup(final String name, final String id, final String count) {
		this.name = name;
		detail = count;
		this.count = 0;
	}

	public final void clearItems() {
		items.clear();
	}

	public final boolean hasCount() {
		if (count != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final int getLimit(final int indexMode) {
		if (indexMode == 0) {
			return lowerLimit();
		} else {
			return upperLimit();
		}
	}

	private int lowerLimit() {
		if (count - SCFMidlet.getRange() <= 0) {
			return 0;
		} else {
			return count - SCFMidlet.getRange();
		}
	}

	private int upperLimit() {
		return count + SCFMidlet.getRange();
	}

	public final void addItem(final ContactLine item) {
		items.add(item);
	}

	public final ContactLine getItem(final int index) {
		return (ContactLine) items.get(index);
	}

	public final int itemCount() {
		return items.size;
	}
}
