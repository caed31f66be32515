package com.qualara.peb.svws.beans;

import com.qualara.peb.svws.util.PagedIOStream;

/**
 * A saved view of a pivot table: its name, description, the part it belongs to and the
 * compressed table data. Views are stored as repository metadata of the output document.
 */
public class View {

	private String i_name;
	private String i_description;
	private String i_partID;
	private PagedIOStream i_vizmlCompressed;

	public String getName() { return i_name; }

	public void setName(String name) { i_name = name; }

	public String getDescription() { return i_description; }

	public void setDescription(String description) { i_description = description; }

	public String getPartID() { return i_partID; }

	public void setPartID(String partID) { i_partID = partID; }

	public PagedIOStream getVizmlCompressed() { return i_vizmlCompressed; }

	public void setVizmlCompressed(PagedIOStream vizmlCompressed) { i_vizmlCompressed = vizmlCompressed; }
}
