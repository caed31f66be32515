/*
 * Stand-in for the visualization engine's action that removes one node of a specification.
 */
package com.qualara.vis.action.general;

import com.qualara.vis.action.SpecificationAction;
import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.VisualizationSpecification;

import org.w3c.dom.Node;

public class RemoveTargetAction extends SpecificationAction {

	private final Specification i_target;

	public RemoveTargetAction(Specification target) {
		i_target = target;
	}

	/** Removes the target's element when it belongs to spec. */
	@Override
	public void modify(VisualizationSpecification spec) {
		Node parent = i_target.getElement().getParentNode();
		if (parent != null && i_target.getElement().getOwnerDocument() == spec.getElement().getOwnerDocument()) {
			parent.removeChild(i_target.getElement());
		}
	}
}
