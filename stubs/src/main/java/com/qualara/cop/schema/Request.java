/*
 * Stand-in for the routing service's empty request.
 */
package com.qualara.cop.schema;

public class Request {
}
