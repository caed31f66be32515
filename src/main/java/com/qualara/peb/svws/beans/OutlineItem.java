package com.qualara.peb.svws.beans;

import java.util.Vector;

/**
 * One entry of the document outline on Main.jsp: its level, label, the ids of its link, check box
 * and target, its inline markup and the part's saved views.
 */
public class OutlineItem {

	private String i_id;
	private String i_level;
	private String i_label;
	private String i_linkName;
	private String i_checkBoxId;
	private String i_targetId;
	private boolean i_hasMarkup;
	private String i_markup;
	private Vector<View> i_views;

	public String getId() { return i_id; }

	public void setId(String id) { i_id = id; }

	public String getLevel() { return i_level; }

	public void setLevel(String level) { i_level = level; }

	public String getLabel() { return i_label; }

	public void setLabel(String label) { i_label = label; }

	public String getLinkName() { return i_linkName; }

	public void setLinkName(String linkName) { i_linkName = linkName; }

	public String getCheckBoxId() { return i_checkBoxId; }

	public void setCheckBoxId(String checkBoxId) { i_checkBoxId = checkBoxId; }

	public String getTargetId() { return i_targetId; }

	public void setTargetId(String targetId) { i_targetId = targetId; }

	public void setHasMarkup(boolean hasMarkup) { i_hasMarkup = hasMarkup; }

	public String getMarkup() { return i_markup; }

	public void setMarkup(String markup) { i_markup = markup; }

	public Vector<View> getViews() { return i_views; }

	public void setViews(Vector<View> views) { i_views = views; }
}
