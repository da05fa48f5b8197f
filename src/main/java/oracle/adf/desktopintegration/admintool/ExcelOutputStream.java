/*
 * Writes are forwarded into the pipe of an Excel2007FilterThread, which rewrites the workbook onto
 * the file stream on its own thread. Errors are recorded with setIOException on either side and
 * rethrown by checkIOException, so a failure on the filter thread surfaces on the caller's next
 * write, flush or close.
 */
package oracle.adf.desktopintegration.admintool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ExcelOutputStream extends OutputStream
{
  // forwards all written bytes to an Excel2007FilterThread, which rewrites the workbook into the file output

  
  public ExcelOutputStream(FileOutputStream fileOutput, String webRootUrl, String mode, boolean quiet)
  {
    m_filter = new Excel2007FilterThread(fileOutput, webRootUrl, mode, quiet);
    try
    {
      // Pipe setup in the filter's constructor may already have recorded an error; if so, the
      // thread is not started and only a message is printed.
      m_filter.checkIOException();
      m_filter.start();
    }
    catch (IOException ex)
    {
      System.out.println("Can not complete the workbook deployment.");
    }
    
  }
  
  @Override
  public void close() throws IOException
  {
    // Flushes the pipe, waits for the filter thread to drain it, closes the file output, then
    // rethrows the first recorded error.
    m_filter.close();
  }

  @Override
  public void flush() throws IOException
  {
    m_filter.checkIOException();
    try
    {
      m_filter.getOutputStream().flush();
    }
    catch (IOException ioe)
    {
      // Only the first recorded error is kept, so later calls keep rethrowing this one.
      m_filter.setIOException(ioe);
      throw ioe;
    }
  }

  @Override
  public void write(int b) throws IOException
  {
    m_filter.checkIOException();
    try
    {
      m_filter.getOutputStream().write(b);
    }
    catch (IOException ioe)
    {
      m_filter.setIOException(ioe);
      throw ioe;
    }
  }

  @Override
  public void write(byte[] b) throws IOException
  {
      write(b, 0, b.length);
  }
  
  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    m_filter.checkIOException();
    try
    {
      m_filter.getOutputStream().write(b, off, len);
    }
    catch (IOException ioe)
    {
      m_filter.setIOException(ioe);
      throw ioe;
    }
  }

  
  private Excel2007FilterThread m_filter = null;
  private boolean m_quiet = false;
}
