package com.qualara.peb.spd.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Action that streams a requested part of the viewed document to the user
 * with the requested content type.
 */
public class DownloadAction extends SpdActionBase {

  @Override
  protected void processSpdRequest(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    String type = getRequiredParm("type");
    String part = getRequiredParm("partId");

    // Send the requested part to the user
    response.setContentType(type);  
    response.setHeader("Content-Disposition", "attachment");
    response.setHeader("X-Content-Type-Options", "nosniff");
    InputStream partStream = getSpdData().getPartStream(part);
    if (partStream != null) {
      try {
        OutputStream outStream = response.getOutputStream();
        copyStream(partStream, outStream);
        outStream.flush();
      } finally {
        partStream.close();
      }
    }
  }

  // Get required parameter and throw exception if not found
  private String getRequiredParm(String parmName) throws ServletException {
    String value = getRequest().getParameter(parmName);
    if (value == null) {
      String error = getTranslation("svws/errorMissingReqParam");
      error += " " + parmName;
      throw new ServletException(error);
    }

    return value;
  }

  // Copy the input stream to the output stream
  private void copyStream(InputStream in, OutputStream out) throws IOException {
    byte bytes[] = new byte[4096];
    int len = 0;

    while ((len = in.read(bytes)) > 0) {
      out.write(bytes, 0, len);
    }

  }

}
