package com.qualara.peb.svws.util.html;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of an HTML tag, kept in the order they were put; toString renders them as
 * ' NAME="value"' pairs for the open tag.
 */
public class HtmlAttributes extends LinkedHashMap<String, String>
{
    private static final long serialVersionUID = 1L;

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet())
        {
            buffer.append(' ').append(entry.getKey()).append("=\"");
            buffer.append(entry.getValue() == null ? "" : entry.getValue().replace("\"", "&quot;"));
            buffer.append('"');
        }
        return buffer.toString();
    }
}
