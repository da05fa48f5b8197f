/*
 * Tests the workbook admin tool end to end. Each test builds or loads a zip workbook and runs it
 * through WorkbookAdminTool.main, with console output captured, or straight through
 * ExcelOutputStream. It then compares the output zip part by part with the input. The expected
 * output is the input with its parameter block patched in place: mode and root overwritten when
 * given, and the session id padded to blanks.
 */
package oracle.adf.desktopintegration.admintool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// main() keeps the parsed options for the life of the JVM, so no test here relies on an option
// being unset: those that must leave the root alone drive ExcelOutputStream as deploy() does.
public class WorkbookAdminToolTest
{
  private static final String SHARED_STRINGS = "xl/sharedStrings.xml";
  /**
   * Fixed-width block of a 16-char begin tag, a 16-char mode, a 2048-char root, a 2048-char
   * session and the end tag; %-Ns left-justifies and pads with spaces, so mode starts 16 chars in,
   * root at 32 and session at 2080.
   */
  private static final String BLOCK = String.format("[ADFDIPARAM_BEG]%-16s%-2048s%-2048s[ADFDIPARAM_END]",
                                                    "RT", "http://old.example.com/app", "SESSION");

  /**
   * Each test gets a fresh directory that JUnit deletes afterwards, so reusing the name out.xlsx
   * never clashes across tests.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  @Test
  public void deployReplacesModeAndRootAndBlanksSessionId() throws Exception
  {
    File sample = new File(getClass().getResource("/sample.xlsx").toURI());
    File out = new File(m_folder.getRoot(), "out.xlsx");
    run("-workbook", sample.getPath(), "-out", out.getPath(), "-root", "http://host/app", "-mode", "DT");
    assertDeployed(sample, out, "DT", "http://host/app");

    // only a mode given: the root stays as it was
    deployStream(sample, out, null, "TST");
    assertDeployed(sample, out, "TST", null);

    // a stored sharedStrings.xml gets the CRC of its new content
    File stored = m_folder.newFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(stored)))
    {
      // The fields keep their width, so the stored size stays right, but a wrong CRC would make
      // ZipInputStream throw when parts() reads the entry.
      putStored(zip, SHARED_STRINGS, ("<sst><si><t>" + BLOCK + "</t></si></sst>").getBytes("UTF-8"));
    }
    run("-workbook", stored.getPath(), "-out", out.getPath(), "-root", "http://host/app", "-mode", "DT");
    assertDeployed(stored, out, "DT", "http://host/app");
  }

  @Test
  public void quietPrintsNoVerboseLines() throws Exception
  {
    File sample = new File(getClass().getResource("/sample.xlsx").toURI());
    File out = new File(m_folder.getRoot(), "out.xlsx");
    // Short forms of -workbook, -out and the quiet flag.
    String printed = run("-w", sample.getPath(), "-o", out.getPath(), "-q");
    assertFalse(printed, printed.contains("adding file entry: "));
    assertFalse(printed, printed.contains("workbook params replaced"));
    // With no -root or -mode given, only the session is checked: 2048 spaces right before the end
    // tag show it was blanked.
    assertTrue(new String(parts(out).get(SHARED_STRINGS), "UTF-8").contains(String.format("%2048s[ADFDIPARAM_END]", "")));
  }

  @Test
  public void helpAndMissingArgumentsPrintUsage() throws Exception
  {
    // A lone -w counts as a missing value and falls back to the usage text.
    for (String[] args : new String[][] { { "-help" }, { "-h" }, { "-w" } })
    {
      assertTrue(run(args).contains("Workbook Administration Tool Usage:"));
    }
    File out = new File(m_folder.getRoot(), "out.xlsx");
    // A following flag is not taken as a value, so -out directly before -workbook is reported as
    // empty.
    assertTrue(run("-out", "-workbook", "in.xlsx").contains("Error: missing value for argument -out."));
    String printed = run("-workbook", "-out", out.getPath());
    assertTrue(printed.contains("Error: missing value for argument -workbook."));
    assertTrue(printed.contains("Workbook Administration Tool Usage:"));
    // A usage error stops before any output file is created.
    assertFalse(out.exists());
  }

  @Test
  public void workbookWithoutBlockAndNonZipFileAreCopiedUnchanged() throws Exception
  {
    // -1 skips the stored part; the text holds no block, so assertDeployed patches nothing and
    // expects every part byte for byte.
    File in = workbook(-1, "hello");
    File out = new File(m_folder.getRoot(), "out.xlsx");
    run("-w", in.getPath(), "-o", out.getPath());
    assertDeployed(in, out, null, null);

    File text = m_folder.newFile("notes.txt");
    Files.write(text.toPath(), ("not a workbook, just some text" + BLOCK).getBytes("UTF-8"));
    run("-w", text.getPath(), "-o", out.getPath());
    // Input that is not a zip passes through unchanged even though it contains a block.
    assertArrayEquals(Files.readAllBytes(text.toPath()), Files.readAllBytes(out.toPath()));
  }

  @Test
  public void missingWorkbookIsReported()
  {
    File out = new File(m_folder.getRoot(), "out.xlsx");
    String printed = run("-w", new File(m_folder.getRoot(), "missing.xlsx").getPath(), "-o", out.getPath());
    assertTrue(printed.contains("Error: Can not open the Excel workbook."));
    assertTrue(printed.contains("Error: Unable to deploy the Excel workbook."));
  }

  @Test
  public void rootAndModeWithoutValueAreIgnored() throws Exception
  {
    File sample = new File(getClass().getResource("/sample.xlsx").toURI());
    File out = new File(m_folder.getRoot(), "out.xlsx");
    // -r is followed by -m, and -m by -o, so neither has a value; both are dropped with a warning,
    // and only the session is expected to change.
    String printed = run("-w", sample.getPath(), "-r", "-m", "-o", out.getPath());
    assertTrue(printed.contains("Warning: missing value for argument -root. This option is ignored."));
    assertDeployed(sample, out, null, null);
  }

  @Test
  public void noBytesAreDroppedWhenAReadReturnsFewerBytesThanATag() throws Exception
  {
    // the inflater's reads depend on where the part starts: one of these lengths puts a short read
    // before the start tag
    for (int length = 0; length < 1100; length++)
    {
      // Random bytes seeded by the length make every case repeatable; the block opens a second si
      // element, after earlier text in the part.
      File in = workbook(length, "hello</t></si><si><t>" + BLOCK);
      File out = new File(m_folder.getRoot(), "out.xlsx");
      deployStream(in, out, null, "DT");
      assertDeployed(in, out, "DT", null);
      // newFile() creates a new file on each pass, so the input is deleted; out is simply
      // overwritten.
      in.delete();
    }
  }

  @Test
  public void blockIsFoundAfterMultiByteText() throws Exception
  {
    // Seven characters repeated 429 times give 3003, cut to 3000 characters of three UTF-8 bytes
    // each, so 9000 bytes precede the block and char and byte positions differ.
    File in = workbook(-1, "日本語テキスト".repeat(429).substring(0, 3000) + "</t></si><si><t>" + BLOCK);
    File out = new File(m_folder.getRoot(), "out.xlsx");
    deployStream(in, out, null, "DT");
    assertDeployed(in, out, "DT", null);
  }


  private static String run(String... args)
  {
    PrintStream saved = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush sends everything main prints into the buffer; the finally block restores the
    // console even if main throws.
    System.setOut(new PrintStream(printed, true));
    try
    {
      WorkbookAdminTool.main(args);
    }
    finally
    {
      System.setOut(saved);
    }
    // Decoded with the platform default charset.
    return printed.toString();
  }

  // streams the workbook through ExcelOutputStream the way WorkbookAdminTool.deploy() does
  private static void deployStream(File in, File out, String root, String mode) throws IOException
  {
    ExcelOutputStream stream = new ExcelOutputStream(new FileOutputStream(out), root, mode, true);
    // The whole input is read into memory and handed over in a single write.
    stream.write(Files.readAllBytes(in.toPath()));
    stream.close();
  }

  // a workbook of an optional STORED part of random bytes, then a DEFLATED sharedStrings.xml holding text
  private File workbook(int storedLength, String text) throws IOException
  {
    File file = m_folder.newFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
    {
      if (storedLength >= 0)
      {
        byte[] data = new byte[storedLength];
        new Random(storedLength).nextBytes(data);
        putStored(zip, "xl/media/random.bin", data);
      }
      // Default DEFLATED method, so the stream fills in size and CRC itself when the entry ends.
      zip.putNextEntry(new ZipEntry(SHARED_STRINGS));
      zip.write(("<?xml version=\"1.0\"?><sst><si><t>" + text + "</t></si></sst>").getBytes("UTF-8"));
    }
    return file;
  }

  private static void putStored(ZipOutputStream zip, String name, byte[] data) throws IOException
  {
    CRC32 crc = new CRC32();
    crc.update(data);
    ZipEntry entry = new ZipEntry(name);
    // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream throws a
    // ZipException.
    entry.setMethod(ZipEntry.STORED);
    entry.setSize(data.length);
    entry.setCrc(crc.getValue());
    zip.putNextEntry(entry);
    zip.write(data);
  }

  private static Map<String, byte[]> parts(File file) throws IOException
  {
    // LinkedHashMap keeps entry order, so assertDeployed can compare the order of parts as well as
    // their content.
    Map<String, byte[]> parts = new LinkedHashMap<>();
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file)))
    {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
      {
        // readAllBytes stops at the end of the current entry, not the end of the file.
        parts.put(entry.getName(), zip.readAllBytes());
      }
    }
    return parts;
  }

  // the output holds the same parts in the same order, all unchanged but for the block: the given
  // mode and root (null: as they were) and a blank session id
  private static void assertDeployed(File in, File out, String mode, String root) throws IOException
  {
    Map<String, byte[]> expected = parts(in);
    Map<String, byte[]> actual = parts(out);
    assertEquals(new ArrayList<>(expected.keySet()), new ArrayList<>(actual.keySet()));
    byte[] xml = expected.get(SHARED_STRINGS);
    // ISO-8859-1 maps each byte to exactly one char, so this index is a byte offset even after
    // multi-byte UTF-8 text.
    int ibBlock = new String(xml, "ISO-8859-1").indexOf("[ADFDIPARAM_BEG]");
    if (ibBlock >= 0)
    {
      setField(xml, ibBlock + 16, 16, mode);
      setField(xml, ibBlock + 32, 2048, root);
      // The session is always expected blank, whatever options were passed.
      setField(xml, ibBlock + 2080, 2048, "");
    }
    for (String name : expected.keySet())
    {
      // The part name is the failure message, pointing at the part that differs.
      assertArrayEquals(name, expected.get(name), actual.get(name));
    }
  }

  private static void setField(byte[] xml, int offset, int length, String value)
  {
    if (value != null)
    {
      // The whole field is padded with spaces first, so a shorter value leaves nothing of the old
      // one; "DT" in the 16-byte mode field becomes DT followed by 14 spaces.
      Arrays.fill(xml, offset, offset + length, (byte) ' ');
      System.arraycopy(value.getBytes(), 0, xml, offset, value.length());
    }
  }
}
