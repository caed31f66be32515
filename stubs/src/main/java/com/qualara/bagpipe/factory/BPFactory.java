/*
 * Stand-in for the pivot table engine's factory. Listeners register for a table id; this engine
 * builds every table synchronously when its bytes are deserialized, so no table completes later
 * and no listener is called. Listeners are held weakly so a registered item can still be collected.
 */
package com.qualara.bagpipe.factory;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class BPFactory {

	private static final BPFactory c_instance = new BPFactory();

	private final Map<LightTableListener, Long> i_listeners = Collections.synchronizedMap(new WeakHashMap<LightTableListener, Long>());

	public static BPFactory get() {
		return c_instance;
	}

	public void addTableListener(long tableId, LightTableListener listener) {
		i_listeners.put(listener, tableId);
	}
}
