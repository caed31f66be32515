/*
 * Empty public class; it declares no fields, constructors or methods.
 */
package com.qualara.peb.svws.util.html;

public class HTMLTableItem {
}
