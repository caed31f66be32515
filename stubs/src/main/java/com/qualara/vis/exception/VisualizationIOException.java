/*
 * Stand-in for the visualization engine's output failure.
 */
package com.qualara.vis.exception;

public class VisualizationIOException extends VisualizationException {

	public VisualizationIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
