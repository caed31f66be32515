/*
 * Stand-in for the content repository's Axis service locator: the URL names the repository folder
 * on this machine (service.repository/ContentRepository in the configuration), and the port is a
 * client stub working on that folder.
 */
package com.qualara.repository.ws.axis;

import java.net.URL;
import java.rmi.RemoteException;

import com.qualara.repository.ContentRepository;

public class ContentRepositoryServiceLocator {

	public ContentRepository getContentRepository(URL url) throws RemoteException {
		return new ContentRepositoryStub(RepositoryFolder.get(url));
	}
}
