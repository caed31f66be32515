/*
 * Stand-in for the content repository's web-service port type. The locator's port object is an
 * Axis client stub that also implements this interface.
 */
package com.qualara.repository;

import java.rmi.Remote;
import java.rmi.RemoteException;

import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourceSpecifier;
import com.qualara.repository.schema.SelectedMetadata;
import com.qualara.repository.schema.types.DeliveryType;

public interface ContentRepository extends Remote {

	ResourceSpecifier getResource(IdentificationSpecifier id) throws RemoteException, ResourceNotFoundException;

	/** The file's bytes come back as an attachment of the stub, named by the content's attachment href. */
	ResourceSpecifier getFile(IdentificationSpecifier id, DeliveryType deliveryType, SelectedMetadata metadata)
			throws RemoteException;

	ResourceSpecifier[] getBulkResourceMetadata(IdentificationSpecifier[] ids, SelectedMetadata metadata)
			throws RemoteException;

	ResourceSpecifier[] getChildren(IdentificationSpecifier id, SelectedMetadata metadata) throws RemoteException;

	IdentificationSpecifier getIdentificationSpecifier(String resourceId) throws RemoteException;

	String[] getVersionLabels(IdentificationSpecifier id) throws RemoteException;

	String getVersion() throws RemoteException;

	void updateResource(IdentificationSpecifier id, ResourceSpecifier resource) throws RemoteException;

	IdentificationSpecifier createUniqueSubmittedFolder(String workName) throws RemoteException;

	IdentificationSpecifier createResource(IdentificationSpecifier parentFolder, ResourceSpecifier resource)
			throws RemoteException;
}
