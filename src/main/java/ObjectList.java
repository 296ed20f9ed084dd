/**
 * ObjectList is a simple object array list. Whenever something is added to the list and its boundaries are exceeded,
 * an array of twice the size is created and the old elements are copied to the new array.
 */
public final class ObjectList {
	public int size=0;
	private Object[] elements;
	private int capacity;

	public ObjectList() {
		elements=new Object[5];
		capacity=5;
	}
	/**
	 * Grows by doubling when full, e.g. 5, 10, 20 slots; add itself accepts null.
	 */
	public final void add(Object obj) {
		if(size==elements.length) {
			Object[] list2=new Object[elements.length*2];
			System.arraycopy(elements,0,list2,0,elements.length);
			elements=list2;
		}
		elements[size]=obj;
		size++;
	}
	public final Object removeAt(int index) throws ArrayIndexOutOfBoundsException {
		if(index<0 || index>=size) throw new ArrayIndexOutOfBoundsException("array["+index+"] is out of bounds (max "+size+")");
		Object o=elements[index];
		// Shifts later elements down by one and nulls the vacated slot so the array does not keep
		// a reference to it.
		for(int i=index+1;i<size;i++) { elements[i-1]=elements[i]; elements[i]=null; }
		elements[size-1]=null;
		size--;
		return o;
	}
	public final Object remove(Object obj) {
		if(obj==null) throw new IllegalArgumentException("ArrayList cannot contain a null element.");
		Object curObj=null;
		for(int i=0;i<size;i++) {
			// obj is not null, so a null element stored through add is skipped.
			if(obj.equals(curObj=elements[i])) {
				removeAt(i);
				return curObj;
			}
		}
		return null;
	}
	public final Object get(int index) throws ArrayIndexOutOfBoundsException,NullPointerException {
		if(index<0 || index>=size) throw new ArrayIndexOutOfBoundsException("array["+index+"] is out of bounds (max "+size+")");
		// A stored null is reported as an error instead of being returned.
		if(elements[index]==null) throw new NullPointerException("list["+index+"] is null");
		return elements[index];
	}
	public final void clear() {
		for(int i=0;i<elements.length;i++) elements[i]=null;
		elements=null;
		// Goes back to the starting capacity of 5, dropping any growth.
		elements=new Object[capacity];
		size=0;
		System.gc();
	}
	public final boolean isEmpty() {
	    if(size==0) return true;
	    return false;
	}
	/**
	 * Only array bounds are checked, not size, so indices past size still succeed and move
	 * elements outside the list.
	 */
	public final void swap(int i,int j) throws ArrayIndexOutOfBoundsException {
		Object tmp=elements[i];
		elements[i]=elements[j];
		elements[j]=tmp;
	}
	public final boolean contains(Object obj) {
		// obj may be null, and then matches a null element.
		for(int i=0;i<size;i++) if(obj==null ? elements[i]==null : obj.equals(elements[i])) return true;
		return false;
	}
}
