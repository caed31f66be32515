/*
 * Command-line tool that merges a visualization spec file with binary data sources and writes them
 * out as one XML file with the data embedded. main takes four paths from the arguments or from
 * built-in defaults, then opens the output file. It parses the spec, reads the binary file into
 * bytes and decodes its sources, and registers them on a visualization built from the spec.
 * Finally it writes the spec with the sources embedded. writeVizmlEmbedded closes the writer it is
 * given, so that call must be the writer's last use.
 */
package com.qualara.peb.svws.util;

import com.qualara.configsys.Configuration;
import com.qualara.vis.Source;
import com.qualara.vis.Visualization;
import com.qualara.vis.VisualizationFactory;
import com.qualara.vis.action.source.ConvertToEmbeddedAction;
import com.qualara.vis.exception.VisualizationException;
import com.qualara.vis.specification.VisualizationSpecification;
import com.qualara.vizimager.VizDataProcessor;
import com.qualara.vizimager.VizDataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class DumpVizml
{

  /**
   * Key looked up first as a system property and then in the configuration by getVizDirPath.
   */
  public static final String VIS_COMPLETE_VISUALIZATION_DIRECTORY="vis.complete.visualization.directory";
  
  public byte[] getBinaryData(String binaryFileName) throws FileNotFoundException, IOException
  {
    try (InputStream is = new FileInputStream(binaryFileName))
    {
      return convertInputStreamToByteArray(is);
    }
  }
  
  public void addDataSources(Visualization viz, Collection<VizDataSource> dataSources) throws Exception
  {
    if (dataSources != null)
    {
      // Each element is cast to VizDataSource before being added as a user source; a null
      // collection adds nothing.
      for (Iterator iterator = dataSources.iterator(); iterator.hasNext();)
      {
        Source source = (VizDataSource) iterator.next();
        viz.addUserSource(source);
      }
    }
  }
  
  private byte[] convertInputStreamToByteArray(InputStream is) throws IOException
  {
    // Reads one byte at a time into a buffer that starts with room for one byte and grows as
    // needed; closing the input is left to the caller's try block.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1);
    int b;
    while ((b = is.read()) != -1)
      baos.write(b);
    return baos.toByteArray();
  }
  
  public Collection<VizDataSource> getSources(byte[] binaryData) throws Exception
  {
    VizDataProcessor dataProcessor = new VizDataProcessor();
    // The file content is wrapped as a buffer, and the processor decodes the sources from it.
    dataProcessor.readDataSources(ByteBuffer.wrap(binaryData));
    
    return dataProcessor.getSources();
  }
  
  public void writeVizmlEmbedded(VisualizationSpecification vizSpec, Collection<? extends Source> dataSources, Writer writer) throws Exception 
  {
    if(dataSources != null)
    {
      // Only when sources are given is the spec modified to carry them inline; with null the spec
      // is written as parsed.
      ConvertToEmbeddedAction convertAction = new ConvertToEmbeddedAction (dataSources);
      convertAction.modify(vizSpec);        
    }    
    vizSpec.writeXml(writer);
    writer.flush();
    // The writer is closed here, so the caller cannot write to it afterwards.
    writer.close();
  }
  
  public VisualizationSpecification createVizSpec(String vizmlPath) throws FileNotFoundException, IOException, VisualizationException
  {
    try (InputStream vizIn = new FileInputStream(vizmlPath))
    {
      return new VisualizationSpecification(vizIn);
    }
  }
  
  public String createFileName(String name, String id) throws Exception
  {
    // For example, name vizml and id 1 give vizml_1_ followed by the current time in milliseconds
    // and .xml, so runs in different milliseconds get distinct names.
    return name + "_" + id + "_" + (new Date()).getTime() + ".xml";
  }
  
  public static String getVizDirPath() 
  {
    String vizDirPath = System.getProperty(VIS_COMPLETE_VISUALIZATION_DIRECTORY);
    // A null or empty system property falls back to the configuration value.
    if(vizDirPath == null || "".equals(vizDirPath))
    {
      vizDirPath = Configuration.getPropertyValue(VIS_COMPLETE_VISUALIZATION_DIRECTORY);
    }
    return vizDirPath;
  }
   
  public static void main(String[] args) throws Exception
  {
    System.out.println("Dump Vizml started.");
    DumpVizml driver = new DumpVizml();
    String vizmlFilePath = "";
    String binaryFilePath = "";
    String dumpDirPath = "";
    String dumpVizmlFileName = "";
    
    // Arguments are read as four name/value pairs in fixed order. A name that does not match
    // leaves its value at its initial value, and any count other than eight uses the built-in
    // paths instead.
    if(args != null && args.length == 8)
    {
      if(args[0].equals("vizmlFilePath"))
      {
        vizmlFilePath = args[1];
      }
      if(args[2].equals("binaryFilePath"))
      {
        binaryFilePath = args[3];
      }
      if(args[4].equals("dumpDirPath"))
      {
        dumpDirPath = args[5];
      }
      if(args[6].equals("dumpVizmlFileName"))
      {
        dumpVizmlFileName = args[7];
      }
    }
    else
    {    
      vizmlFilePath = "C:/dev/35/defect/125685/00000000000_7531157887146986772_table.xml";
      binaryFilePath = "C:/dev/35/defect/125685/00000000000_7531157887146986772_tableData.bin";
      dumpDirPath = "C:/dev/35/defect/125685/";
      String name = "vizml";
      String id = "1";
      dumpVizmlFileName = driver.createFileName(name, id); 
    }
    
    // No separator is inserted between directory and file name, so the directory path must already
    // end with one.
    File file = new File(dumpDirPath + dumpVizmlFileName);
    FileWriter writer = new FileWriter(file);
    
    
    VisualizationSpecification vizSpec = driver.createVizSpec(vizmlFilePath);
    Collection<VizDataSource> dataSources = driver.getSources(driver.getBinaryData(binaryFilePath));
    
    // The visualization is built from the spec before the sources are added to it, and the same
    // sources are then embedded into the spec when it is written.
    Visualization viz = VisualizationFactory.getInstance().makeVisualization(vizSpec);
    driver.addDataSources(viz, dataSources);
    driver.writeVizmlEmbedded(vizSpec, dataSources, writer);
    
    
    System.out.println("Dump Vizml finished.");
    
  }
}
