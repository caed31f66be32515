/*
 * Stand-in for the dialog library's definition model: the list of the dataset's variables
 * (<sourcelist transfer="move|copy">, default move: a variable placed in a target list leaves it).
 */
package com.qualara.uitools.ui_builder.definition;

import org.w3c.dom.Element;

public class SrcListDefinition extends VarListDefinition {

	public static enum TransferOp {move, copy}

	private final TransferOp i_transferOp;

	SrcListDefinition(Element element) {
		super(element);
		i_transferOp = TransferOp.valueOf(attr(element, "transfer", "move"));
	}

	public TransferOp getTransferOp() {
		return i_transferOp;
	}
}
