/*
 * Runs the command-line dump on the sample chart and its binary data, then checks that the written
 * chart specification has the data embedded as a named source with its values.
 */
package com.qualara.peb.svws.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 20: the command line writes the sample chart's specification with its data embedded. */
public class DumpVizmlTest {

	@Test
	public void writesTheSpecificationWithItsDataEmbedded() throws Exception {
		File dir = Files.createTempDirectory("dump").toFile();
		// Arguments are name-value pairs; the output directory is given with a trailing separator,
		// together with the output file name.
		DumpVizml.main(new String[] { "vizmlFilePath", "stubs/samples/chart.xml", "binaryFilePath",
				"stubs/samples/chart_tableData.bin", "dumpDirPath", dir.getPath() + "/", "dumpVizmlFileName", "chart.xml" });
		String dumped = Files.readString(new File(dir, "chart.xml").toPath());
		assertTrue(dumped, dumped.contains("<source name=\"sales\">") && dumped.contains("<value>South</value><value>235</value>"));
	}
}
