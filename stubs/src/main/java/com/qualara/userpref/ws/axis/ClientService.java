/*
 * Stand-in for the user-preference service's port type.
 */
package com.qualara.userpref.ws.axis;

import java.rmi.RemoteException;

import com.qualara.userpref.schema.SetValue;
import com.qualara.userpref.schema.ValueRequest;
import com.qualara.userpref.schema.ValuesResponse;

public interface ClientService extends java.rmi.Remote {

	ValuesResponse getValues(ValueRequest request) throws RemoteException;

	void setValue(SetValue value) throws RemoteException;
}
