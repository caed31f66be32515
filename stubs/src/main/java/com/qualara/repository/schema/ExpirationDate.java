/*
 * Stand-in for the content repository's schema type ExpirationDate: a file's expiration date.
 */
package com.qualara.repository.schema;

import java.util.Date;

public class ExpirationDate {

	private Date i_value;

	public Date getValue() {
		return i_value;
	}

	public void setValue(Date value) {
		i_value = value;
	}
}
