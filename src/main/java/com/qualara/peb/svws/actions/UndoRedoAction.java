/*
 * Handles an undo or redo request for a rendered part. The undoRedo parameter chooses whether
 * i_stack steps back or forward. The state it returns replaces the item's vizml, or the light
 * pivot table for a lightweight item, and renderPart then redraws the part. Table rendering errors
 * are written into the table HTML instead of being rethrown.
 */
package com.qualara.peb.svws.actions;

import com.qualara.peb.svws.util.PagedIOStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UndoRedoAction extends RenderBase
{
   private static final String REDO = "redo";

   private static final String UNDO = "undo";


   boolean performAction(HttpServletRequest request, HttpServletResponse response) throws ServletException,
         IOException
   {
      super.performAction(request, response);

      String undoRedo = this.getParam ("undoRedo");

      try
      {
    	 // Lightweight items keep their state as a light pivot table rather than as vizml, so they
    	 // take their own path.
    	 if(i_svwsItem.isLightWeight())
        	 return performLightTableAction(request, response);

         PagedIOStream vizmlCompressed = null;
         if(undoRedo.equals(UNDO))
        	{
            vizmlCompressed = i_stack.undo () ;
        	}
         else if(undoRedo.equals(REDO))
        	{
            vizmlCompressed = i_stack.redo () ;
        	}

         // renderPart reads the item's current vizml, so the state taken from the stack has to be
         // set first.
         i_svwsItem.setVizmlCompressed(vizmlCompressed);
         renderPart(request, response);
         return false;
      } catch (IndexOutOfBoundsException e)
      {
         throw new ServletException (e);
      }

   }

   boolean performLightTableAction(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
   {

      String undoRedo = this.getParam ("undoRedo");
      PagedIOStream table = null;
        if(undoRedo.equals(UNDO))
        {
        	table =   i_stack.undo () ;
        }
        else if(undoRedo.equals(REDO))
        {
        	table = i_stack.redo () ;
        }

        i_svwsItem.updateLightPivotTable(table);

        renderPart(request, response);
        return false;
   }

	/**
	 * <p>
	 * Instead of rethrowing, writes an error message with the exception text into the table output
	 */
	@Override
	protected void handleTableRenderingError(Exception e, ByteArrayOutputStream out) throws Exception {
		// After this returns, renderTable goes on, so the message becomes the table output sent to
		// the interactive table page instead of an error response.
		cv_logger.logInfo("A Visualization error occurred while rendering the table object." + "  " + getStackTrace(e));
		String outStr = "<TABLE><TR><TD WIDTH=\"300px\" BGCOLOR=\"#ffffff\" VALIGN=\"top\">";
		outStr += "<FONT COLOR=\"#FF3300\">";
		outStr += i_i18n.get("svws/error/server/render/part");
		outStr += "<BR/><BR/>";
		outStr += e.toString();
		outStr += "</FONT></TD></TR></TABLE>";
		out.write( outStr.getBytes("UTF-8") );
	}
}
