/*
 * Presents an SVWSDataItem together with a Visualization as an exportable table entry. The item's
 * label serves as both procedure name and description, and the Visualization is the export source.
 * The export width comes from the Visualization's output width. Text contents, rendered image and
 * selected cells are null, and all layers export without separate pages or a page break.
 */
package com.qualara.peb.svws.engine;

import com.qualara.shared.export.table_export.common.ISpssExportable;
import com.qualara.vis.Visualization;
import com.qualara.vis.exception.VisualizationException;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.util.ArrayList;

public class SVWSExportTableItem implements ISpssExportable
{

	public SVWSExportTableItem(SVWSDataItem item, Visualization vis)
	{
		i_svwsItem = item;
		i_vis = vis;
	}

	@Override
	public ExportItemType getExportItemType()
	{
		return ExportItemType.eTable;
	}

	@Override
	public String getExportTextContents() 
	{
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
		FontRenderContext frc = new FontRenderContext(null, true, false);
		try
		{
			// Three is added to the output width, so 200 becomes 203; on a VisualizationException
			// the stack trace prints and the last stored width is returned.
			mWidth =  i_vis.getOutputWidth(frc) + 3;
		}
		catch (VisualizationException e)
		{
			e.printStackTrace();
		}
		return mWidth;
	}

	@Override
	public Object getExportSource()
	{
		return i_vis;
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
	private Visualization i_vis;
	/**
	 * Holds the most recent successful width, 0 until getExportWidth first succeeds.
	 */
	private int mWidth = 0;
}
