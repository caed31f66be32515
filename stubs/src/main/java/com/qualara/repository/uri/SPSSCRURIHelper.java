/*
 * Stand-in for the content repository's URI helper: the spsscr URI (no host) of a resource:
 * spsscr:///?id=<id>[#m.<marker>] or spsscr:///<path>.
 */
package com.qualara.repository.uri;

import java.net.URI;
import java.net.URISyntaxException;

import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.ResourcePath;

public class SPSSCRURIHelper {

	public static URI getUriWithNoAuthority(IdentificationSpecifier id) throws URISyntaxException {
		String value = id.getIdentifier().getValue();
		String marker = id.getVersion() != null ? id.getVersion().getMarker() : null;
		String fragment = marker != null ? "m." + marker : null;
		if (id.getIdentifier() instanceof ResourcePath) {
			return new URI("spsscr", "", value, null, fragment);
		}
		return new URI("spsscr", "", "/", "id=" + value, fragment);
	}
}
