package com.qualara.peb.svws.util;

import java.util.ArrayList;
import java.util.HashMap;

public class Outliner
{
	ArrayList<HashMap<Integer, Integer>> i_branches = new ArrayList<HashMap<Integer, Integer>>();
	private String i_prefix = "";

	private HashMap<Integer, Integer> newBranch()
	{
		HashMap<Integer, Integer> branch = new HashMap<Integer, Integer>();
		branch.put(0, i_branches.size());
		i_branches.add(branch);
		return branch;
	}

	/**
	 * Returns the next dotted outline id for the given level. Level 0, or a
	 * first item at any level, starts a new branch; deeper levels count within
	 * the latest branch, from 1 under each item of the level above.
	 */
	public String nextItemId(int level)
	{
		HashMap<Integer, Integer> branch = null;
		if (level == 0 || i_branches.isEmpty())
		{
			branch = newBranch();
		}
		else
		{
			branch = i_branches.get(i_branches.size() - 1);
		}

		if (branch.get(level) == null)
		{
			branch.put(level, 1);
		}
		else
		{
			branch.put(level, branch.get(level) + 1);
		}
		// a new item restarts the numbering of the levels below it
		branch.keySet().removeIf(deeper -> deeper > level);

		int i = 0;
		String id = "";
		for (i = 0; i <= level; i++)
		{
			Integer index = branch.get(i);
			id += index + ".";
		}
		if (i > 1)
		{
			id = id.substring(0, id.length() - 1);
		}
		
		return i_prefix+id;
	}

	public void setPrefix(String prefix)
	{
		this.i_prefix = prefix;
		
	}
	
	public void clear()
	{
		i_branches.clear();
		i_prefix = "";
	}
}
