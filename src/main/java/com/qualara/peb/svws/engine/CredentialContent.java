package com.qualara.peb.svws.engine;

import com.qualara.crypto.ClientPassword;
import com.qualara.execution.xml.Node;
import com.qualara.execution.xml.NodeItem;
import com.qualara.execution.xml.Password;
import com.qualara.execution.xml.ScheduleParameters;
import com.qualara.execution.xml.Simple;
import com.qualara.security.token.Credential;
import com.qualara.util.StreamHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;

/**
 * Derived class that stores credential data. The data is read from schedule
 * parameters holding the user name, password, domain and provider.
 *
 */
public class CredentialContent extends Content {

	private static final String DEFAULT_ENCODING = "utf-8";

	private String i_domain = "";

	private String i_provider = "";

	public CredentialContent() {
		super();
	}

	public String getDomain() {
		return i_domain;
	}

	public void setDomain( String domain ) {
		i_domain = domain;
	}

	public String getProvider() {
		return i_provider;
	}

	public void setProvider( String provider ) {
		i_provider = provider;
	}

	//Overrides the Content object's setData method and converts the data into a credential object
	@Override
	public void setData( Object o ) {
		// Only an InputStream is handled; any other argument leaves the stored data unchanged. The
		// stream is read to the end and decoded as UTF-8; content that cannot be read throws
		// IllegalArgumentException.
		if (o instanceof InputStream) {
			ByteArrayOutputStream baos = null;
			InputStream in = (InputStream) o;
			String uid = null;
			String pw = null;
			try {
				baos = new ByteArrayOutputStream();
				StreamHelpers.copy(baos, in);
				String s = new String(baos.toByteArray(), DEFAULT_ENCODING);
				ScheduleParameters schedParms = ScheduleParameters.unmarshalScheduleParameters(new StringReader(s));
				Node nodeArray[] = schedParms.getNode();
				// Items are read only when there is exactly one node; otherwise no credential is
				// built.
				if (nodeArray != null && nodeArray.length == 1) {
					NodeItem nodeItems[] = nodeArray[0].getNodeItem();
					if (nodeItems != null) {
						for (int i = 0; i < nodeItems.length; i++) {
							Simple simple = nodeItems[i].getSimple();
							Password password = nodeItems[i].getPassword();
							if (simple != null) {
								// If a type repeats, the last value wins. Domain and provider are
								// set as soon as they are found, so a later exception can leave
								// them changed while the data is not.
								String nodeType = simple.getObjectType();
								if ("credentials.username".equalsIgnoreCase(nodeType)) {
									uid = simple.getValue();
								} else if ("credentials.domain".equalsIgnoreCase(nodeType)) {
									i_domain = simple.getValue();
								} else if ("credentials.provider".equalsIgnoreCase(nodeType)) {
									i_provider = simple.getValue();
								}
							} else if (password != null) {
							    boolean encrypted = password.hasEncrypted();
							    // Encrypted values are decrypted with the encrypter shared through
							    // Content.
							    if (encrypted) {
									ClientPassword cpw = getEncrypter();
									pw = cpw.decrypt(password.getValue());
							    } else {
										pw = password.getValue();
								}
							}
						}
					}
				}
				Credential cred = null;
				// Both user name and password are needed; otherwise the stored data becomes null,
				// replacing any earlier credential.
				if (uid != null && pw != null) {
					cred = new Credential(uid, pw);
				}
				super.setData(cred);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public Credential getCredential() {
		// Null unless setData stored a Credential.
		Object object = getData();
		if (object == null) {
			return null;
		}
		return object instanceof Credential ? (Credential) object : null;
	}

}
