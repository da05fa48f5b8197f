/*
 * Holds three workbook parameters (mode, application root, session id) and converts them to and
 * from one fixed-size byte block framed by start and end tags. The byte-array constructor checks
 * the frame and slices each field at a fixed offset, trimming its padding. getBuffer and getString
 * rebuild the same layout from the current field values. The setters enforce each field's maximum
 * length so that a value fits its slot.
 */
package oracle.adf.desktopintegration.admintool;

import java.text.MessageFormat;

final class WorkbookParams
  {
    public static final String   WORKBOOK_PARAM_START_TAG_STR    = "[ADFDIPARAM_BEG]";
    public static final byte[]   WORKBOOK_PARAM_START_TAG        = WORKBOOK_PARAM_START_TAG_STR.getBytes();
    public static final String   WORKBOOK_PARAM_END_TAG_STR      = "[ADFDIPARAM_END]";
    public static final byte[]   WORKBOOK_PARAM_END_TAG          = WORKBOOK_PARAM_END_TAG_STR.getBytes();

    private static final int     WORKBOOK_MODE_LEN               = 16;
    private static final int     WORKBOOK_APPROOT_LEN            = 2048;
    private static final int     WORKBOOK_SESSIONID_LEN          = 2048;

    /**
     * Total layout length: 16 tag bytes + 16 + 2048 + 2048 + 16 tag bytes = 4144 when the tags
     * encode to one byte per character.
     */
    public static final int      WORKBOOK_PARAM_BUFLEN           = WORKBOOK_PARAM_START_TAG.length + WORKBOOK_MODE_LEN + WORKBOOK_APPROOT_LEN + WORKBOOK_SESSIONID_LEN +
                                                                   WORKBOOK_PARAM_END_TAG.length;

    private static final int     WORKBOOK_PARAM_START_TAG_OFFSET = 0; // start tag offset
    /**
     * Offsets chain so each field starts where the previous one ends: mode 16, appRoot 32,
     * sessionId 2080, end tag 4128.
     */
    private static final int     WORKBOOK_MODE_OFFSET            = WORKBOOK_PARAM_START_TAG_OFFSET + WORKBOOK_PARAM_START_TAG.length;
    private static final int     WORKBOOK_APPROOT_OFFSET         = WORKBOOK_MODE_OFFSET + WORKBOOK_MODE_LEN;
    private static final int     WORKBOOK_SESSIONID_OFFSET       = WORKBOOK_APPROOT_OFFSET + WORKBOOK_APPROOT_LEN;
    private static final int     WORKBOOK_PARAM_END_TAG_OFFSET   = WORKBOOK_SESSIONID_OFFSET + WORKBOOK_SESSIONID_LEN;

    /**
     * Fills the unused tail of each fixed-width slot; the parsing constructor's trim() removes it
     * again.
     */
    private static final byte    WORKBOOK_PARAM_PAD_BYTE         = ' '; // pad with spaces

    private String               m_mode;
    private String               m_appRoot;
    private String               m_sessionId;

    public WorkbookParams()
      {
        super();
      }

    /**
     * Checks are ordered size, start tag, end tag, so that the end-tag slice at offset 4128 is
     * taken only from a buffer of the full length.
     */
    public WorkbookParams(byte[] buffer) throws InternalError
      {
        super();

        String msg = null;

        if (buffer.length != WORKBOOK_PARAM_BUFLEN)
          {
            msg = MessageFormat.format("Workbook Parameters buffer size is incorrect: {0}", buffer.length);
            throw new InternalError(msg);
          }

        // Decodes with the platform default charset, the same one getBytes used to build the tag
        // constants.
        String start = new String(buffer, 0, WORKBOOK_PARAM_START_TAG.length);
        if (!start.equals(WORKBOOK_PARAM_START_TAG_STR))
          {
            msg = MessageFormat.format("Did not find expected Workbook Parameters start tag ({0})", start);
            throw new InternalError(msg);
          }

        String end = new String(buffer, WORKBOOK_PARAM_END_TAG_OFFSET, WORKBOOK_PARAM_END_TAG.length);
        if (!end.equals(WORKBOOK_PARAM_END_TAG_STR))
          {
            msg = MessageFormat.format("Did not find expected Workbook Parameters end tag ({0})", end);
            throw new InternalError(msg);
          }

        // trim() also strips any leading or trailing whitespace in the stored value itself, not
        // only the pad bytes.
        m_mode = new String(buffer, WORKBOOK_MODE_OFFSET, WORKBOOK_MODE_LEN).trim();
        m_appRoot = new String(buffer, WORKBOOK_APPROOT_OFFSET, WORKBOOK_APPROOT_LEN).trim();
        m_sessionId = new String(buffer, WORKBOOK_SESSIONID_OFFSET, WORKBOOK_SESSIONID_LEN).trim();
      }

    public byte[] getBuffer()
      {
        // A fresh array is built on each call, so later setter calls do not change buffers
        // returned earlier.
        byte[] buffer = new byte[WORKBOOK_PARAM_BUFLEN];

        // Writes slots in layout order; the pad byte is passed along with each value and slot
        // width.
        ArrayUtils.byteCopy(WORKBOOK_PARAM_START_TAG, buffer, WORKBOOK_PARAM_START_TAG_OFFSET, WORKBOOK_PARAM_START_TAG.length, WORKBOOK_PARAM_PAD_BYTE);
        ArrayUtils.byteCopy(m_mode, buffer, WORKBOOK_MODE_OFFSET, WORKBOOK_MODE_LEN, WORKBOOK_PARAM_PAD_BYTE);
        ArrayUtils.byteCopy(m_appRoot, buffer, WORKBOOK_APPROOT_OFFSET, WORKBOOK_APPROOT_LEN, WORKBOOK_PARAM_PAD_BYTE);
        ArrayUtils.byteCopy(m_sessionId, buffer, WORKBOOK_SESSIONID_OFFSET, WORKBOOK_SESSIONID_LEN, WORKBOOK_PARAM_PAD_BYTE);
        ArrayUtils.byteCopy(WORKBOOK_PARAM_END_TAG, buffer, WORKBOOK_PARAM_END_TAG_OFFSET, WORKBOOK_PARAM_END_TAG.length, WORKBOOK_PARAM_PAD_BYTE);
        return buffer;
      }

    public String getString()
      {
        // Decodes the whole 4144-byte block, tags and padding included, with the default charset.
        return new String(getBuffer());
      }

    public String getMode()
      {
        return m_mode;
      }

    /**
     * Null is accepted without a check. The limit is measured in String.length() characters
     * against the 16-slot width, for example a 17-character mode throws.
     */
    public void setMode(String mode) throws InternalError
      {
        if (mode != null)
          {
            if (mode.length() > WORKBOOK_MODE_LEN)
              {
                String msg = MessageFormat.format("Workbook Parameters mode length is incorrect: {0}", mode.length());
                throw new InternalError(msg);
              }
          }
        m_mode = mode;
      }

    public String getAppRoot()
      {
        return m_appRoot;
      }

    /**
     * Same rule as setMode, with a limit of 2048 characters.
     */
    public void setAppRoot(String appRoot) throws InternalError
      {
        if (appRoot != null)
          {
            if (appRoot.length() > WORKBOOK_APPROOT_LEN)
              {
                String msg = MessageFormat.format("Workbook Parameters AppRoot length is incorrect: {0}", appRoot.length());
                throw new InternalError(msg);
              }
          }
        m_appRoot = appRoot;
      }

    public String getSessionId()
      {
        return m_sessionId;
      }

    /**
     * Same rule as setMode, with a limit of 2048 characters.
     */
    public void setSessionId(String sessionId) throws InternalError
      {
        if (sessionId != null)
          {
            if (sessionId.length() > WORKBOOK_SESSIONID_LEN)
              {
                String msg = MessageFormat.format("Workbook Parameters SessionId length is incorrect: {0}", sessionId.length());
                throw new InternalError(msg);
              }
          }
        m_sessionId = sessionId;
      }
  }
