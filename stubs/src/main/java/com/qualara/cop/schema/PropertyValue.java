/*
 * Stand-in for the routing service's property filter (the code passes none).
 */
package com.qualara.cop.schema;

public class PropertyValue {
}
