package oracle.adf.desktopintegration.admintool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Consumer side of a pipe. The caller writes workbook bytes into getOutputStream(), and this
 * thread copies them to the real output, rewriting the workbook params inside
 * xl/sharedStrings.xml. Zip input is rewritten; any other input is passed through unchanged.
 */
public class Excel2007FilterThread extends Thread implements Runnable
{

  /**
   * constructor
   * @param   realOutputStream  the final Excel File output stream.
   * @param   webAppRoot  the new Webapp Root URL. null means don't change it.
   * @param   mode  the new mode: DT, RT, or TST. null means don't change it.
   * @param   quiet  true to suppress verbose output.
   */
  public Excel2007FilterThread(OutputStream realOutputStream, String webAppRoot, String mode, boolean quiet)
  {
    m_webAppRoot = webAppRoot;
    m_mode = mode;
    m_quiet = quiet;

    m_output = realOutputStream;
    m_bufOutput = new BufferedOutputStream(m_output);
    m_pipeOutput = new PipedOutputStream();
    m_bufPipeOutput = new BufferedOutputStream(m_pipeOutput);
    try
    {
      // Connects the pipe. Any failure is recorded and reported by the next checkIOException().
      m_pipeInput = new PipedInputStream(m_pipeOutput);
    }
    catch (IOException ioe)
    {
      // should never get thrown...
      setIOException(ioe);
    }
  }
  
  
  /**
   * Normal thread entry point.
   */
  public void run()
  {
    try
    {
      m_bufPipeInput = new BufferedInputStream(m_pipeInput);
      m_zipInput = new ZipInputStream(m_bufPipeInput);
      
      // A result of 0 means the writer closed the pipe without sending anything, so no output is
      // produced.
      int cbInput = waitForAvailableBytes(m_bufPipeInput);
      if (cbInput == 0)
      {
        return; // no more data coming in...
      }
      // The mark lets the bytes consumed while probing for a zip header be replayed when the input
      // turns out not to be a zip.
      m_bufPipeInput.mark(cbInput);
      ZipEntry zipEntry = m_zipInput.getNextEntry();
      if (null == zipEntry)
      {
        m_bufPipeInput.reset();
        streamUnfiltered(cbInput);
        return;
      }
      // The zip wrapper is created only for zip input, so the close and flush helpers pick the
      // outermost stream that exists.
      m_zipOutput = new ZipOutputStream(m_bufOutput);
      while (zipEntry != null)
      {
        copyZipEntry(zipEntry);
        m_zipInput.closeEntry();
        zipEntry = m_zipInput.getNextEntry();
      }
      if (!m_quiet)
      {
        System.out.println("zip file copied successfully");
      }
      // be sure to consume all remaining bytes on the input pipe...
      while((cbInput = waitForAvailableBytes(m_bufPipeInput))>0)
      {
        m_bufPipeInput.skip(cbInput);
      }
    }
    catch (IOException ioe)
    {
      setIOException(ioe);
    }
    finally
    {
      // The pipe input is closed even after a failure, which is what the writer sees as the reader
      // ending.
      closePipedInput();
    }
  }

  public OutputStream getOutputStream()
  {
    return m_bufPipeOutput;
  }


  /**
   * The order matters. Closing the pipe output gives the thread its end of stream. join() waits
   * until every byte has been copied. Only then is the real output flushed and closed, which
   * writes the zip central directory.
   */
  public void close() throws IOException
  {

    // first shut down the input pipe so we stop processing output...
    try
    {
      m_bufPipeOutput.flush();
    }
    catch (IOException ioe)
    {
      setIOException(ioe);
    }
    closePipedOutput();


    // wait for the thread to process all the remaining pipe output
    try
    {
      join();
    }
    catch (InterruptedException ignore){};

    // now shut down output stream...
    try
    {
      flushRealOutput();
    }
    catch (IOException ioe)
    {
    	setIOException(ioe);
    }
    closeRealOutput();

    // Rethrows the first error recorded by either thread.
    checkIOException();
  }


  /**
   * reports fatal exception synchronously
   */
  public synchronized void checkIOException() throws IOException
  {
    if (m_ioError != null)
    {
      System.out.println(m_ioError);
      throw m_ioError;
    }
  }


  public synchronized void setIOException(IOException ioe)
  {
    // Only the first error is kept; later ones are dropped.
    if (m_ioError == null)
    {
      m_ioError = ioe;
    }
  }


  /**
   * Returns the number of bytes ready, or 0 only at end of stream. available() alone can be 0
   * while more data is still coming.
   */
  private int waitForAvailableBytes(InputStream stream) throws IOException
  {
    int cbAvailable = stream.available();
    if (cbAvailable > 0)
    {
      return cbAvailable;
    }
    stream.mark(1);
    // The read blocks until data arrives or the writer closes the pipe.
    int in = stream.read();
    if (-1 == in)
    {
      // end of file
      return 0;
    }
    else
    {
      // only one byte was returned...
      stream.reset();
      // After reset the byte sits in the buffer, so this returns at least 1.
      return stream.available();
    }
  }

  private void streamUnfiltered(int cbAvailable) throws IOException
  {
    // the entire xlsx is streamed here if it is not ZIP formatted...
    while(cbAvailable > 0)
    {
      int cbToRead = (cbAvailable > BUFFER_LENGTH ? BUFFER_LENGTH : cbAvailable);
      int cbRead = m_bufPipeInput.read(m_buffer, 0, cbToRead);
      m_bufOutput.write(m_buffer, 0, cbRead);
      
      cbAvailable -= cbRead;
      if (cbAvailable == 0)
      {
        cbAvailable = waitForAvailableBytes(m_bufPipeInput);
      }
    }
  }
  
  
  /**
   * Copies the entry's metadata. Size and CRC are set only when known; -1 means unknown.
   */
  private void copyZipEntry(ZipEntry zipEntry) throws IOException
  {
    // copy a new ZipEntry with the same data as the original
    String name = zipEntry.getName();
    ZipEntry copy = new ZipEntry(name);
    copy.setMethod(zipEntry.getMethod());
    
    String comment = zipEntry.getComment();
    if (comment != null)
    {
      copy.setComment(comment);
    }
    byte[] extra = zipEntry.getExtra(); 
    if (extra != null)
    {
      copy.setExtra(extra);
    }
   
    copy.setTime(zipEntry.getTime());
    long size = zipEntry.getSize();
    if (size != -1)
    {
      copy.setSize(size);
    }

    long crcVal = zipEntry.getCrc();
    if (crcVal != -1)
    {
      copy.setCrc(crcVal);
    }
    
    CRC32 crc = new CRC32();

    if (zipEntry.isDirectory())
    {
      if (!m_quiet)
      {
        System.out.println("adding subdirectory entry: " + name);
      }
      // Directory entries carry no data.
      m_zipOutput.putNextEntry(copy);
    }
    else if (name.equalsIgnoreCase("xl/sharedStrings.xml"))
    {
      if (!m_quiet)
      {
        System.out.println("adding workbook params entry: " + name);
      }
      // the params are rewritten, so the old CRC no longer holds: a stored entry needs its CRC
      // before its data, while a deflated one lets the zip stream record the CRC of what is written
      copy.setMethod(ZipEntry.DEFLATED);
      m_zipOutput.putNextEntry(copy);
      copyAndReplaceWorkbookParams(size, crc);
    }
    else
    {
      if (!m_quiet)
      {
        System.out.println("adding file entry: " + name);
      }
      m_zipOutput.putNextEntry(copy);
      copyFileContents(crc);
    }
  }

  private void copyFileContents(CRC32 crc) throws IOException
  {
    int cbRead = 0;
    while ((cbRead = m_zipInput.read(m_buffer, 0, BUFFER_LENGTH)) >= 0)
    {
      writeZipBytes(m_buffer, 0, cbRead, crc);
    }
    return;
  }
  
  
  /**
   * Writes the entry text unchanged, except that the block from the start tag through the end tag
   * is replaced by a rebuilt parameter set. All bytes written are tallied in copySize.
   */
  private void copyAndReplaceWorkbookParams(long uncompressedSize, CRC32 crc) throws IOException
  {
    // the workbook params file is handled here...
    // the buffer is 8192 bytes long.

    int ibStart;
    int cbBuffer;
    int ibFound;
    // number of uncompressed bytes written for this entry
    long copySize = 0;
    
    
    // read in the start-of-workbook-parameters markers and data (if found)...
    
    cbBuffer = 0;
    ibStart = 0;
    int cbShift;
    int cbRead;
    int cbToRead;
    ibFound = -1;
    
    // Each pass appends after the bytes kept from the previous pass, until the start tag is found
    // or the entry ends.
    while((cbToRead = BUFFER_LENGTH-ibStart)>0 && (cbRead=m_zipInput.read(m_buffer, ibStart, cbToRead))>0)
    {
      cbBuffer = ibStart = ibStart + cbRead;
      ibFound = findTagInBuffer(WorkbookParams.WORKBOOK_PARAM_START_TAG_STR, m_buffer, cbBuffer);
      if (ibFound >= 0)
      {
        break;
      }
      
      // The last tag-length-minus-one bytes are kept so a tag split across two reads is still
      // found. For example, with a 20-byte tag and 8192 bytes buffered, 8173 bytes are written and
      // 19 are kept.
      cbShift = WorkbookParams.WORKBOOK_PARAM_START_TAG.length - 1;
      int ibSrc = cbBuffer - cbShift;
      if (ibSrc>0)
      {
        // copy part of the buffer through to the output stream, saving enough
        // characters at the end of the buffer to test for the separator
        copySize += writeZipBytes(m_buffer, 0, ibSrc, crc);
        System.arraycopy(m_buffer, ibSrc, m_buffer, 0, cbShift);
        cbBuffer = ibStart = cbShift;
      }
    }
    
    if (ibFound < 0)
    {
      if (!m_quiet)
      {
        System.out.println("workbook params start tag not found");
      }
      // No start tag was found: the entry is copied unchanged, including any kept tail.
      if (cbBuffer > 0)
      {
        //  brute force write out remaining xml text, including just a part of the start marker...
        copySize += writeZipBytes(m_buffer, 0, cbBuffer, crc);
      }
      return;
    }
    
    // Text before the tag is written as is. params collects the tag and everything after it until
    // the end tag is found.
    copySize += writeZipBytes(m_buffer, 0, ibFound, crc);
    String params = WorkbookParams.WORKBOOK_PARAM_START_TAG_STR;
    ibFound += WorkbookParams.WORKBOOK_PARAM_START_TAG.length;
    cbShift = cbBuffer - ibFound;
    // The bytes after the start tag are moved to the front of the buffer.
    System.arraycopy(m_buffer, ibFound, m_buffer, 0, cbShift);
    cbBuffer = ibStart = cbShift;
    
    // search for the end tag, collecting the parameter data that precedes it
    boolean moreToRead = true;
    
    while (moreToRead)
    {
      ibFound = findTagInBuffer(WorkbookParams.WORKBOOK_PARAM_END_TAG_STR, m_buffer, cbBuffer);
      if (ibFound >= 0)
      {
        break;
      }
      
      cbShift = WorkbookParams.WORKBOOK_PARAM_END_TAG.length - 1;
      int ibSrc = cbBuffer - cbShift;
      if (ibSrc>0)
      {
        params += new String(m_buffer, 0, ibSrc);
        System.arraycopy(m_buffer, ibSrc, m_buffer, 0, cbShift);
        cbBuffer = ibStart = cbShift;

        // Stops collecting once params exceeds the fixed length. The partial text is then written
        // back unchanged.
        if (params.length() > WorkbookParams.WORKBOOK_PARAM_BUFLEN)
        {
          if (!m_quiet)
          {
            System.out.println("workbook params buffer length exceeded");
          }
          break;
        }
      }
      
      cbToRead = BUFFER_LENGTH-ibStart;
      if (cbToRead > 0)
      {
        cbRead=m_zipInput.read(m_buffer, ibStart, cbToRead);
        if (cbRead > 0)
        {
          cbBuffer = ibStart = ibStart + cbRead;
        }
        else
        {
          moreToRead = false;
        }
      }
      
    }
    
    if (ibFound >= 0)
    {
      // ibFound now points just past the end tag; the bytes from there on belong to the remainder.
      ibFound += WorkbookParams.WORKBOOK_PARAM_END_TAG.length;
      params += new String(m_buffer, 0, ibFound);
  
      // replace the buffer contents with a new parameter set created from our command-line args...
      // validate...
      byte [] paramBytes = params.getBytes();
      // Params are rebuilt only when the collected bytes are exactly the fixed length. Otherwise
      // the original text is written back unchanged.
      if (paramBytes.length == WorkbookParams.WORKBOOK_PARAM_BUFLEN)
      {
        WorkbookParams wbParams = new WorkbookParams(paramBytes);
        if (m_mode != null && ! wbParams.getMode().equals(m_mode))
        {
          wbParams.setMode(m_mode);
          if (!m_quiet)
          {
            System.out.println("set workbook mode to " + m_mode);
          }
        }
        if (m_webAppRoot != null)
        {
          wbParams.setAppRoot(m_webAppRoot);
          if (!m_quiet)
          {
            System.out.println("set workbook application root to " + m_webAppRoot);
          }
        }
        // set session id to a blank value
        wbParams.setSessionId(" ");
        if (!m_quiet)
        {
          System.out.println("workbook params replaced");
        }
        params = new String(wbParams.getBuffer());
      }
      else if (!m_quiet)
      {
        System.out.println("incorrect workbook params buffer length");
      }
      cbShift = cbBuffer - ibFound;
      System.arraycopy(m_buffer, ibFound, m_buffer, 0, cbShift);
      cbBuffer = ibStart = cbShift;
    }
    else if (!m_quiet)
    {
      System.out.println("workbook params end tag not found");
    }

    // copy the params to the output stream...
    byte [] paramBytes = params.getBytes();
    copySize += writeZipBytes(paramBytes, 0, paramBytes.length, crc);
    
    // copy the remainder to the output stream
    while(moreToRead)
    {
      cbToRead = BUFFER_LENGTH-ibStart;
      if (cbToRead > 0)
      {
        cbRead=m_zipInput.read(m_buffer, ibStart, cbToRead);
        if (cbRead > 0)
        {
          cbBuffer = ibStart + cbRead;
        }
        else
        {
          moreToRead = false;
        }
      }
      copySize += writeZipBytes(m_buffer, 0, cbBuffer, crc);
      cbBuffer = ibStart = 0;
    }
    // Flushes bytes that were left behind when the input ended before the end tag.
    if (cbBuffer > 0)
    {
      copySize += writeZipBytes(m_buffer, 0, cbBuffer, crc);
    }  
    
    // compare the written size with the size recorded in the original entry
    if (uncompressedSize != -1 && uncompressedSize != copySize)
    {
      if (!m_quiet)
      {
        System.out.println("incorrect workbook parameters file size");
      }
    }
    return;
  }

  /**
   * Returns len so callers can add it to their running byte count.
   */
  private int writeZipBytes(byte[] bytes, int offset, int len, CRC32 crc) throws IOException
  {
    m_zipOutput.write(bytes, offset, len);
    crc.update(bytes, offset, len);
    return len;
  }
  
  // returns the location of the tag as a byte offset from the start of the buffer.
  private static int findTagInBuffer(String tag, byte[] buffer, int count	) throws IOException
  {
    // decode as ISO-8859-1, one char for each byte, so that the char offset of the tag is its byte offset,
    // even when the buffer starts or ends inside a multi-byte UTF8 character...
    //
    String temp = new String(buffer, 0, count, "ISO-8859-1");
    return temp.indexOf(tag);
  }

  
  private void closeOutputStream(OutputStream stream)
  {
    if (stream != null)
    {
      try
      {
        stream.close();
      }
      catch (IOException ioe)
      {
        setIOException(ioe);
      }
    }
  }


  private void closeInputStream(InputStream stream)
  {
    if (stream != null)
    {
      try
      {
        stream.close();
      }
      catch (IOException ioe)
      {
        setIOException(ioe);
      }
    }
  }


  /**
   * Closing the buffered wrapper also closes the pipe under it. The nulled fields make repeated
   * calls do nothing.
   */
  private void closePipedOutput()
  {
    if (m_bufPipeOutput != null)
    {
      closeOutputStream(m_bufPipeOutput);
      m_bufPipeOutput = null;
      m_pipeOutput = null;
    }
  }


  /**
   * Only the outermost existing wrapper is closed, since it closes the streams it wraps.
   */
  private void closePipedInput()
  {
    if (m_zipInput != null)
    {
      closeInputStream(m_zipInput);
      m_zipInput = null;
      m_bufPipeInput = null;
      m_pipeInput = null;
    }
    else if (m_bufPipeInput != null)
    {
      closeInputStream(m_bufPipeInput);
      m_bufPipeInput = null;
      m_pipeInput = null;
    }
    else if (m_pipeInput != null)
    {
      closeInputStream(m_pipeInput);
      m_pipeInput = null;
    }
  }

  
  /**
   * Closing the zip stream writes the archive trailer before the file stream is closed.
   */
  private void closeRealOutput()
  {
    if (m_zipOutput != null)
    {
      closeOutputStream(m_zipOutput);
      m_zipOutput = null;
      m_bufOutput = null;
      m_output = null;
    }
    else if (m_bufOutput != null)
    {
      closeOutputStream(m_bufOutput);
      m_bufOutput = null;
      m_output = null;
    }
    else if (m_output != null)
    {
      closeOutputStream(m_output);
      m_output = null;

    }
  }
  
  
  private void flushRealOutput() throws IOException
  {
    if (m_zipOutput != null)
    {
      m_zipOutput.flush();
    }
    else if (m_bufOutput != null)
    {
      m_bufOutput.flush();
    }
  }
  
  // client owned output pipe
  private PipedOutputStream m_pipeOutput =  null;
  private BufferedOutputStream m_bufPipeOutput = null;

  private IOException m_ioError = null;
  
  private PipedInputStream m_pipeInput =  null;
  private BufferedInputStream m_bufPipeInput = null;
  private ZipInputStream m_zipInput = null;
  
  // underlying final real output
  private OutputStream m_output = null;
  private BufferedOutputStream m_bufOutput = null;
  private ZipOutputStream m_zipOutput = null;

  
  private static int BUFFER_LENGTH = 8192;
  /**
   * Shared working buffer, used only by the filter thread.
   */
  private byte[] m_buffer = new byte[BUFFER_LENGTH];


  private String m_webAppRoot = null;
  private String m_mode = null;
  private boolean m_quiet = false;
}
