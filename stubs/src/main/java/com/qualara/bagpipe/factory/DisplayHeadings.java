/*
 * Stand-in for the pivot table engine's layer headings: a heading walks the layers of a table one
 * by one; the titles of a layer are, for each layer dimension (outermost first), the dimension's
 * label and the layer's category, with the roles 2 (label) and 3 (category, closing the dimension).
 */
package com.qualara.bagpipe.factory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DisplayHeadings {

	private static final Map<Long, long[]> c_headings = new ConcurrentHashMap<Long, long[]>();

	/** A heading before the first layer of the table, or 0 when the table is unknown. */
	public static long LayerHeadingConstruct(long tableHandle, boolean flag) {
		if (PivotTable.table(tableHandle) == null) {
			return 0;
		}
		long handle = PivotTable.c_handles.getAndIncrement();
		c_headings.put(handle, new long[] { tableHandle, -1 });
		return handle;
	}

	public static void LayerHeadingDestroy(long headingHandle) {
		c_headings.remove(headingHandle);
	}

	/** Moves to the next layer; false after the last one (and for a table without layers). */
	public static boolean LayerHeadingNextLayer(long headingHandle) {
		long[] heading = c_headings.get(headingHandle);
		if (heading == null) {
			return false;
		}
		List<PivotTable.Item> dimensions = PivotTable.table(heading[0]).layerDimensions();
		long count = dimensions.isEmpty() ? 0 : 1;
		for (PivotTable.Item dimension : dimensions) {
			count *= dimension.i_children.size();
		}
		heading[1]++;
		return heading[1] < count;
	}

	/** Label and category handles of the heading's layer, the outermost layer dimension first. */
	public static long[] LayerHeadingGetLayerTitles(long headingHandle) {
		long[] heading = c_headings.get(headingHandle);
		List<PivotTable.Item> dimensions = PivotTable.table(heading[0]).layerDimensions();
		long[] titles = new long[dimensions.size() * 2];
		long rest = heading[1];
		// the innermost dimension varies fastest
		for (int i = dimensions.size() - 1; i >= 0; i--) {
			List<PivotTable.Item> categories = dimensions.get(i).i_children;
			titles[2 * i] = dimensions.get(i).i_handle;
			titles[2 * i + 1] = categories.get((int) (rest % categories.size())).i_handle;
			rest /= categories.size();
		}
		return titles;
	}

	/** The roles of one layer dimension's titles: 2 for its label, 3 for its category. */
	public static int[] LayerHeadingGetRoles(int dimension, long layerHandle, boolean flag) {
		PivotTable table = PivotTable.table(layerHandle);
		if (table == null || dimension < 0 || dimension >= table.layerDimensions().size()) {
			return new int[0];
		}
		return new int[] { 2, 3 };
	}
}
