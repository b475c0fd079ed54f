// Stand-in for the message broker's plug-in API, written for this project so it builds
// and runs without the broker: a plain in-memory message tree node.
package com.ibm.broker.plugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MbElement {

	public static final int TYPE_NAME = 0x01000000;
	public static final int TYPE_VALUE = 0x02000000;
	public static final int TYPE_NAME_VALUE = 0x03000000;

	private final int type;
	private final String name;
	private String namespace = "";
	private Object value;
	private MbElement parent, firstChild, lastChild, next;

	MbElement(int type, String name, Object value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public String getName() throws MbException {
		return name;
	}

	public String getNamespace() throws MbException {
		return namespace;
	}

	public void setNamespace(String namespace) throws MbException {
		this.namespace = namespace == null ? "" : namespace;
	}

	public Object getValue() throws MbException {
		return value;
	}

	public String getValueAsString() throws MbException {
		return asString(value);
	}

	static String asString(Object v) {
		if (v == null)
			return null;
		// ISO-8859-1 maps each byte to one char, so binary fields such as CorrelId survive
		return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.ISO_8859_1) : v.toString();
	}

	public void setValue(Object value) throws MbException {
		this.value = value;
	}

	// The top byte is the generic kind; the lower bytes only refine it (e.g. 0x03000100).
	public int getType() throws MbException {
		return type & 0xFF000000;
	}

	public int getSpecificType() throws MbException {
		return type;
	}

	public MbElement getParent() throws MbException {
		return parent;
	}

	public MbElement getFirstChild() throws MbException {
		return firstChild;
	}

	public MbElement getLastChild() throws MbException {
		return lastChild;
	}

	public MbElement getNextSibling() throws MbException {
		return next;
	}

	public MbElement createElementAsFirstChild(int type, String name, Object value) throws MbException {
		return link(new MbElement(type, name, value), this, null, firstChild);
	}

	public MbElement createElementAsLastChild(int type, String name, Object value) throws MbException {
		return link(new MbElement(type, name, value), this, lastChild, null);
	}

	public MbElement createElementAfter(int type, String name, Object value) throws MbException {
		if (parent == null)
			throw new MbException("The root element '" + name + "' cannot have siblings");
		return link(new MbElement(type, name, value), parent, this, next);
	}

	private static MbElement link(MbElement e, MbElement parent, MbElement before, MbElement after) {
		e.parent = parent;
		e.next = after;
		if (before == null)
			parent.firstChild = e;
		else
			before.next = e;
		if (after == null)
			parent.lastChild = e;
		return e;
	}

	public void copyElementTree(MbElement src) throws MbException {
		// Copies are made before the old children go, so src may be this element or an ancestor.
		List<MbElement> copies = new ArrayList<>();
		for (MbElement c = src.firstChild; c != null; c = c.next)
			copies.add(c.deepCopy());
		removeChildren();
		for (MbElement c : copies)
			link(c, this, lastChild, null);
	}

	MbElement deepCopy() {
		MbElement copy = new MbElement(type, name, value);
		copy.namespace = namespace;
		for (MbElement c = firstChild; c != null; c = c.next)
			link(c.deepCopy(), copy, copy.lastChild, null);
		return copy;
	}

	void removeChildren() {
		firstChild = lastChild = null;
	}

	public MbElement getFirstElementByPath(String path) throws MbException {
		List<MbElement> found = find(path);
		return found.isEmpty() ? null : found.get(0);
	}

	public List<MbElement> getAllElementsByPath(String path) throws MbException {
		return find(path);
	}

	// Only the "/"-separated name steps (and "*") that this project uses, not full XPath.
	public Object evaluateXPath(String path) throws MbException {
		return find(path);
	}

	/**
	 * Empty steps are skipped, so a path starting with "/" is searched from this element, whereas
	 * the broker's own path methods start such a path at the message root.
	 */
	private List<MbElement> find(String path) {
		List<MbElement> level = new ArrayList<>(List.of(this));
		for (String step : path.split("/")) {
			if (step.isEmpty())
				continue;
			List<MbElement> found = new ArrayList<>();
			for (MbElement e : level)
				for (MbElement c = e.firstChild; c != null; c = c.next)
					if (step.equals("*") || step.equals(c.name))
						found.add(c);
			level = found;
		}
		return level;
	}

	void render(StringBuilder sb, String indent) {
		sb.append(indent).append(name);
		if (value != null)
			sb.append('=').append(asString(value));
		sb.append('\n');
		for (MbElement c = firstChild; c != null; c = c.next)
			c.render(sb, indent + "  ");
	}
}
