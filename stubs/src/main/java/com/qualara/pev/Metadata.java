/*
 * Stand-in for the enterprise-view metadata service's port type.
 */
package com.qualara.pev;

import java.rmi.RemoteException;

import com.qualara.pev.schema.MetadataQuery;
import com.qualara.pev.schema.PevMetaDataType;

public interface Metadata extends java.rmi.Remote {

	PevMetaDataType getVariableMetadata(MetadataQuery query) throws RemoteException;
}
