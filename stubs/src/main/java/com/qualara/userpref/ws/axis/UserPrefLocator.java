/*
 * Stand-in for the user-preference service's locator: the port keeps each principal's value of
 * each preference (definition id) in memory for the life of the JVM; the URL is not contacted.
 */
package com.qualara.userpref.ws.axis;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axis.client.Stub;

import com.qualara.userpref.schema.SetValue;
import com.qualara.userpref.schema.Value;
import com.qualara.userpref.schema.ValueArray;
import com.qualara.userpref.schema.ValueRequest;
import com.qualara.userpref.schema.ValuesResponse;

public class UserPrefLocator {

	private static final Map<String, String> c_values = new ConcurrentHashMap<String, String>();

	public ClientService getClient(URL url) {
		return new ClientStub();
	}

	private static class ClientStub extends Stub implements ClientService {

		@Override
		public ValuesResponse getValues(ValueRequest request) {
			String content = c_values.get(request.getPrincipalID() + "\n" + request.getDefID());
			return new ValuesResponse(content == null ? new ValueArray() : new ValueArray(new Value(content)));
		}

		@Override
		public void setValue(SetValue value) {
			c_values.put(value.getPrincipalID() + "\n" + value.getDefID(), value.getContent());
		}
	}
}
