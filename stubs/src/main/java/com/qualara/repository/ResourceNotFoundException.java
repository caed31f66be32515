/*
 * Stand-in for the content repository's fault for an unknown resource, version or path.
 */
package com.qualara.repository;

import java.rmi.RemoteException;

public class ResourceNotFoundException extends RemoteException {

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
