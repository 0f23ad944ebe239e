package com.synenex.easyfit.lib.calibration;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Nodes compare by name only, so a children set holds at most one node per name.
 */
public final class CalibrationNode implements Comparable {

	/* Static members */
	
	// name of the "default" option
	public static String rootName;
	
	// default limits in normal form
	public static String defaultLimits;
	
	/* Normal members */
	
	public String name;
	public String value;
	public SortedSet children;
	
	/* Public methods */
	
	// for SortedSet to sort its children
	@Override
	public final int compareTo(Object another) {
		return name.compareTo(((CalibrationNode) another).name);
	}
	
	/* Public methods */
	
	public CalibrationNode() {
		children = null;
	}
	
	public CalibrationNode(final String name, final String value) {
		this.name = name;
		this.value = value;
		children = null;
	}
	
	public final void addChild(final CalibrationNode node) {
		if (children == null) {
			children = new TreeSet();
		}
		
		// replace a child with the same name
		boolean added = children.add(node);
		// A same-named child is replaced by the new node, and the old node's own children are
		// dropped with it.
		if (!added) {
			children.remove(node);
			children.add(node);
		}
	}
	
	public final String[] getChildNames() {
		if (children != null) {
			// Index 0 is always rootName, followed by child names in sorted order. Callers read
			// index 0 as no specific choice.
			String[] names = new String[children.size() + 1];
			names[0] = rootName;
			
			// fill output list
			int i = 1;
			CalibrationNode node;
			for (Iterator j = children.iterator(); j.hasNext(); ++i) {
				node = (CalibrationNode) j.next();
				names[i] = node.name;
			}
			return names;
		}
		
		return new String[]{rootName};
	}
	
	public final CalibrationNode findChild(final String name) {
		if (children != null) {
			for (Iterator i = children.iterator(); i.hasNext();) {
				CalibrationNode node = (CalibrationNode) i.next();
				// Exact, case-sensitive match; null when there are no children or no match.
				if (node.name.compareTo(name) == 0) {
					return node;
				}
			}
		}
		
		return null;
	}
	
}
