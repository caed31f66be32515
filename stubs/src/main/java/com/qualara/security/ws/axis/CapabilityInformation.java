/*
 * Stand-in for the capability service's port type.
 */
package com.qualara.security.ws.axis;

import java.rmi.RemoteException;

import com.qualara.security.schema.Capabilities;

public interface CapabilityInformation extends java.rmi.Remote {

	Capabilities getCapabilities() throws RemoteException;
}
