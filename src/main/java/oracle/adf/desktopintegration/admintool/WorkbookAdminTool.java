package oracle.adf.desktopintegration.admintool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class WorkbookAdminTool
{

  public static int BUFFER_SIZE = 8192;

  // class members used to parse command line arguments
  private static final int PARAM_COUNT = 5;
  private static final int WORKBOOK = 0;
  private static final int ROOT = 1;
  private static final int MODE = 2;
  private static final int OUTPUT = 3;
  private static final int QUIET = 4;

  /**
   * Indexed by the WORKBOOK..QUIET constants. A null entry means the option was not given.
   */
  private static String[] m_cmdArgs = new String[PARAM_COUNT];

  private static final String[] FULL_ARG_TOKEN =
  {"-workbook", "-root", "-mode", "-out", "-quiet" };
  private static final String[] SHORT_ARG_TOKEN =
  {"-w", "-r", "-m", "-o", "-q" };
  private static final String HELP_ARG = "-help";
  private static final String H_ARG = "-h";


  /**
   * Program entry point.
   */
  public static void main(String[] args)
  {
    printDeprecationWarning();

    if (parseArgs(args))
    {
      // run the tool
      new WorkbookAdminTool().deploy();
    }
    else
    {
      // print usage
      usage();
    }
  }

  public WorkbookAdminTool()
  {
  }


  /**
   * Open the Excel workbook and the output file and update it.
   */
  public void deploy()
  {
    FileInputStream fileInput = null;
    FileOutputStream fileOutput = null;
    ExcelOutputStream stream = null;

    try
    {
      // open the Excel workbook as a read stream
      try
      {
        fileInput = new FileInputStream(getCommandArg(WORKBOOK));
      }
      catch (IOException exIn)
      {
        System.out.println("Error: Can not open the Excel workbook.");
        System.out.println(exIn.toString());
        exIn.printStackTrace();
        // A bare exception jumps to the single outer failure message; the detail has already been
        // printed.
        throw new Exception();
      }

      // create the write stream for the output file
      try
      {
        fileOutput = new FileOutputStream(getCommandArg(OUTPUT));
      }
      catch (IOException exOut)
      {
        System.out.println("Error: Cannot write to the output file.");
        System.out.println(exOut.toString());
        exOut.printStackTrace();
        throw new Exception();
      }
      
      // initialize the output stream with the model data
      stream = new ExcelOutputStream(fileOutput,
                                      getCommandArg(ROOT),
                                      getCommandArg(MODE), 
                                      getCommandArg(QUIET)=="t");

      // read the Excel input file and write to the stream
      try
      {
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
  
        // read returns -1 at end of file.
        while ((len = fileInput.read(buf)) > 0)
        {
          stream.write(buf, 0, len);
        }
      }
      catch (IOException exWrite)
      {
        System.out.println("Error: Cannot process the Excel workbook.");
        System.out.println(exWrite.toString());
        exWrite.printStackTrace();
        throw new Exception();
      }
    }
    catch (Exception ex)
    {
      System.out.println("Error: Unable to deploy the Excel workbook.");
    }
    finally
    {
      try
      {
        if (fileInput != null)
        {
          fileInput.close();
        }
        if (stream != null)
        {
          // Closing the stream waits for the filter thread and completes the output zip.
          stream.close();
        }
      }
      catch (IOException exClose)
      {
        System.out.println("Error: Cannot close file stream.");
        System.out.println(exClose.toString());
        exClose.printStackTrace();
      }
    }
  }


  /**
   * Parses arguments passed on the command line.
   * @param args command line arguments
   * @return <code>true</code> if the argument parsing was successful
   */
  private static boolean parseArgs(String[] args)
  {
    int len = args.length;

    // Fewer than two tokens, or a leading help flag, prints usage.
    if (len < 2 ||
       args[0].equals(HELP_ARG) || args[0].equals(H_ARG))
    {
      return false; // print usage
    }

    for (int j = 0; j < len; j++)
    {
      int index = findArgTokenIndex(args[j]);

      // The quiet flag takes no value.
      if (index == QUIET)
      { 
        setCommandArg(index, "t");
        continue;

      }

      // An unknown token makes the whole command line invalid.
      if (index <= -1)
      {
        return false;
      }
      else if (++j < len)
      {
        String value = args[j];

        // validate the subsequent token
        if (findArgTokenIndex(value) < 0)
        {
          setCommandArg(index, value);
        }
        else
        {
          // A value that is itself a flag leaves the option empty. The flag is then re-read on the
          // next pass, and the empty value is later treated as missing. A flag given last with no
          // value is left unset. A repeated flag keeps its last value.
          setCommandArg(index, "");
          // the token is processed as the next argument
          j--;
        }
      }
    }

    // we have the command line args, now check to make sure all the ones we need ar there...
    boolean missingArg = false;
    for (int i=0; i<PARAM_COUNT; i++)
    {
        if (m_cmdArgs[i] == null || m_cmdArgs[i].length() == 0)
        {
          // Only the workbook and output paths are required.
          if ((i == WORKBOOK) || (i == OUTPUT))
          {
            System.out.println("Error: missing value for argument " + FULL_ARG_TOKEN[i] + ".");
            missingArg = true;
          }
          else if (i != QUIET)
          {
            System.out.println("Warning: missing value for argument " + FULL_ARG_TOKEN[i] + ". This option is ignored.");
            // Optional options with no value are reset to null, which the filter treats as "don't
            // change".
            m_cmdArgs[i] = null;
          }
        }
    }
        
    return (missingArg == false);
  }


  /**
   * Parses a token from the command line.
   * @param arg a command line argument token
   * @return the integer position of the token as used from the command line
   */
  private static int findArgTokenIndex(String arg)
  {
    int index = -1;
    for (int j = 0; j < PARAM_COUNT; j++)
    {
      if (arg.equals(FULL_ARG_TOKEN[j]) ||
          arg.equals(SHORT_ARG_TOKEN[j]))
      {
        index = j;
        break;
      }
    }

    return index;
  }

  
  private static void printDeprecationWarning()
  {
    System.out.println();
    System.out.println("Warning: The Workbook Administration Tool has been deprecated. This tool may be removed in a future release.");
    System.out.println();
  }


  /**
   * Prints command line usage help.
   */
  private static void usage()
  {
    System.out.println();
    System.out.println("Oracle ADF 11g Desktop Integration - " +
                       "Workbook Administration Tool Usage:");
    System.out.println();
    System.out.print("java -cp adf-desktop-integration-admin-tool.jar ");
    System.out.println("oracle.adf.desktopintegration.admintool.WorkbookAdminTool <arg(s)>");
    System.out.println();
    System.out.print("   <arg(s)> is one of the following commands, in ");
    System.out.println("no particular order, along with any ");
    System.out.println("       required or optional arguments:");
    System.out.println();
    System.out.println("   " + FULL_ARG_TOKEN[WORKBOOK] + " (" + SHORT_ARG_TOKEN[WORKBOOK] + ") <Excel-workbook>");
    System.out.println("       Required. The full path to the workbook to update");
    System.out.println();
    System.out.println("   " + FULL_ARG_TOKEN[ROOT] + " (" + SHORT_ARG_TOKEN[ROOT]
                       + ") <root>");
    System.out.println("       Optional. Change web application root to <root>");
    System.out.println();
    System.out.println("   " + FULL_ARG_TOKEN[MODE] + " (" + SHORT_ARG_TOKEN[MODE] + ") <mode>");
    System.out.println("       Optional. Change workbook mode to <mode>. <mode>={RT, DT, TST}");
    System.out.println();
    System.out.println("   " + FULL_ARG_TOKEN[OUTPUT] + " (" +
                       SHORT_ARG_TOKEN[OUTPUT] + ") <output file name>");
    System.out.println("       Required. Set the output file path.");
    System.out.println();
    System.out.println("   " + FULL_ARG_TOKEN[QUIET] + " (" + SHORT_ARG_TOKEN[QUIET] + ")");
    System.out.println("       Optional. Do not print verbose output.");
    System.out.println();
    System.out.println("   Alternate command line:");
    System.out.println();
    System.out.print("   java -cp adf-desktop-integration-admin-tool.jar ");
    System.out.println("oracle.adf.desktopintegration.admintool.WorkbookAdminTool -help (-h)");
    System.out.println("       Prints usage information.");
  }


  /**
   * Retrieves the command line argument value for the argument at the specified
   * position.
   * @param argIndex the position of the argument in the command line command
   * @return the command line argument value for the argument at the specified
   *         position
   */
  private static String getCommandArg(int argIndex)
  {
    // An out-of-range index yields null.
    return ((argIndex >= 0 && argIndex < PARAM_COUNT) ? m_cmdArgs[argIndex]
                                                      : null);
  }


  /**
   * Sets the value for the command line argument at the specified position.
   * @param argIndex the position of the argument in the command line command
   * @param value the value to set for the command line argument
   */
  private static void setCommandArg(int argIndex, String value)
  {
    // An out-of-range index, including -1, is ignored.
    if (argIndex >= 0 && argIndex < PARAM_COUNT)
    {
      m_cmdArgs[argIndex] = value;
    }
  }

}
