import java.util.Vector;

/** A growable list; CLDC's Vector has no add, get or clear. */
public class ObjectList {
	protected Vector items = new Vector();

	public void add(Object o) { items.addElement(o); }
	public Object get(int i) { return items.elementAt(i); }
	public int size() { return items.size(); }
	public void clear() { items.removeAllElements(); }
}
