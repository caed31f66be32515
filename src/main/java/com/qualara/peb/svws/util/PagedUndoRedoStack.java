package com.qualara.peb.svws.util;

/**
 * This implementation of a push/pop stack should be used to hold PagedIOStream
 * objects. The PagedIOStream can handle memory overflow (there is no need to
 * persist PagedIOStream data to a file handle). PagedIOStream objects are also
 * streaming objects, giving other applications easy access to the stack's data.
 * Use UndoRedoStack<T> for all other objects.
 *
 */
public class PagedUndoRedoStack extends UndoRedoStack<PagedIOStream>{
}
