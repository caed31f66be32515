/*
 * Presents an SVWSDataItem as an exportable text entry whose contents come from getMarkupAsString.
 * For text items read from a markup file, figure and non-breaking spaces arrive as "&nbsp;". The
 * label gives the procedure name and description, while source, image and selected cells are null.
 * Contents and width each reread the markup on every call.
 */
package com.qualara.peb.svws.engine;

import com.qualara.shared.export.table_export.common.ISpssExportable;

import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.ArrayList;

public class SVWSExportTextItem implements ISpssExportable
{

	public SVWSExportTextItem(SVWSDataItem item)
	{
		i_svwsItem = item;
	}

	@Override
	public ExportItemType getExportItemType()
	{
		return ExportItemType.eText;
	}

	@Override
	public String getExportTextContents() 
	{
		try
		{
			// On an IOException the stack trace prints and null is returned, so callers must
			// accept missing text.
			return i_svwsItem.getMarkupAsString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public RenderedImage getExportRenderedImage()
	{
		return null;
	}

	@Override
	public int getExportAlignment()
	{
		return 0;
	}

	@Override
	public double getExportWidth()
	{
		try
		{
			// The width is the character count of the converted markup, entities included, so
			// "a&nbsp;b" counts 8. It is 0 on a read failure.
			return i_svwsItem.getMarkupAsString().length();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public Object getExportSource()
	{
		// Unlike the table entry, which hands out its Visualization, a text entry has no source
		// object.
		return null;
	}

	@Override
	public boolean isExportAllLayers()
	{
		return true;
	}

	@Override
	public boolean isExportAllLayersOnSeparatePages()
	{
		return false;
	}

	@Override
	public ArrayList<ArrayList<Rectangle2D>> getSelectedCells()
	{
		return null;
	}
	
	@Override
	public String getProcedureName()
	{
		return i_svwsItem.getLabel();
	}

	@Override
	public String getDescription()
	{
		return i_svwsItem.getLabel();
	}

	@Override
	public boolean getPageBreak()
	{
		return false;
	}

	
	
	private SVWSDataItem i_svwsItem;

}
