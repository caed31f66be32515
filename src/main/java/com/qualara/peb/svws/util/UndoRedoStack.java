package com.qualara.peb.svws.util;

import java.util.ArrayList;

/**
 * Provides an undo/redo stack with the max undo depth. The class is not thread save.
 *
 * @param <T> the type;
 */
public class UndoRedoStack<T>{

    /** The max undo depth i.e. number of undo steps **/
    private static final int MAX_UNDO_DEPTH = 15;

    private ArrayList<T> i_stack = new ArrayList<T>();

    private int i_index = -1;

    /**
     * Pop undo object out of stack (without removing it from the stack).
     * @return the previous object
     * @throws IndexOutOfBoundsException when there is none; the position stays where it was
     */
    public T undo()
    throws IndexOutOfBoundsException
    {
        i_index--;
        if(i_index < 0)
        { 
            i_index++;
            throw new IndexOutOfBoundsException("Undo operation is out of bounds.");
        }

        return i_stack.get(i_index);
    }

    /**
     * Pop redo object out of stack (without removing it from the stack).
     * @return the next object
     * @throws IndexOutOfBoundsException when there is none; the position stays where it was
     */
    public T redo()
    throws IndexOutOfBoundsException
    {
        i_index++;
        if(i_index > (i_stack.size() - 1))
        {
            i_index--;
            throw new IndexOutOfBoundsException("Redo operation is out of bounds.");
        }
        return i_stack.get(i_index);
    }

    /**
     * @return the object at the current position
     * @throws Exception
     */
    T current() throws Exception
    {
        return i_stack.get(i_index);
    }

    /**
     * Discards and disposes any redo entries, then pushes the object, dropping and
     * disposing the oldest entry once the max undo depth is exceeded.
     * @param o object in stack	 
     */
    public void push(T o)
    {
        int numPops = i_stack.size() - i_index - 1;
        if(numPops > 0)
        {
            for(int i=0; i<numPops; i++)
            {
                dispose(pop());
            }
        }

        i_index++;

        add(o);

        if(i_stack.size() > MAX_UNDO_DEPTH)
        {
            dispose(i_stack.remove(0));
            i_index--;
        }
    }

    /**
     * @param o object to append
     */
    void add(T o)
    {
        i_stack.add(o);
    }

    /**
     * @return the removed top object
     */
    private T pop()
    {
        return i_stack.remove(i_stack.size()-1);
    }

    /**
     * Removes and disposes all objects in the stack.
     * @throws Exception
     */
    public void disposeAll()
    throws Exception
    {
        int itemCount = i_stack.size();
        for(int i=0; i<itemCount; i++)
        {
            T item = pop();
            dispose(item);
        }
        i_index = -1;
    }

    /**
     * Closes the item if it is a PagedIOStream.
     * @param item
     */
    public void dispose(T item)
    {
        if(item != null)
        {
            if(item instanceof PagedIOStream)
            {
                PagedIOStream pis = (PagedIOStream)item;
                pis.close();
            }
        }
    }

    public int size()
    {
        return i_stack.size();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize()
    throws Throwable
    {
        disposeAll();
    }
    
}
