package com.qualara.peb.svws.util;

import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.specification.VisualizationSpecification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility for serializing and de-serializing VizWeb state to and from a stream 
 */
public class ZipVizUtil {
	/**
	 * Both sizes must be set, to something other than -1, before compress uses the sized
	 * PagedIOStream constructor. If only one is set, the default constructor is still used.
	 */
	private static int i_initSize = -1;		// -1 - means not init value
	private static int i_maximumSize = -1;	// -1 - means not init value.
											// these are used to initialize the PagedIOStream in the compress methods
	/**
	 * Set initial buffer size
	 * @param initSize - initial size
	 */
	public static void setInitSize(int initSize) {
		// This is static, so it applies to every caller in the JVM, and only to streams created
		// after the call.
		i_initSize = initSize;
	}
	/**
	 * Set maximum size for PagedIOStream
	 * @param maxSize - max size limit
	 */
	public static void setMaxSize(int maxSize) {
		i_maximumSize = maxSize;
	}

	/**
	 * Compress the specification and return a PagedIOStream
	 * 
	 * @param spec the specification to compress
	 * 
	 * @return a PagedIOSteam of the compressed specification
	 * @throws IOException
	 */
	public static PagedIOStream compress(VisualizationSpecification spec) throws IOException {
		if (spec == null) {
			return null;
		}
		// A null specification gives null rather than an empty stream.
		return compress(spec.toXml());
	}

	/**
	 * Compress the vizml and return a PagedIOStream
	 * 
	 * @param vizml the vizml to compress
	 * 
	 * @return a PagedIOSteam of the compressed specification
	 * @throws IOException
	 */
	public static PagedIOStream compress(String vizml) throws IOException {
		if (vizml == null) {
			return null;
		}
		ZipOutputStream zos = null;
		PagedIOStream pios = null;
		try {
			if (i_initSize != -1 && i_maximumSize != -1)
				pios = new PagedIOStream(i_initSize,i_maximumSize);
			else
				pios = new PagedIOStream();
			zos = new ZipOutputStream(pios.getOutputStream());
			// Every stream holds a single entry named "DEFAULT". The readers take the first entry
			// without checking its name.
			ZipEntry entry = new ZipEntry("DEFAULT");
			zos.putNextEntry(entry);
			// The charset here must match the UTF-8 decode in getVizml.
			ByteArrayInputStream in = new ByteArrayInputStream(vizml.getBytes("UTF-8"));

			int len;
			byte[] buf = new byte[16384];
			while ((len = in.read(buf)) > 0) {
				zos.write(buf, 0, len);
			}
			// The finally block closes zos before the caller receives pios. Closing finishes the
			// entry and the zip directory and also closes pios's output stream.
			return pios;
		}
		finally {
			if (zos != null) {
				zos.close();
			}
		}
	}

	/**
	 * Retrieve a VisualizationSpecification object from the compressed PagedIOStream
	 * 
	 * @param pios the compressed PagedIOStream
	 * 
	 * @return a VisualizationSpecifcation object
	 * @throws IOException
	 * @throws VisualizationException
	 */
	public static VisualizationSpecification getVisualizationSpecification(PagedIOStream pios) throws IOException,VisualizationException {
		if (pios == null) {
			return null;
		}
		String vizml = getVizml(pios);
		StringReader reader = new StringReader(vizml);

		return new VisualizationSpecification(reader);
	}

	/**
	 * Retrieve the vizml string from the compressed PagedIOStream
	 * 
	 * @param pios the compressed PagedIOStream
	 * 
	 * @return the vizml string
	 * @throws IOException
	 * @throws VisualizationException
	 */
	public static String getVizml(PagedIOStream pios) throws IOException,VisualizationException {
		if (pios == null) {
			return null;
		}
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(pios.getInputStream());

			// Only the first entry is read. With no entry, read returns -1 at once and the result
			// is an empty string.
			zis.getNextEntry();

			ByteArrayOutputStream baos = new ByteArrayOutputStream(1);
			final int byteSize = 16384;
			byte[] b = new byte[byteSize];
			int actualSize;
			while ((actualSize = zis.read(b)) != -1) {
				baos.write(b, 0, actualSize);
			}
			baos.flush();

			return new String(baos.toByteArray(), "UTF-8");
		}
		finally {
			if (zis != null) {
				zis.close();
			}
		}
	}

	/**
	 * This writes the same single "DEFAULT" entry format as compress(String). Read it back with
	 * uncompress.
	 */
	public static PagedIOStream compress(byte[] lightTableData) throws IOException {
		if (lightTableData == null) {
			return null;
		}
		ZipOutputStream zos = null;
		PagedIOStream pios = null;
		try {
			if (i_initSize != -1 && i_maximumSize != -1)
				pios = new PagedIOStream(i_initSize,i_maximumSize);
			else
				pios = new PagedIOStream();
			zos = new ZipOutputStream(pios.getOutputStream());
			ZipEntry entry = new ZipEntry("DEFAULT");
			zos.putNextEntry(entry);
			ByteArrayInputStream in = new ByteArrayInputStream(lightTableData);
			int len;
			byte[] buf = new byte[16384];
			while ((len = in.read(buf)) > 0) {
				zos.write(buf, 0, len);
			}
			return pios;
		}
		finally {
			if (zos != null) {
				zos.close();
			}
		}
	}

	/**
	 * The argument must not be null, because there is no null guard here.
	 */
	public static byte[] uncompress(PagedIOStream pagedIOStream) throws IOException {
		ZipInputStream zis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1);
		try {
			zis = new ZipInputStream(pagedIOStream.getInputStream());
			zis.getNextEntry();
			final int byteSize = 16384;
			byte[] b = new byte[byteSize];
			int actualSize;
			while ((actualSize = zis.read(b)) != -1) {
				baos.write(b, 0, actualSize);
			}
			baos.flush();
		}
		finally {
			if (zis != null) {
				zis.close();
			}
		}
		return baos.toByteArray();
	}
}
