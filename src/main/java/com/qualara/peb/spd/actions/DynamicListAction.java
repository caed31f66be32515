/*
 * Produces an HTML fragment for a dynamic list request. generateListHTML takes the caller's
 * security token from the request, has a new DynamicListBuilder generate the markup and writes it
 * as UTF-8 HTML. doProcess wraps that call so that any failure is logged and answered with the
 * exception's text.
 */
package com.qualara.peb.spd.actions;

import com.qualara.peb.spd.engine.DynamicListBuilder;
import com.qualara.security.http.HttpSecurityUtil;
import com.qualara.security.token.SecurityToken;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DynamicListAction {

  static private Logger c_Logger = Logger.getLogger(DynamicListAction.class);

  public DynamicListAction() {
  }

  public void doProcess(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {

    try {
      generateListHTML(request, response);

    }
    catch (Throwable e) {
      c_Logger.error(e.getMessage(), e);
      response.setContentType("text/html;charset=UTF-8");
      PrintWriter writer = response.getWriter();
      writer.println(e.toString());
    }

    // Runs on both the success and the failure path so buffered output is committed to the client.
    response.flushBuffer();

  }

  private void generateListHTML(HttpServletRequest request,
      HttpServletResponse response) throws Exception {

    SecurityToken securityTok = HttpSecurityUtil.getSecurityToken(request);

    DynamicListBuilder listBuilder = new DynamicListBuilder();
    String outputHTML = listBuilder.generateList(request, securityTok);

    response.setContentType("text/html;charset=UTF-8");
    PrintWriter writer = response.getWriter();
    writer.println(outputHTML);
    writer.close();
  }
}
