/*
 * Stand-in for the export library's chart export options (callers always pass null).
 */
package com.qualara.shared.export;

public class GraphExportOptions {
}
