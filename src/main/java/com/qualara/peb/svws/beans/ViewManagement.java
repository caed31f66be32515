package com.qualara.peb.svws.beans;

import java.util.Vector;

/**
 * The result of a view management request (request attribute "viewmgmt" for ViewManagement.jsp):
 * the request type, "success" or "failed", and the views or the view it returns.
 */
public class ViewManagement {

	private String i_resultType;
	private String i_result;
	private View i_view;
	private Vector<View> i_views;

	public String getResultType() { return i_resultType; }

	public void setResultType(String resultType) { i_resultType = resultType; }

	public String getResult() { return i_result; }

	public void setResult(String result) { i_result = result; }

	public View getView() { return i_view; }

	public void setView(View view) { i_view = view; }

	public Vector<View> getViews() { return i_views; }

	public void setViews(Vector<View> views) { i_views = views; }
}
