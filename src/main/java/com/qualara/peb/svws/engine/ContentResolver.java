package com.qualara.peb.svws.engine;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.configsys.Configuration;
import com.qualara.peb.svws.IConstants;
import com.qualara.peb.svws.beans.View;
import com.qualara.peb.svws.util.PagedIOStream;
import com.qualara.peb.svws.util.ZipVizUtil;
import com.qualara.repository.ContentRepository;
import com.qualara.repository.ResourceNotFoundException;
import com.qualara.repository.schema.Author;
import com.qualara.repository.schema.BinaryContent;
import com.qualara.repository.schema.EncryptionKey;
import com.qualara.repository.schema.ExpirationDate;
import com.qualara.repository.schema.File;
import com.qualara.repository.schema.GenericMetadata;
import com.qualara.repository.schema.GenericStringMetadata;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Identifier;
import com.qualara.repository.schema.MetadataBase;
import com.qualara.repository.schema.MimeType;
import com.qualara.repository.schema.Resource;
import com.qualara.repository.schema.ResourceID;
import com.qualara.repository.schema.ResourcePath;
import com.qualara.repository.schema.ResourceSpecifier;
import com.qualara.repository.schema.SelectedMetadata;
import com.qualara.repository.schema.Title;
import com.qualara.repository.schema.Version;
import com.qualara.repository.schema.types.DeliveryType;
import com.qualara.repository.schema.types.HierarchyType;
import com.qualara.repository.ws.axis.ContentRepositoryServiceLocator;
import com.qualara.security.token.SecurityToken;
import com.qualara.security.token.UserNameToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.soap.AttachmentPart;

import org.apache.axis.client.Stub;
import org.apache.log4j.Logger;

/**
 * This class wraps the functionality provided by the content repository. It
 * caches loaded objects, and one instance is kept per session and security
 * token by contentResolverFactory.
 * 
 */
public class ContentResolver implements IConstants {
	static final String COPYRIGHT = "Copyright SPSS Inc. 2007";

	/* The logging utility */
	private static Logger c_logger = Logger.getLogger(ContentResolver.class);

	public static final String REPOSITORY_URI_SCHEME = "spsscr";
	public static final String FILE_URI_SCHEME = "file";

	private static final String LABEL_PREFIX = "l.";
	private static final String MARKER_PREFIX = "m.";
	private static final String QUERY_PREFIX = "id=";

	private static final String GET_ALL_VIEWS = "GET_ALL_VIEWS";
	private static final String GET_PART_VIEWS = "GET_PART_VIEWS";
	private static final String GET_VIEW_DATA = "GET_VIEW_DATA";
	private static final String ADD_VIEWS = "ADD_VIEWS";
	private static final String DELETE_VIEWS = "DELETE_VIEWS";
	private static final String COMMAND = "COMMAND";
	private static final String VIEW_NAME = "name";
	private static final String VIEW_DESCRIPTION = "description";
	private static final String PART_ID = "partid";
	private static final String VIZML = "vizml";

	private static final String MIME_KEY_PREFIX = "MIME_KEY_";

	private static URL c_repositoryURL = null;

	private SecurityToken securityToken = null;

	/**
	 * The class contains all the information to properly cache an object and
	 * determine if an object in the cache has expired and needs to be recreated
	 */
	private class CachedWrapper {
		/**
		 * @param cachedObject
		 *            The object to be cached
		 * @param timeout
		 *            defines the amount of time to cache the object. If set to
		 *            -1 the object never expires
		 * @param timestamp
		 *            defines the timestamp when this object was first/last used
		 */
		public CachedWrapper(Object cachedObject, long timeout, long timestamp) {
			this.cachedObject = cachedObject;
			this.timeout = timeout;
			this.timestamp = timestamp;
		}

		/** the contents of the object */
		public Object cachedObject = null;
		/** the amount of time to store this object in the cache */
		public long timeout = -1;
		/** the timestamp which defines when this object was last used */
		public long timestamp = -1;
	}

	/**
	 * A map of the cached objects. The entry is the identifier of the object
	 */
	private Hashtable<String, CachedWrapper> cacheTable = new Hashtable<String, CachedWrapper>();
	/** the default cache timeout - 5 minutes */
	private final long DEFAULT_CACHED_OBJECT_EXPIRATION = 5 * 60 * 1000;
	/** the timeout used for cached objects in this resolver */
	private long expiration = DEFAULT_CACHED_OBJECT_EXPIRATION;

	/**
	 * @param request
	 *            The request is used to get the current HttpSession for
	 *            managing its lifecycle.
	 * @param token
	 *            The security key used when accessing the content repository
	 * @return A ContentResolver that allows access to the files located in the
	 *         users content repository.
	 */
	public static ContentResolver contentResolverFactory(
			HttpServletRequest request, SecurityToken token) {
		String cacheKey = "repository";
		try {
			// prefer the token key for the session attribute name
			cacheKey += token.getKey();
		} catch (Exception e) {
			// fall back to the user name when the token key is unavailable
			c_logger
					.warn("Unable to get security token key so using username instead. Reason: "
							+ e.toString());
			cacheKey += "_user_" + token.getUsername();
		}

		ContentResolver impl = (ContentResolver) request.getSession()
				.getAttribute(cacheKey);

		try {
			if (impl == null) {
				impl = new ContentResolver(token);
				request.getSession().setAttribute(cacheKey, impl);
			}
		} catch (Exception e) {
			c_logger.error("Error getting contentResolver. ", e);
		}
		return impl;
	}

	/**
	 * Makes a Content Resolver. You should never call this directly. Use the
	 * static method contentResolverFactory so it can be retreived from the
	 * session where required.
	 * 
	 * @param securityToken
	 */
	public ContentResolver(SecurityToken securityToken) {
		this.securityToken = securityToken;
	}

	/**
	 * Methods usd for testing and only if you want to customize the url of the
	 * ContentRepository
	 * 
	 * @param url
	 */
	public static void setContentRepositoryURL(URL url) {
		c_repositoryURL = url;
	}

	/**
	 * Searches the local cache and then the remote content repository for the
	 * mimetype of the file. The file doesn't actually get returned by this
	 * method however this is a quick way to determine the mime type.
	 * 
	 * @param location
	 * @return
	 * @throws Exception
	 */
	public String getMimetype(URI location) throws Exception {
		String mime = null;
		String cachedMimeKey = MIME_KEY_PREFIX + location.toASCIIString();
		CachedWrapper wrapper = getCacheEntry(cachedMimeKey);

		if (wrapper != null) {
			mime = (String) wrapper.cachedObject;
		} else {
			Resource resource = getResource(location);

			if (resource != null && resource instanceof File) {
				mime = ((File) resource).getMimeType().getValue();

				putCacheEntry(cachedMimeKey, new CachedWrapper(mime,
						1000 * 60 * 60, System.currentTimeMillis()));
			}
		}

		return mime;
	}

	/**
	 * Allows the mimetype to be cached so it can be returned quickly the next
	 * time the mime is requested
	 * 
	 * @param uri
	 * @param mimetype
	 */
	public void cacheMimetype(String uri, String mimetype) {
		String cachedMimeKey = MIME_KEY_PREFIX + uri;
		putCacheEntry(cachedMimeKey, new CachedWrapper(mimetype,
				1000 * 60 * 60, System.currentTimeMillis()));
	}

	public ResourceSpecifier[] getChildren(String searchFolderURI)
			throws Exception {
		ContentRepository repository = getRepository();

		URI uri = new URI(searchFolderURI);
		IdentificationSpecifier idSpecifier = getIdentificationSpecifier(uri);
		SelectedMetadata sMetadata = new SelectedMetadata();
		MetadataBase metadataBase = new MetadataBase();
		sMetadata.addMetadataBase(metadataBase);

		return repository.getChildren(idSpecifier, sMetadata);
	}

	public String[] getVersionLabels(IdentificationSpecifier idSpecifier)
			throws Exception {
		ContentRepository repository = getRepository();
		return repository.getVersionLabels(idSpecifier);
	}

	/**
	 * Returns an SVWSData object (document, statistics or output document).
	 * 
	 * @param uri
	 *            the resource reference to be fetched.
	 * @return the SVWSData object (document, statistics or output document)
	 * @throws Exception
	 */
	public SVWSData getObject(URI uri) throws Exception {

		return (SVWSData) getGenericObject(uri, SVWSData.class, null);
	}

	/**
	 * @param uri
	 * @param contentType
	 * @return
	 * @throws Exception
	 */
	public Object getGenericObject(URI uri, Class<?> contentType, Locale locale)
			throws Exception {
		Object obj = null;

		/* a repository URI that arrived URL-encoded in the path is decoded */
		if ((uri.getRawPath() != null)
				&& uri.getRawPath().startsWith("spsscr%3A")) {
			uri = new URI(URLDecoder.decode(uri.getRawPath(), "UTF-8"));
		}

		if (uri.getScheme().equals(REPOSITORY_URI_SCHEME)) {
			obj = getObjectFromRepository(uri, contentType, locale);
		} else if (uri.getScheme().equals(FILE_URI_SCHEME)) {
			obj = getObjectFromFileSystem(uri, contentType, locale);
		}

		boolean removeAll = false;
		cleanCache(removeAll);

		return obj;
	}

	/**
	 * Builds the object from a file on the file system
	 * 
	 * @param uri
	 *            The uri of the file : file:/directory/fileName
	 * @param contentType
	 *            The contentType of object
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	private synchronized Object getObjectFromFileSystem(URI uri,
			Class<?> contentType, Locale locale) throws Exception {
		Object returnObj = null;
		CachedWrapper wrapper = getCacheEntry(uri.toASCIIString());

		if (wrapper != null) {
			returnObj = wrapper.cachedObject;
		} else {
			java.io.File f = new java.io.File(uri);
			FileInputStream fis = new FileInputStream(f);

			// strip off the path
			String title = uri.getPath();
			int loc = title.lastIndexOf('/');
			if (loc > 0) {
				title = title.substring(loc + 1);
			}

			returnObj = createContent(contentType, fis, locale, title);

			// put the read obj to the cache table in case it needs to use
			// again
			putCacheEntry(uri.toASCIIString(), new CachedWrapper(returnObj,
					expiration, System.currentTimeMillis()));
		}

		return returnObj;
	}

	/**
	 * reads the content object from the content repository.
	 * 
	 * @param uri
	 *            The uri of the file : spsscr://host:port/?id=identifier
	 * @param contentType
	 *            The contentType of object
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	private synchronized Object getObjectFromRepository(URI uri,
			Class<?> contentType, Locale locale) throws Exception {
		Object returnObj = null;
		CachedWrapper wrapper = getCacheEntry(uri.toASCIIString());

		if (wrapper != null) {
			returnObj = wrapper.cachedObject;
		} else {
			IdentificationSpecifier ids = getIdentificationSpecifier(uri);

			SelectedMetadata sMetadata = new SelectedMetadata();
			MetadataBase metadataBase = new MetadataBase();
			sMetadata.addMetadataBase(metadataBase);

			long startTime = System.currentTimeMillis();
			ContentRepository repository = getRepository();
			Resource resource = repository.getFile(ids, DeliveryType.MIME,
				sMetadata).getResource();
			long gotFileTime = System.currentTimeMillis();
			if (!(resource instanceof File)) {
				throw new IllegalArgumentException("Expected file URI.");
			}
			File file = (File) resource;
			BinaryContent bc = file.getBinaryContent();

			if (bc.getAttachmentCount() > 0) {
				String href = bc.getAttachment(0).getHref();
				Object[] attachments = ((Stub) repository).getAttachments();

				if (attachments.length != 0) {
					AttachmentPart matchingPart = null;
					for(int i = 0; i < attachments.length; i++) {
						AttachmentPart ap = (AttachmentPart) attachments[i];
						if (ap.getContentId().equals(href)) {
							// This is the attachment we requested
							matchingPart = ap;
							break;
						}
					}
					if (matchingPart != null) {
						DataHandler dh = matchingPart.getDataHandler();

						InputStream in = dh.getInputStream();
						byte[] tempBytes = in.readAllBytes();
						in.close();
						in = new ByteArrayInputStream(tempBytes);

						String title = file.getTitle() != null ? file.getTitle().getValue() : "Default";
						returnObj = createContent(contentType, in, locale, title);

						// put the read obj to the cache table in case it
						// needs to use again
						putCacheEntry(uri.toASCIIString(), new CachedWrapper(
							returnObj, expiration, System.currentTimeMillis()));

						if (c_logger.isInfoEnabled()) {
							long objectLoadedTime = System.currentTimeMillis();
							c_logger.info("Loading " + title + ". Getting file: " + (gotFileTime - startTime) +", loading object: " + (objectLoadedTime - gotFileTime));
						}
					}
				}
			}
		}

		return returnObj;
	}

	/**
	 * Provides access to get the resource from the repository
	 * 
	 * @param resourceURI
	 * @param securityToken
	 * @return
	 */
	public Resource getResource(URI resourceURI, SecurityToken securityToken)
			throws Exception {
		ResourceSpecifier resourceSpec = null;
		URI uri = validatedURI(resourceURI);
		IdentificationSpecifier idSpec = getIdentificationSpecifier(uri);
		try {
			resourceSpec = getRepository().getResource(idSpec);
		} catch (ResourceNotFoundException e) {
			resourceSpec = null;
		}
		return resourceSpec != null ? resourceSpec.getResource() : null;
	}

	/**
	 * @param contentType
	 * @param contents
	 * @param locale
	 * @param title
	 * @return
	 * @throws Exception
	 */
	private Object createContent(Class<?> contentType, InputStream contents,
			Locale locale, String title) throws Exception {
		try {
			Object obj = null;
			if (locale == null) {
				Constructor<?> c = contentType
						.getConstructor(new Class[] { InputStream.class });
				obj = c.newInstance(new Object[] { contents });
			} else {
				Constructor<?> c = contentType.getConstructor(new Class[] {
						InputStream.class, Locale.class, String.class });
				obj = c.newInstance(new Object[] { contents, locale, title });
			}

			return obj;
		} catch (InvocationTargetException e) {
			InvocationTargetException e1 = e;
			if (e1.getMessage() == null && e1.getCause() != null
					&& e1.getCause().getMessage() != null) {
				e1 = new InvocationTargetException(e1, e1.getCause()
						.getMessage());
			}
			throw e1;
		}
	}

	/**
	 * @param key
	 * @return
	 */
	private synchronized CachedWrapper getCacheEntry(String key) {
		CachedWrapper wrapper = cacheTable.get(key);
		if (wrapper != null) {
			wrapper.timestamp = System.currentTimeMillis();
		}

		return wrapper;
	}

	/**
	 * @param key
	 * @param value
	 */
	private synchronized void putCacheEntry(String key, CachedWrapper value) {
		cacheTable.put(key, value);
	}

	/**
	 * Cleans the cache of expired cached objects to free up resource used on
	 * the server
	 * 
	 * @param removeAll
	 *            If true all items are removed regardless of their timeout
	 */
	private synchronized void cleanCache(boolean removeAll) {
		Iterator<CachedWrapper> iter = cacheTable.values().iterator();
		while (iter.hasNext()) {
			CachedWrapper cachedWrapper = iter.next();

			boolean expired = cachedWrapper.timeout != -1
					&& (cachedWrapper.timestamp + cachedWrapper.timeout < System
							.currentTimeMillis());

			if (expired || (removeAll == true)) {
				iter.remove();
				dispose(cachedWrapper);
			}
		}

	}

	/**
	 * Calls the disposal of objects in the cache
	 * 
	 * @param cachedWrapper
	 * 
	 */
	protected void dispose(CachedWrapper cachedWrapper) {
		if (cachedWrapper.cachedObject instanceof SVWSData) {
			SVWSData svwsData = (SVWSData) cachedWrapper.cachedObject;
			svwsData.dispose();
		}
	}

	/**
	 * Provides access to get the resource from the repository
	 * 
	 * @param resourceURI
	 * @return
	 */
	public Resource getResource(URI resourceURI) throws Exception {
		IdentificationSpecifier idSpec = null;
		ResourceSpecifier resourceSpec = null;
		if ((resourceURI.getScheme() != null) && resourceURI.getScheme().equals(REPOSITORY_URI_SCHEME)) {
			URI uri = validatedURI(resourceURI);
			idSpec = getIdentificationSpecifier(uri);
		} else {
			idSpec = new IdentificationSpecifier();
			ResourcePath resourcePath = new ResourcePath();
			resourcePath.setValue(resourceURI.getPath());
			resourcePath.setHierarchyType(HierarchyType.CREDENTIAL);
			idSpec.setIdentifier(resourcePath);
		}
		ContentRepository repository = getRepository();
		try {
			resourceSpec = repository.getResource(idSpec);
		} catch (ResourceNotFoundException e) {
			resourceSpec = null;
		}
		return resourceSpec != null ? resourceSpec.getResource()
				: null;
	}

	/**
	 * Provides access to get the resource from the repository
	 * 
	 * @param idSpec
	 * @return
	 */
	public Resource getResource(IdentificationSpecifier idSpec) throws Exception {
		ResourceSpecifier resourceSpec = null;
		ContentRepository repository = getRepository();
		try {
			resourceSpec = repository.getResource(idSpec);
		} catch (ResourceNotFoundException e) {
			resourceSpec = null;
		}
		return resourceSpec != null ? resourceSpec.getResource()
				: null;
	}

	/**
	 * Reads the decrypted contents and metadata of a credential file from the
	 * repository
	 * 
	 * @param uri
	 * @return
	 */
	public CredentialContent getCredentialContentObject(URI uri)
			throws Exception {
		if (uri == null)
			return null;

		ContentRepository repository = getRepository();

		CredentialContent contents = null;
		Resource resource = getResource(uri);
		EncryptionKey eKey = null;
		if (resource instanceof File) {
			contents = new CredentialContent();
			String eKeyString = Content.getEncryptKey();
			eKey = new EncryptionKey();
			eKey.setKey(eKeyString);
			String resourceID = resource.getResourceID().getValue();
			IdentificationSpecifier ids = new IdentificationSpecifier();
			Identifier id = new Identifier();
			id.setValue(resourceID);
			ids.setIdentifier(id);
			ids.setEncryptionKey(eKey);
			if (resource.getVersion() != null) {
				ids.setVersion(resource.getVersion());
			}

			SelectedMetadata sMetadata = new SelectedMetadata();
			MetadataBase metadataBase = new MetadataBase();
			sMetadata.addMetadataBase(metadataBase);

			File file = (File) repository.getFile(ids, DeliveryType.MIME, sMetadata)
					.getResource();
			BinaryContent bc = file.getBinaryContent();
            
            if (bc.getAttachmentCount() > 0) {
                String href = bc.getAttachment(0).getHref();
				Object[] attachments = ((Stub) repository).getAttachments();
                
                if (attachments.length != 0) {
                	AttachmentPart matchingPart = null;
                	for(int i = 0; i < attachments.length; i++) {
                		AttachmentPart ap = (AttachmentPart) attachments[i];
                        if (ap.getContentId().equals(href)) {
                            // This is the attachment we requested
                        	matchingPart = ap;
                        	break;
                        }
                	}
                    if (matchingPart != null) {
						DataHandler dh = matchingPart.getDataHandler();

						InputStream in = dh.getInputStream();
						byte[] tempBytes = in.readAllBytes();
						in.close();
						in = new ByteArrayInputStream(tempBytes);
						contents.setData(in);
                    }
                }
            }
            	
            contents.setMetadata(getResourceMetadata(resource));
			contents.setKey(resource.getResourceID().getValue());
		}
		return contents;
	}

	/**
	 * Get the Content Repository Version
	 * 
	 * @return String
	 */
	public String getVersion() throws Exception {
		return getRepository().getVersion();
	}

	/**
	 * Stores an output file in a new unique submitted folder
	 * 
	 * @param workName
	 *            The subfolder where the files should be stored
	 * @param outputFilename
	 *            The fullpath of the output file on the localfile system
	 * @return
	 */
	public IdentificationSpecifier storeOutputResults(String workName,
			String outputFilename) throws Exception {

		IdentificationSpecifier dirIdSpec = getRepository()
				.createUniqueSubmittedFolder(workName);

		return createResource(dirIdSpec, outputFilename);
	}

	/**
	 * Gets the resource identification for resource path
	 * 
	 * @param resourcePath
	 *            The path of the resource in the repository
	 * @return
	 */
	public IdentificationSpecifier getIdentificationSpecifier(
			ResourcePath resourcePath) throws Exception {
		IdentificationSpecifier idSpec = new IdentificationSpecifier();
		idSpec.setIdentifier(resourcePath);
		ResourceSpecifier res = getRepository().getResource(idSpec);
		return getRepository().getIdentificationSpecifier(
				res.getResource().getResourceID().getValue());
	}

	/**
	 * Creates the resource from a file on the localfile system
	 * 
	 * @param parentFolderIdSpec
	 *            IdentificationSpecifier for the parent folder
	 * @param tempFile
	 *            The path of the temp file to be stored in the user's directory
	 */
	public IdentificationSpecifier createResource(
			IdentificationSpecifier parentFolderIdSpec, String tempFile)
			throws Exception {
		IdentificationSpecifier idSpec = null;

		java.io.File outputFile = new java.io.File(tempFile);
		if (outputFile.canRead()) {
			File spwFile = new File();

			MimeType mimeType = new MimeType();
			mimeType.setValue("application/x-vnd.spss-statistics-publish");
			spwFile.setMimeType(mimeType);

			Title title = new Title();
			title.setValue(outputFile.getName());
			spwFile.setTitle(title);

			Author author = new Author();
			author.setValue(securityToken.getUsername());
			spwFile.setAuthor(author);

			boolean setExpiration = true;
			if (setExpiration) {
				int expireInDays = 5;
				String value = Configuration
						.getPropertyValue("com.qualara.process.submittedevent/expireInDays");
				if (value != null) {
					expireInDays = Integer.parseInt(value);
				}
				Date expireDate = new Date(System.currentTimeMillis()
						+ (24L * 60 * 60 * 1000 * expireInDays));
				ExpirationDate date = new ExpirationDate();
				date.setValue(expireDate);
				spwFile.setExpirationDate(date);
			}
			BinaryContent binaryContent = new BinaryContent();
			byte[] contentBytes = readBytes(outputFile);
			binaryContent.setContent(contentBytes);
			spwFile.setBinaryContent(binaryContent);

			ResourceSpecifier fileSpec = new ResourceSpecifier();
			fileSpec.setResource(spwFile);
			idSpec = getRepository().createResource(parentFolderIdSpec,
					fileSpec);
		}

		return idSpec;
	}

	/**
	 * Reads the contents from the output file
	 * 
	 * @param content
	 *            Returns the contents of the file as the bytes
	 */
	private byte[] readBytes(java.io.File content) throws IOException {
		try (FileInputStream contentInputStream = new FileInputStream(content)) {
			int availableBytes = contentInputStream.available();
			byte[] buffer = new byte[availableBytes];
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
					availableBytes);
			while (contentInputStream.available() > 0) {
				int numRead = contentInputStream.read(buffer);
				byteArrayOutputStream.write(buffer, 0, numRead);
			}

			return byteArrayOutputStream.toByteArray();
		}
	}

	/**
	 * Reads the metadata from the resource: creation date, description, full
	 * path, modification date, name and, for files, mime type and author
	 * 
	 * @param resource
	 */
	private HashMap getResourceMetadata(Resource resource) {
		HashMap metadata = new HashMap();
		metadata.put("CREATIONDATE", resource.getCreationDate()
				.getValue().toString());
		metadata.put("DESCRIPTION", resource.getDescription());
		metadata.put("FULLPATH", resource.getResourcePath()
				.getValue());
		metadata.put("LASTMODIFIEDBY", resource.getModificationDate()
				.toString());
		metadata.put("NAME", resource.getTitle().getValue());

		if (resource instanceof File) {
			File fileResource = (File) resource;
			metadata.put("MIMETYPE", fileResource.getMimeType()
					.getValue());
			if (fileResource.getAuthor() != null)
				metadata.put("AUTHOR", fileResource.getAuthor()
						.getValue());
		}

		return metadata;
	}

	/**
	 * 1. Check if fragment is l.LATEST 2. If 1 is true, then create new URI
	 * without fragment
	 * 
	 * @param uri
	 *            URI with fragment to be checked
	 * @return Normalised URI
	 */
	private URI validatedURI(URI uri) throws Exception {
		String fragment = uri.getFragment();

		if (fragment != null
				&& (fragment.compareToIgnoreCase("l.LATEST")) == 0) {
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(),
					uri.getPort(), uri.getPath(), uri.getQuery(), null);
		} else
			return uri;
	}

	/**
	 * This helper method creates an interface to the <code>ContentRepository</code>
	 * service using {@link com.qualara.capabilities.service.ServiceServices#getURL(java.lang.String)}.
	 * 
	 * @return the interface to the <code>ContentRepository</code> service.
	 * @throws Exception
	 *             Thrown when the ContentRepository service could not be queried
	 *             for its service URL or any exception occurred while
	 *             instantiating the <code>ContentRepository</code> service.
	 */
	private ContentRepository getRepository() throws Exception {
		if (c_repositoryURL == null) {
			// use the internal content repository.
			c_repositoryURL = ServiceServices
					.getURL("repository/ContentRepository");
		}

		ContentRepositoryServiceLocator locator = new ContentRepositoryServiceLocator();
		ContentRepository repository = locator
				.getContentRepository(c_repositoryURL);

		/*
		 * Updates the security settings for accessing the c.r. web service
		 * according to the current users identity.
		 */
		securityToken.updateServiceSecurity(repository);
		return repository;
	}

	/**
	 * Returns an <code>ContentRepository</code> {@link IdentificationSpecifier}
	 * object from a {@link URI} instance using the <i>spsscr</i> scheme.
	 * <p>
	 * The following snippet demonstrates the expected string representation of
	 * the URI:
	 * 
	 * <pre>
	 *     spsscr://host:port/path?id=identifier#version-specifier
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @return the <code>ContentRepository</code> {@link IdentificationSpecifier}
	 *         object set up according to the given URI instance.
	 * @param repositoryUri
	 *            the URI whose string representation is to be parsed.
	 * @throws IllegalArgumentException
	 *             Thrown when the given URI has another scheme, an invalid
	 *             query, neither path nor ID, or an unknown version fragment.
	 */
	public IdentificationSpecifier getIdentificationSpecifier(URI repositoryUri) {
		IdentificationSpecifier specifier = null;
		String query = null;
		String fragment = null;

		if (!REPOSITORY_URI_SCHEME.equals(repositoryUri.getScheme())) {
			throw new IllegalArgumentException(
					"Invalid scheme for repository URI: "
							+ repositoryUri.getScheme());
		}

		query = repositoryUri.getQuery();
		specifier = new IdentificationSpecifier();
		if (query != null) {
			// First see if this is an identifier URI
			int index = query.indexOf(QUERY_PREFIX);
			if (index == -1) {
				throw new IllegalArgumentException(
						"Invalid query string in repository URI: " + query);
			}

			specifier.setIdentifier(new ResourceID());
			specifier.getIdentifier().setValue(
					query.substring(index + QUERY_PREFIX.length()));
		} else if (repositoryUri.getPath() != null) {
			// Create the path specifier
			ResourcePath resourcePath = new ResourcePath();
			resourcePath.setValue(repositoryUri.getPath());
			resourcePath.setHierarchyType(HierarchyType.FOLDER);
			specifier.setIdentifier(resourcePath);
		} else {
			throw new IllegalArgumentException(
					"Repository URI contains neither path or ID");
		}

		fragment = repositoryUri.getFragment();
		if (fragment != null) {
			if (fragment.startsWith(MARKER_PREFIX)) {
				specifier.setVersion(new Version());
				specifier.getVersion().setMarker(
						fragment.substring(MARKER_PREFIX.length()));
			} else if (fragment.startsWith(LABEL_PREFIX)) {
				specifier.setVersion(new Version());
				specifier.getVersion().addLabel(
						fragment.substring(LABEL_PREFIX.length()));
			} else {
				throw new IllegalArgumentException(
						"Unkown version specifification in URI fragment: "
								+ fragment);
			}
		}

		return specifier;
	}

	public Vector<View> getAllViewNames(URI uri, String partID)
			throws Exception {
		Vector<View> views = new Vector<View>();

		// Can't handle null URI yet.
		if (uri == null)
			return views;

		String scheme = uri.getScheme();

		if (scheme == null || uri.getScheme().equals(FILE_URI_SCHEME)) {
			// Can't handle file-type URI yet
			return views;
		}

		IdentificationSpecifier id = getIdentificationSpecifier(uri);

		SelectedMetadata smd = new SelectedMetadata();
		GenericMetadata requestedMetadata = null;

		if (partID == null) {
			requestedMetadata = new GenericMetadata();
			requestedMetadata.setName(GET_ALL_VIEWS);
		} else {
			requestedMetadata = makeMeta(GET_PART_VIEWS, partID);
		}
		smd.addMetadataBase(requestedMetadata);
		ContentRepository repository = getRepository();
		ResourceSpecifier[] rs = repository.getBulkResourceMetadata(
				new IdentificationSpecifier[] { id }, smd);

		File file = (File) rs[0].getResource();

		GenericMetadata[] metadataResults = file.getGenericMetadata();
		for (int i = 0; i < metadataResults.length; i++) {
			GenericStringMetadata metadataResult = (GenericStringMetadata) metadataResults[i];
			View view = new View();
			view.setName(metadataResult.getName());

			// the value holds the part id and, optionally, the description
			String value = metadataResult.getValue();
			String aPartID = "";
			String aDescription = "";
			if (value != null) {
				String[] result = value.split("~~~");

				if (result.length == 1) {
					aPartID = result[0];
				}

				if (result.length == 2) {
					aPartID = result[0];
					aDescription = result[1];
				}
			}
			view.setPartID(aPartID);
			view.setDescription(aDescription);
			views.add(view);
		}

		return views;
	}

	public View getViewData(URI uri, String partID, String name)
			throws Exception {
		return getViewData(uri, partID, name, false);
	}
	
	
	public View getViewData(URI uri, String partID, String name, boolean isLtTable)
			throws Exception {
		// Can't handle null URI yet.
		if (uri == null)
			return new View();

		String scheme = uri.getScheme();
		View view = new View();

		view.setName(name);
		view.setPartID(partID);
		if (scheme == null || uri.getScheme().equals(FILE_URI_SCHEME)) {
			// Can't handle file-type URI yet
			return view;
		}

		IdentificationSpecifier id = getIdentificationSpecifier(uri);

		SelectedMetadata smd = new SelectedMetadata();

		GenericMetadata requestedMetadata = makeMeta(
				GET_VIEW_DATA, partID);
		smd.addMetadataBase(requestedMetadata);
		smd.addMetadataBase(makeMeta(VIEW_NAME, name));		
		
		ContentRepository repository = getRepository();
		ResourceSpecifier[] rs = repository.getBulkResourceMetadata(
				new IdentificationSpecifier[] { id }, smd);
		File file = (File) rs[0].getResource();
		GenericMetadata[] metadataResults = file.getGenericMetadata();
		
		for (int i = 0; i < metadataResults.length; i++) {
			if (metadataResults[i] instanceof GenericStringMetadata) {
				GenericStringMetadata metadata = (GenericStringMetadata) metadataResults[i];
				if (VIEW_NAME.equals(metadata.getName()))
					view.setName(metadata.getValue());
				else if (VIEW_DESCRIPTION.equals(metadata.getName()))
					view.setDescription(metadata.getValue());
				else if (PART_ID.equals(metadata.getName()))
					view.setPartID(metadata.getValue());
				else if (VIZML.equals(metadata.getName())) {
					PagedIOStream vizmlCompressed = null;
					if (isLtTable) { 
						vizmlCompressed = ZipVizUtil.compress(metadata.getValue().getBytes());
					} else {
						vizmlCompressed = ZipVizUtil.compress(metadata.getValue());
					}
					view.setVizmlCompressed(vizmlCompressed);
				}
			}

		}
		return view;
	}

	public void addView(URI uri, View view) throws Exception {
		addView(uri, view, false);
	}

	
	public void addView(URI uri, View view, boolean isLtTable) throws Exception {
		// Can't handle null URI yet.
		if (uri == null)
			return;

		String scheme = uri.getScheme();
		if (scheme == null || uri.getScheme().equals(FILE_URI_SCHEME)) {
			// Can't handle file-type URI yet
			return;
		}

		IdentificationSpecifier id = getIdentificationSpecifier(uri);
		ContentRepository repository = getRepository();
		ResourceSpecifier[] rs = repository.getBulkResourceMetadata(
				new IdentificationSpecifier[] { id }, null);

		File file = (File) rs[0].getResource();
		file.addGenericMetadata(makeMeta(COMMAND, ADD_VIEWS));
		file.addGenericMetadata(makeMeta(VIEW_NAME, view.getName()));
		file.addGenericMetadata(makeMeta(VIEW_DESCRIPTION, view.getDescription()));
		file.addGenericMetadata(makeMeta(PART_ID, view.getPartID()));
		
		if (isLtTable) {
			String ltData = new String(ZipVizUtil.uncompress(view.getVizmlCompressed()));
			
			//need to encode the XML
			String encodedLtData = URLEncoder.encode(ltData,"UTF-8");
			file.addGenericMetadata(makeMeta(VIZML, encodedLtData));
		} else {
			file.addGenericMetadata(makeMeta(VIZML, ZipVizUtil.getVizml(view.getVizmlCompressed())));
		}

		repository.updateResource(id, rs[0]);
	}

	public void deleteView(URI uri, View view) throws Exception {
		// Can't handle null URI yet.
		if (uri == null)
			return;

		String scheme = uri.getScheme();
		if (scheme == null || uri.getScheme().equals(FILE_URI_SCHEME)) {
			// Can't handle file-type URI yet
			return;
		}

		IdentificationSpecifier id = getIdentificationSpecifier(uri);
		ContentRepository repository = getRepository();
		ResourceSpecifier[] rs = repository.getBulkResourceMetadata(
				new IdentificationSpecifier[] { id }, null);

		File file = (File) rs[0].getResource();
		file.addGenericMetadata(makeMeta(COMMAND, DELETE_VIEWS));
		file.addGenericMetadata(makeMeta(VIEW_NAME, view.getName()));
		file.addGenericMetadata(makeMeta(PART_ID, view.getPartID()));

		repository.updateResource(id, rs[0]);
	}

	private GenericStringMetadata makeMeta(String name, String value) {
		GenericStringMetadata meta = new GenericStringMetadata();
		meta.setName(name);
		meta.setValue(value);
		return meta;
	}

	/**
	 * notify the resolver that the component is no longer needed
	 */
	public synchronized void dispose() {
		boolean removeAll = true;
		cleanCache(removeAll);
	}

	protected void finalize() throws Throwable {
		dispose();
	};

	public static void main(String[] args) {
		try {
			UserNameToken securityToken = new UserNameToken("admin", "<password>");
			ContentResolver aresolver = new ContentResolver(securityToken);

			URI uri = new URI(
					"spsscr://localhost:8080/?id=ac140fae849456780000011594d21d698029");
			View v = new View();
			v.setName("test");
			v.setDescription("this is a test");
			v.setPartID("8");
			v.setVizmlCompressed(ZipVizUtil
					.compress("<some><fancy><tags></tags></fancy></some>"));
			aresolver.addView(uri, v);
			View v2 = new View();
			v2.setName("test2");
			v2.setDescription("this is another test");
			v2.setPartID("8");

			v2.setVizmlCompressed(ZipVizUtil
					.compress("<some1><fancy><tags></tags></fancy></some1>"));
			aresolver.addView(uri, v2);
			View v3 = new View();
			v3.setName("test3");
			v3.setDescription("this is more testing");
			v3.setPartID("8");

			v3.setVizmlCompressed(ZipVizUtil
					.compress("<some2><fancy><tags></tags></fancy></some2>"));
			aresolver.addView(uri, v3);

			System.out.println("all views");
			Vector<View> allViews = aresolver.getAllViewNames(uri, null);
			for (Iterator e = allViews.iterator(); e.hasNext();) {
				View view = (View) e.next();
				System.out.println(view.getName());
				System.out.println(view.getPartID());
			}

			System.out.println("all views for part");
			Vector<View> partViews = aresolver.getAllViewNames(uri, "8");
			for (Iterator e = partViews.iterator(); e.hasNext();) {
				View view = (View) e.next();
				System.out.println(view.getName());
				System.out.println(view.getPartID());
			}

			System.out.println("all data for particular view");
			View view = aresolver.getViewData(uri, "8", "test3");
			System.out.println(view.getName());
			System.out.println(view.getDescription());
			System.out.println(view.getVizmlCompressed());
			System.out.println(view.getPartID());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void disposeContentResolvers(HttpSession session) {
		Enumeration attributeNamesEnum = session.getAttributeNames();
		ArrayList<String> attributeNames = new ArrayList<String>();
		while (attributeNamesEnum.hasMoreElements()) {
			Object o = attributeNamesEnum.nextElement();
			if (o instanceof String) {
				String attributeName = (String) o;
				if (attributeName.startsWith("repository")) {
					attributeNames.add(attributeName);
				}
			}
		}

		for (Iterator iterator = attributeNames.iterator(); iterator.hasNext();) {
			String attributeName = (String) iterator.next();
			Object o = session.getAttribute(attributeName);
			if (o instanceof ContentResolver) {
				ContentResolver resolver = (ContentResolver) session
						.getAttribute(attributeName);
				resolver.dispose();
			}
		}
	}
}
