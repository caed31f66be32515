/*
 * Stand-in for the content repository's schema type CreationDate: a resource's creation date.
 */
package com.qualara.repository.schema;

import java.util.Date;

public class CreationDate {

	private Date i_value;

	public Date getValue() {
		return i_value;
	}

	public void setValue(Date value) {
		i_value = value;
	}
}
