/*
 * Stand-in for the process-management service's port type.
 */
package com.qualara.process.scheduling;

import java.rmi.Remote;
import java.rmi.RemoteException;

import com.qualara.process.scheduling.types.DeliveryType;

public interface ProcessManagement extends Remote {

	/** Submits the work; answers its execution id. */
	String submitWork(WorkSpec workSpec) throws RemoteException;

	ExecutionDetails getExecutionDetails(String eventId, DeliveryType deliveryType) throws RemoteException;
}
