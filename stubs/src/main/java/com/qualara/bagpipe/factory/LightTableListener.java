/*
 * Stand-in for the pivot table engine's table listener: told when a table with a table id is
 * complete.
 */
package com.qualara.bagpipe.factory;

public interface LightTableListener {

	void tableComplete(long tableId, long tableHandle, boolean needRefresh);
}
