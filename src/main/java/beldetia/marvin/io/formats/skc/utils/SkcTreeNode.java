package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.skcimport.Constants;
import beldetia.marvin.io.formats.skc.skcimport.SkcParserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a Skc tree format tree node object.
 * <br>Each tree node has a type, a map of byte array properties keyed by integers,
 * a map of CXN properties, a parent and a list of children.
 */
public class SkcTreeNode {

	/** the parent of the tree node, set when the node is added as a child */
	private transient SkcTreeNode parent = null;
	/** the internal representation of a child nodes*/
	private final transient List<SkcTreeNode> children = new ArrayList<SkcTreeNode>(1);
	/** the CXN properties of the tree node */
	private final transient Map<Object, Object> cxnProperties = new HashMap<Object, Object>();
	/** the internal representation of a property nodes*/
	private final transient Map<Integer, byte[]> propertyMap = new HashMap<Integer, byte[]>();
	/** Skc type of the tree node */
	private int type;

	/**
	 * Default constructor.
	 */
	public SkcTreeNode() {
	}

	/**
	 * The main constructor.
	 * @param type the type of the tree node
	 */
	public SkcTreeNode(final int type) {
		this.type = type;
	}

	/**
	 * Sets the type of the tree node
	 * @param type the type of the tree node
	 */
	public void setType(final int type) {
		this.type = type;
	}
	/**
	 * Returns the type of the tree node
	 * @return the type of the tree node
	 */
	public int getType() {
		return type;
	}

	/**
	 * Sets a property to the tree node.
	 * @param key the key of the property
	 * @param prop the property as a byte array
	 */
	public void addProperty(final int key, final byte[] prop) {
		// Replaces any earlier value under the same key. The array is stored as given, so later
		// changes to it show up here.
		propertyMap.put(key, prop);
	}
	/**
	 * Adds a child node to the tree node.
	 * @param child the node to add as a child of the current node
	 */
	public void addChild(final SkcTreeNode child) {
		children.add(child);

		// The parent link is overwritten, but the child is not removed from an earlier parent's
		// list. Adding the same child twice lists it twice.
		child.parent = this;
	}
	/**
	 * Returns the parent of the current node.
	 * The parent is set automatically when a child is set to the current node.
	 * @return the parent of the current node
	 */
	public SkcTreeNode getParent() {
		return parent;
	}

	/**
	 * Checks if the current node has any children.
	 * @return if the current node has any children
	 */
	public boolean hasChild() {
		return !children.isEmpty();
	}

	/**
	 * Returns the child count.
	 * @return the child count
	 */
	public int getChildCount() {
		return children.size();
	}

	/**
	 * Returns the <code>index</code>th child of the current node.
	 * @param index the child index.
	 * @return the required child
	 */
	public SkcTreeNode getChild(final int index) {
		return children.get(index);
	}

	/**
	 * Returns all children of the current node.
	 * @return all children
	 */
	public List<SkcTreeNode> getChildren() {
		// Returns the live list. Children added through it get no parent link.
		return children;
	}

	/**
	 * Returns a list of the current node children with a given type. 
	 * @param type the type of the children we need
	 * @return the required list 
	 */
	public List<SkcTreeNode> getChildrenWithType(final int type) {
		// Always returns a new list, empty when nothing matches, keeping the children's order.
		final List<SkcTreeNode> childrenWithType =
			new ArrayList<SkcTreeNode>(children.size());

		for (final SkcTreeNode child : children) {
			if (child.getType() == type) {
				childrenWithType.add(child);
			}
		}

		return childrenWithType;
	}
	/**
	 * Returns the number of properties of the current node.
	 * @return the number of properties
	 */
	public int getPropertyCount() {
		return propertyMap.size();
	}
	/**
	 * Returns the <code>key</code>th property of the current node as a byte array.
	 * @param key the key of the property we want
	 * @return the <code>key</code>th property
	 */
	public byte[] getProperty(final int key) {
		// Returns null both for a missing key and for a stored null; use hasProperty to tell them
		// apart.
		return propertyMap.get(key);
	}
	/**
	 * Returns the existence of the <code>key</code>th property.
	 * @param key the key of the property to query
	 * @return if the <code>key</code>th property exist
	 */
	public boolean hasProperty(final int key) {
		return propertyMap.containsKey(key);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Prints this node alone, without children, labelled with the index that getNodeIndex
		// reports.
		final int index = SkcParserUtil.getNodeIndex(this);
		return print(0, index, false);
	}

	/**
	 * Returns this tree node as a String. The string contains the tree node's children too.
	 * @return as a String
	 */
	public String print() {
		// The node this is called on is always labelled index 0, whatever its position under its
		// parent.
		return print(0, 0, true);
	}

	/**
	 * level sets the tab indentation (a level 2 node gets two tabs on its header line and three on
	 * each property line); index is only the label printed in the header. Properties appear in
	 * HashMap order, which is not insertion or key order.
	 */
	public String print(final int level, int index,
	                            final boolean printChildren) {
		final StringBuilder sb = new StringBuilder();
		
		for (int j = 0 ; j < level ; j++) {
			sb.append("\t");
		}

		sb.append("Object type: " + Constants.getTypeName(type) + " index: " +
		          index + "\n");
		final Set<Map.Entry<Integer, byte[]>> prop = propertyMap.entrySet();

		 for (final Map.Entry<Integer, byte[]> e : prop) {
			 for (int j = 0 ; j < level + 1 ; j++) {
				 sb.append("\t");
			 }

			sb.append(Constants.getConstantName(type, e.getKey()) +
			          " : " + Arrays.toString(e.getValue()) + "\n");
		}

		if (printChildren) {
			// Children are renumbered from 0 in list order, so the index passed in labels only
			// this node.
			index = 0;

			for (final SkcTreeNode child : getChildren()) {
				sb.append(child.print(level + 1, index, true));
				++index;
			}
		}

		return sb.toString();
	}

	/**
	 * Returns all properties as an iterator.
	 * @return the iterator
     */
	public Iterator<Map.Entry<Integer, byte[]>> getPropertyIterator() {
		// The iterator runs over the live entries, so its remove() deletes properties from this
		// node.
		return propertyMap.entrySet().iterator();
	}

	/**
	 * Removes a property from the tree node.
	 * @param key the key of the property to remove
	 */
	public void removeProperty(final int key) {
	  propertyMap.remove(key);
	}

	/**
	 * Keys are matched by equals and hashCode, so any object works as a key.
	 */
	public void setCXNPoperty(final Object key, final Object value) {
		cxnProperties.put(key, value);
	}

	public Object getCXNProperty(final Object key) {
		return cxnProperties.get(key);
	}
}
