package com.qualara.peb.svws.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An input/output stream implementation that stores nearly all of the data in
 * memory but stores some of the data in a temporary file once the buffer is
 * full. A PagedIOStream implements both the input and output side of TCP-style
 * stream, where you write data at the end of the file. There is no support for
 * random access i/o, rather a PagedIOStream will help you transfer data across
 * layers in a packetizing network.
 */
public class PagedIOStream
{
	public static final String COPYRIGHT = "Copyright Example Corp. 2002-2007, All rights reserved"; //$NON-NLS-1$

	protected static final String TEMP_FILE_PREFIX = "RSPIO"; //$NON-NLS-1$
	protected static final String TEMP_FILE_EXTENSION = ".TMP"; //$NON-NLS-1$

    /** read/write buffer */
    protected byte ivBuffer[];
    
    /** actual data size or valid write data count */
    protected int ivCount;
    
    /** read position */
    protected int ivPos;
    
    /** beginning offset of buffer */
    protected int ivBufOffset;
    
    /** flag indicating the buffer has been modified */
    protected boolean ivDirty;
    
    /** buffer data length */
    protected int ivBufLen;
    
    /** single byte buffer */
    protected byte[] ivByteBuf = new byte[1];
    
   /**
     * Maximum number of bytes to hold in memory. When the amount exceeds this
     * size, data is moved to a temporary file on disk.
     */
	private int ivMaxBufferSize;

	/** temp file object used when data must be written to disk */
	private File ivFile;

	/** file IO object used when data has been written to disk */
	private RandomAccessFile ivFileData;

	/** close resources and flag stream closed */
	private boolean ivIsClosed = false;

	/** closing requested, waiting for all open streams to close */
	private boolean ivIsClosePending = false;

	/** count of streams using the IO resources */
	private int ivOpenStreamCount = 0;

	 /** Create a new PagedIOStream. */
    public PagedIOStream()
	{
		this(4096, 32768);
    }
    
    /** construct from an input stream; a failing read is thrown */
    public PagedIOStream(InputStream is) throws IOException
    {
    	this(4096, 32768);

    	byte[] b = new byte[1024];
    	int length = 1;
    	
    	try
		{
			while (length > 0)
			{
				 length = is.read(b);
				 if (length > 0)
					 write(b, 0, length);
			}
		}
		catch (IOException e)
		{
			throw e;
		}
    }

    /**
     * Create a new PagedIOStream with specified buffer size(s).
     * 
     * @param initialSize
     *            size of the initial memory buffer
     * @param maximumSize
     *            size to allow in memory before using a temp file
     */
	public PagedIOStream(int initialSize, int maximumSize)
	{
		ivBuffer = new byte[initialSize];
		ivMaxBufferSize = maximumSize;
	}

	/**
	 * Create a new PagedIOStream that uses an existing file as its backing
	 * storage.
	 * 
	 * @param srcFile
	 *            source file
	 * @param maximumSize
	 *            size of the memory buffer
	 * @throws IOException
	 */
    public PagedIOStream(File srcFile, int maximumSize)
			throws IOException
	{
		this(maximumSize, maximumSize);

		// open the source file directly as backing storage
		ivFileData = new RandomAccessFile(srcFile, "rw"); //$NON-NLS-1$
		ivCount = (int) ivFileData.length();
		// the buffer starts empty at the end of the file, where writes append
		ivBufOffset = ivCount;
	}

    /**
	 * Returns the temporary file associated with this paged io stream, or
	 * <code>null</code> if a temp file was never
	 * used (i.e. the stream is entirely in memory).
	 * 
	 * @return temp file, or null if never needed
	 */
	public File getFile()
	{
		return ivFile;
	}

	/**
	 * Closes the resources used by this streaming object. This will be
	 * performed immediately if there are no open input streams on this object,
	 * otherwise it will be deferred until all open streams have been closed.
	 */
	public synchronized void close()
	{
		if (ivOpenStreamCount == 0)
			releaseResources();
		else
			ivIsClosePending = true;
	}

    /**
     * Tests whether or not the stream has been closed and all of its resourses
     * deallocated.
     * 
     * @return true if closed, else false
     */
    public boolean isClosed()
	{
		return ivIsClosed;
	}

	/**
	 * Get an input stream to the paged data. If the entire contents of the
	 * stream can be held in memory, an in-memory input stream will be returned.
	 * 
	 * @return an InputStream to read ths stream, or null if closed
     * @throws IOException
	 */
	public synchronized InputStream getInputStream() throws IOException
	{
		if (!ivIsClosed)
		{
			ivOpenStreamCount++;

			// flush to the buffer or file
			flush();

			return new PagedInputStream(this);
		}
		else
			return null;
	}

	/**
	 * Called by an InputStream object associated with this IO stream when the
	 * InputStream is closed.
	 */
    protected synchronized void inputStreamClosed()
	{
		ivOpenStreamCount--;

		if ((ivOpenStreamCount == 0) && ivIsClosePending)
			releaseResources();
	}

	/**
	 * Closes all file and memory resources associated with this PagedIOStream.
	 */
	private void releaseResources()
	{
		try
		{
			if (ivFileData != null)
			{
				ivFileData.close();
				ivFileData = null;
			}

			if (ivFile != null)
			{
				ivFile.delete();
				ivFile = null;
			}

			if (ivBuffer != null)
				ivBuffer = null;
			
			ivIsClosed = true;
		}
		catch (IOException e)
		{
			// do nothing
		}
    }
    
	/** get output stream for writing to this object */
	public OutputStream getOutputStream() throws IOException
	{
		seek(length());

		return new PagedOutputStream(this);
	}

    /** 
     * get the current stream length 
     * @return number of bytes in the stream
     */
    public int length()
    {
        return ivCount;
    }

    /** 
     * get the current file position 
     * @return current file position
     */
    public int position() throws IOException
    {
        return ivPos;
    }

    /** 
     * seek to a position in the file
     * @param pos file position
     */
    public void seek(int pos) throws IOException
    {
		if ((pos < ivBufOffset || pos > ivBufOffset + ivBuffer.length))
		{
	        // flush in-buffer data to memory
	        if (ivDirty)
				flushBuffer();

	        // position this buffer to the requested location
	        ivBufOffset = pos;
            ivBufLen = 0;
            
			ivFileData.seek(pos);
        }

        ivPos = pos;
    }

	/**
	 * Resource cleanup in case the file was forgotten.
	 */
	protected void finalize()
	{
		releaseResources();
	}

	/**
	 * Check the in-memory buffer to see if it is time to move to a file
	 * storage.
	 * 
	 * @param sizeRequested
	 *            size required to write more data
	 * @throws IOException
	 */
	protected void checkMemoryOverflow(int sizeRequested) throws IOException
	{
		if (ivFileData != null)
			return;

		if ((ivBuffer.length < ivMaxBufferSize)
				&& (ivPos + sizeRequested > ivBuffer.length))
		{
			int newlen = ivBuffer.length;
			while (newlen < ivPos + sizeRequested)
				newlen *= 2;

			if (newlen > ivMaxBufferSize)
				newlen = ivMaxBufferSize;
			byte newbuf[] = new byte[newlen];
			System.arraycopy(ivBuffer, 0, newbuf, 0, ivCount);
			ivBuffer = newbuf;
		}

		if (ivPos + sizeRequested > ivMaxBufferSize)
		{
			// exceeded memory buffer threshold
			// spill to tmp file, unless already spilled
			ivFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_EXTENSION);
			ivFile.deleteOnExit();
			ivFileData = new RandomAccessFile(ivFile, "rw"); //$NON-NLS-1$
		}
    }

    /**
     * read from the file and return length
     */
    protected synchronized int readFileData(int fileOffset, byte b[], int bufferOffset, int len)
        throws IOException
    {
        // read the data
        ivFileData.seek(fileOffset);

        return ivFileData.read(b, bufferOffset, len);
    }

    /**
     * Writes the specified byte to this stream.
     * @param   b   the byte to be written.
     */
    public void write(int b) throws IOException
    {
        ivByteBuf[0] = (byte) b;
        write(ivByteBuf, 0, 1);
    }

    /**
     * write bytes
     * @param   b   byte array
     */
    public void write(byte b[]) throws IOException
    {
        write(b, 0, b.length);
    }

    /**
     * Optimized write byt full buffer transfers
     *
     */
    public void write(byte b[], int off, int len) throws IOException
    {
        // special case for zero length write
        if (len == 0)
            return;
            
        // only open append writes are supported.
        if (ivPos != ivCount)
            throw new IOException("Only appending data is supported."); //$NON-NLS-1$
            
        // make sure we do not exceed memory buffer threshold
        checkMemoryOverflow(len);
        
		if (len > ivBuffer.length)
		{
			flushBuffer(); // force buffer flush
			ivFileData.seek(ivPos); // a read may have moved the file pointer
			ivFileData.write(b, off, len); // write to file
			ivPos += len;
			ivCount += len;
			ivBufOffset = ivPos;
			return;
		}
		else
		{
			// check if fractional amount of data can fit in buffer.
			// Need to re-position buffer if not.
			int remainingLen = ivBuffer.length - (ivPos - ivBufOffset);
			if (len > remainingLen)
			{
				flushBuffer();
				ivBufOffset = ivPos;
			}
			
			// copy data from incoming buffer into output buffer
			int targetOff = ivPos - ivBufOffset;
			if(len <= 2)
			{
			    ivBuffer[targetOff] = b[off];
			    if (len == 2)
			        ivBuffer[targetOff+1] = b[off+1];
			}
			else
			    System.arraycopy(b, off, ivBuffer, targetOff, len);
			
			ivPos += len;
			ivBufLen += len;
			if (ivPos > ivCount)
			    ivCount = ivPos;
			ivDirty = true;
        }
    }

    /**
     * Flush the internal buffer
     */
    private void flushBuffer() throws IOException
    {
        if (ivBufLen > 0)
        {            
            ivFileData.seek(ivBufOffset);
            ivFileData.write(ivBuffer, 0, ivBufLen);
            ivBufOffset += ivBufLen;
            ivBufLen = 0;
            ivDirty = false;
        }
    }
    
    /**
     * Flush the stream. If a temp file is in use, buffered data is written to it;
     * an in-memory stream is left unchanged.
     */
    public void flush() throws IOException
    {
		if (ivDirty && ivFileData != null)
			flushBuffer();
    }

	public 	class PagedOutputStream extends OutputStream
	{
		private PagedIOStream ivIOStream;

		protected PagedOutputStream(PagedIOStream ioStream)
		{
            super();
			
			ivIOStream = ioStream;
		}
		
		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(int)
		 */
		public void write(int b) throws IOException
		{
			ivIOStream.write(b);
		}
	
		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[])
		 */
		public void write(byte[] b) throws IOException
		{
			ivIOStream.write(b);
		}
	
		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		public void write(byte[] b, int off, int len) throws IOException
		{
			ivIOStream.write(b, off, len);
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#flush()
		 */
		public void flush() throws IOException
		{
			ivIOStream.flush();
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#close()
		 */
		public void close() throws IOException
		{
			ivIOStream.flush();
		}

		public int length()
		{
			return ivIOStream.length();
		}

	}

	/**
	 * This input stream class will read data in blocks to increase performance
	 * over sequential full stream reads.
     */
	public 	class PagedInputStream extends InputStream
	{
        private PagedIOStream ivIOStream;
    
        /** read buffer */
        protected byte ivBuffer[] = null;
        
        /** positional pointer */
        protected int ivPos = 0;
        
        /** beginning offset of buffer */
        protected int ivBufOffset = 0;
        
        /** buffer data length */
        protected int ivBufLen = 0;
        
        /** single byte buffer */
        protected byte[] ivByteBuf = new byte[1];
        
		protected PagedInputStream(PagedIOStream ioStream)
		{
            super();
			
			ivIOStream = ioStream;
			if (ivIOStream.ivFileData == null)
			{
				// no temp file, read only from memory
				ivBuffer = ivIOStream.ivBuffer;
				ivBufLen = ivIOStream.ivBufLen;
			}
			else
			{
				// buffer data from temp file
				ivBuffer = new byte[ivIOStream.ivBuffer.length];
			}
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		public int read() throws IOException
		{
            int result = read(ivByteBuf, 0, 1);
            if(result > 0)
                result = ivByteBuf[0] & 0xff;

			return result;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[])
		 */
		public int read(byte[] b) throws IOException
		{
			return read(b, 0, b.length);
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		public int read(byte[] b, int off, int len) throws IOException
		{
			int n;
			for (n = 0; n < len && ivPos < PagedIOStream.this.ivCount; )
			{
				int n1 = read1(b, off + n, len - n);
				if (n1 <= 0)
					break;
				n += n1;
			}

            return n > 0 ? n : -1;
		}

		private int read1(byte[] b, int off, int len) throws IOException
		{
            // check if we must fill the buffer with file data
			if (ivPos < ivBufOffset || ivPos >= ivBufOffset + ivBufLen)
			{
				if (len > ivBuffer.length)
				{
					// when the request size is larger than buffer, do not
					// use the buffer. This is better for reading longer
					// sequences of data. Example is when data is read from
					// file in chunks.
					int readlen = PagedIOStream.this.readFileData(ivPos, b, off, len);
					if (readlen > 0)
						ivPos += readlen;
					return readlen;
				}

				// fill the buffer with data from the file
				ivBufOffset = ivPos;
				ivBufLen = PagedIOStream.this.readFileData(ivPos, ivBuffer, 0, ivBuffer.length);
				if (ivBufLen < 0)
					return -1;
			}
            
            // move buffered data to the caller's buffer
			int avail = ivBufOffset + ivBufLen - ivPos;
			int cnt = (avail < len) ? avail : len;
			int srcOff = ivPos - ivBufOffset;
            if(cnt <= 2)
            {
                b[off] = ivBuffer[srcOff];
                if(cnt == 2)
                    b[off+1] = ivBuffer[srcOff+1];
            }
            else
                System.arraycopy(ivBuffer, srcOff, b, off, cnt);
			ivPos += cnt;
			return cnt;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#skip(long)
		 */
		public long skip(long n) throws IOException
		{
			if (ivPos + n > PagedIOStream.this.ivCount)
				n = PagedIOStream.this.ivCount - ivPos;

			if (n < 0)
				n = 0;
			ivPos += n;

			return n;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#available()
		 */
		public int available() throws IOException
		{
			return PagedIOStream.this.ivCount - ivPos;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#close()
		 */
		public void close() throws IOException
		{
			ivIOStream.inputStreamClosed();
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#mark(int)
		 */
		public synchronized void mark(int readlimit)
		{
			// not supported
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#reset()
		 */
		public synchronized void reset() throws IOException
		{
			throw new IOException("mark/reset not supported"); //$NON-NLS-1$
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#markSupported()
		 */
		public boolean markSupported()
		{
			return false;
		}
	}
}
