/*
 * Stand-in for the process platform's schedule-parameters node: a list of items.
 */
package com.qualara.execution.xml;

public class Node {

	private NodeItem[] i_items;

	Node(NodeItem[] items) {
		i_items = items;
	}

	public NodeItem[] getNodeItem() {
		return i_items;
	}
}
