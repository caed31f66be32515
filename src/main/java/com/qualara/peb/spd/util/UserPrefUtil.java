package com.qualara.peb.spd.util;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.security.schema.Capabilities;
import com.qualara.security.token.SecurityToken;
import com.qualara.security.ws.axis.CapabilityInformation;
import com.qualara.security.ws.axis.CapabilityInformationServiceLocator;
import com.qualara.userpref.schema.SetValue;
import com.qualara.userpref.schema.ValueArray;
import com.qualara.userpref.schema.ValueRequest;
import com.qualara.userpref.schema.ValuesResponse;
import com.qualara.userpref.ws.axis.ClientService;
import com.qualara.userpref.ws.axis.UserPrefLocator;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

/**
 * Obtains user preferences.
 */
public final class UserPrefUtil
{

	private UserPrefUtil()
	{
		// Static methods only
	}

	/**
	 * Get the specified user preference from UserPref service, and return its content. An empty string is returned if
	 * there is no valid value.
	 * 
	 * @param prefName
	 *            name of the user preference
	 * @param securityToken
	 *            the security token
	 * @return the value of the user preference
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	public static String getValue(String prefName, SecurityToken securityToken) throws ServiceException, RemoteException
	{
		// Only the first value is returned. An empty string means the preference has no values.
		ValueArray valueArray = getValueArray(prefName, securityToken);
		if (valueArray.getValueCount() > 0)
		{
			return valueArray.getValue(0).getContent();
		}
		return "";
	}

	/**
	 * Get the specified user preference from UserPref service, and return its ValueArray.
	 * 
	 * @param prefName
	 *            name of the user preference
	 * @param securityToken
	 *            the security token
	 * @return the ValueArray object for the user preference
	 * @throws RemoteException
	 * @throws ServiceException
	 */
	public static ValueArray getValueArray(String prefName, SecurityToken securityToken) throws RemoteException,
			ServiceException
	{
		// Each call makes fresh remote calls for capabilities and the client service, and nothing
		// is cached between calls.
		Capabilities caps = getCapabilities(securityToken);
		ClientService service = getClientService(securityToken);

		// Get the associated values from user preference
		ValueRequest valueRequest = new ValueRequest();
		valueRequest.setDefID(prefName);
		// Preferences are read for the token holder's primary principal, taken from the
		// capabilities service.
		valueRequest.setPrincipalID(caps.getPrimaryPrincipalID());

		ValuesResponse valuesResponse = service.getValues(valueRequest);
		return valuesResponse.getValueArray();
	}

	/**
	 * Set the specified user preference value
	 * 
	 * @param prefName
	 *            name of the user preference
	 * @param prefValue
	 *            the value to be set
	 * @param securityToken
	 *            the security token
	 * @throws RemoteException
	 * @throws ServiceException
	 */
	public static void setValue(String prefName, String prefValue, SecurityToken securityToken) throws RemoteException,
			ServiceException
	{
		Capabilities caps = getCapabilities(securityToken);

		// Update the value into user preference
		SetValue setValue = new SetValue();
		setValue.setDefID(prefName);
		setValue.setContent(prefValue);
		// Writes go to the same primary principal that getValueArray reads from.
		setValue.setPrincipalID(caps.getPrimaryPrincipalID());

		ClientService service = getClientService(securityToken);
		service.setValue(setValue);
	}

	/**
	 * Get capabilities object from capabilities service
	 * 
	 * @param securityToken
	 *            the security token
	 * @return capabilities object from capabilities service
	 * @throws ServiceException
	 * @throws RemoteException
	 */
	private static Capabilities getCapabilities(SecurityToken securityToken) throws ServiceException, RemoteException
	{
		URL pesCapabilityUrl = ServiceServices.getURL("capabilities");
		CapabilityInformationServiceLocator locator = new CapabilityInformationServiceLocator();
		CapabilityInformation service = locator.getCapabilityInformation(pesCapabilityUrl);
		// The token must be applied to the stub before getCapabilities, which is the first remote
		// call.
		securityToken.updateServiceSecurity(service);
		return service.getCapabilities();
	}

	/**
	 * Get the client service of user preferences
	 * 
	 * @param securityToken
	 *            the security token
	 * @return ClientService object of user preferences
	 * @throws ServiceException
	 */
	private static ClientService getClientService(SecurityToken securityToken) throws ServiceException
	{
		// Service URLs are looked up by name: "capabilities" and "userpref/client".
		URL pesUserPrefUrl = ServiceServices.getURL("userpref/client");
		UserPrefLocator userPrefLocator = new UserPrefLocator();
		ClientService service = userPrefLocator.getClient(pesUserPrefUrl);
		// The client stub carries the caller's token, so reads and writes act with that caller's
		// identity.
		securityToken.updateServiceSecurity(service);
		return service;
	}

}
