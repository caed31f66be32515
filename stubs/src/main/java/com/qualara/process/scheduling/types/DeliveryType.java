/*
 * Stand-in for the process-management schema's delivery types of execution details.
 */
package com.qualara.process.scheduling.types;

public enum DeliveryType {
	STRING
}
