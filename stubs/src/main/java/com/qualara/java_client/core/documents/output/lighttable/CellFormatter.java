/*
 * Stand-in for the light table's cell formatter: writes numbers with a fixed count of decimals.
 */
package com.qualara.java_client.core.documents.output.lighttable;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CellFormatter {

	public String format(double value, int decimals) {
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
	}
}
