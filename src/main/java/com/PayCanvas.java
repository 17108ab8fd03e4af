/*
 * Shows a text-message payment dialog on a full-screen canvas and drives it with a state machine
 * on its own thread. configure picks the destination number, message text and unit price from the
 * phone's SMS-center property, loads how many messages were already sent from a record store, and
 * starts the thread. Key and pointer callbacks only record a pending action in keyAction. run
 * consumes that action, moves between states, sends messages and saves the count, and paint
 * renders whichever state is current. The final outcome goes to the SmsPay handler through
 * setPayResult, and the handler is then shown again.
 */
package com;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.Connection;
import unnamed.Display;
import unnamed.Displayable;
import unnamed.FileOpener;
import unnamed.Font;
import unnamed.Graphics;
import unnamed.MapNamed;
import unnamed.MessageConnection;
import unnamed.RecordStore;

public class PayCanvas extends BaseCanvas implements Runnable {
  private static String dialogText;
  public static final int TYPE_NONE = 0;
  public static final int TYPE_SINGLE = 1;
  public static final int STEP_NONE = 0;
  public static final int STEP_SEND = 1;
  public static final int STEP_WAIT = 2;
  public static final int STEP_RESULT = 3;
  public static final int STEP_RETRY = 4;
  public static final int STEP_FAIL = 5;
  public static final int STEP_DONE = 6;
  public static final int STEP_CANCEL = 7;
  private static final int SOFTKEY_LEFT = 1000;
  private static final int SOFTKEY_RIGHT = 1001;
  private static final byte KEY_IDLE = 100;
  public static String servicePhone;
  public static String companyName;
  public static String businessName;
  public static String smsAddress;
  public static String smsContent;
  private static boolean countingDown = false;
  private static boolean confirmRequired = false;
  private static boolean carrierUnavailable = false;
  /**
   * Counts completed wave cycles while waiting after the first of two confirmation messages; run
   * compares it with maxRetry.
   */
  private int countdownTicks;
  /**
   * Number of messages already paid for this item, read from the record store or the cache and
   * bumped by saveSendCount.
   */
  private static int sentCount = 0;
  public static int unitPrice = 2;
  public static int price = 4;
  private static char separator;
  public static int unusedCounter = 0;
  public static int maxRetry = 0;
  private MIDlet midlet = null;
  private static boolean autoRenew = false;
  private static String smscOverride;
  private static String itemName = "";
  private static String propId;
  private static String modelId;
  private static String extraInfo = "";
  /**
   * Messages needed to pay the full price, equal to price / unitPrice, so a price of 4 at 2 per
   * message needs 2.
   */
  private static int requiredSends = 1;
  /**
   * One-based record store id that holds this item's send count, equal to the caller's index plus
   * one.
   */
  private static int recordIndex;
  private static int visibleLines;
  private static int scrollOffset;
  private static int lineCount;
  private static boolean scrollable;
  private static int height;
  private static int width;
  private static int textColor = 9554873;
  private static int backgroundColor = 0;
  private long frameInterval = 50L;
  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static int charWidth = font.charWidth('爱');
  private static int fontHeight = font.getHeight();
  private static int margin = 30;
  private static boolean yesNoMode = false;
  private static boolean useShortCode = false;
  private static boolean smsDisabled = false;
  /**
   * Pending input for run: 100 means idle, 1 and 6 scroll up and down, 1000 and 1001 are the left
   * and right soft keys.
   */
  private int keyAction;
  private static boolean exitRequested = false;
  private String playerName = "";
  private String gameCode = "";
  private String serverCode = "";
  private String smscAddress = "";
  private String storeName = "";
  private static int sendSucceeded = 0;
  private Hashtable recordCache = new Hashtable();
  /**
   * Screen state read by paint and run: 0 offer, 1 sending, 2 failure, 3 success, 5 already
   * bought, 6 second confirmation, 7 missing ids.
   */
  private int state = 0;
  private int textBaselineOffset = 20;
  boolean keyPressed = false;
  /**
   * A held key acts on its first frame, then waits until holdFrames reaches this count, and then
   * acts on every frame after that.
   */
  byte maxHoldFrames = 5;
  byte holdFrames = 0;
  // Vertical offsets for the waving "sending" text
  private int[] waveTable = new int[]{0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0};
  boolean enabled;
  /**
   * Index into waveTable for the animation. It stays between 5 and 19, so waveIndex - i never
   * drops below zero for text of up to six characters.
   */
  private int waveIndex;
  private SmsPay payHandler;

  /**
   * The screen size is fixed at 360 by 640 whatever hint is passed. The drawing and the pointer
   * regions assume that size.
   */
  public PayCanvas(MIDlet midlet, SmsPay payHandler, String playerName, String gameCode, String serverCode, String storeName, int widthHint, int heightHint, boolean flag) {
    this.enabled = true;
    this.waveIndex = 5;
    this.midlet = midlet;
    this.payHandler = payHandler;
    this.playerName = playerName;
    this.gameCode = gameCode;
    this.serverCode = serverCode;
    this.storeName = storeName;
    width = 360;
    height = 640;
    smsDisabled = false;
  }

  /**
   * Must run before anything useful appears, because it sets the state and starts the run thread.
   * The dialog separator becomes '#'. The price parameter is also copied into the static field
   * that paint and run use.
   */
  public final void configure(boolean autoRenew, int index, String itemName, String cargo, int price, int reserved, int mode, char separator, String propId, String modelId, boolean flag, String smscOverride) {
    PayCanvas.autoRenew = autoRenew;
    PayCanvas.itemName = itemName;
    extraInfo = cargo;
    PayCanvas.price = price;
    textColor = 9554873;
    backgroundColor = 2634042;
    PayCanvas.separator = '#';
    // Record store ids start at 1, so a zero-based index becomes id index + 1.
    recordIndex = index + 1;
    useShortCode = false;
    PayCanvas.smscOverride = smscOverride;
    PayCanvas.propId = propId;
    PayCanvas.modelId = modelId;
    // Both ids must be non-null and non-empty. Otherwise state 7 shows a warning and the branch
    // that sends nothing is taken.
    if (propId != null && modelId != null && !"".equals(propId) && !"".equals(modelId)) {
      if (useShortCode && smscOverride != null && !smscOverride.equals("")) {
        smscAddress = smscOverride;
      } else {
        // useShortCode was just cleared, so this property is the source that the substring checks
        // below actually test.
        smscAddress = System.getProperty("wireless.messaging.sms.smsc");
      }

      // The SMS channel is chosen from the SMS center number of the phone
      if (!"".equals(smscAddress) && smscAddress != null) {
        // SMS-center numbers containing any of these substrings get the first channel: one-unit
        // messages, so price 4 means four sends.
        if (smscAddress.indexOf("1380010") >= 0 || smscAddress.indexOf("1380055") >= 0 || smscAddress.indexOf("1380056") >= 0 || smscAddress.indexOf("1380037") >= 0 || smscAddress.indexOf("1380039") >= 0 || smscAddress.indexOf("1380045") >= 0 || smscAddress.indexOf("1380047") >= 0 || smscAddress.indexOf("1380048") >= 0 || smscAddress.indexOf("1380085") >= 0 || smscAddress.indexOf("1380097") >= 0 || smscAddress.indexOf("1380089") >= 0) {
          if (useShortCode) {
            smsAddress = "10086";
          } else {
            smsAddress = "10660000003";
          }

          smsContent = "8888 " + gameCode + " " + playerName;
          companyName = "示例企业甲";
          businessName = "游戏风云榜业务";
          servicePhone = "4000000001";
          unitPrice = 1;
        } else if (smscAddress.indexOf("13010") >= 0) {
          if (useShortCode) {
            smsAddress = "10086";
          } else {
            smsAddress = "10660001";
          }

          smsContent = "ABNA";
          companyName = "示例企业乙(10660001)";
          businessName = "业务";
          servicePhone = "010-00000001";
          unitPrice = 2;
        } else if (smscAddress.indexOf("1380059") < 0 && smscAddress.indexOf("1380031") < 0 && smscAddress.indexOf("1380033") < 0 && smscAddress.indexOf("1380021") < 0 && smscAddress.indexOf("13800531") < 0 && smscAddress.indexOf("13800532") < 0 && smscAddress.indexOf("13800533") < 0 && smscAddress.indexOf("13800534") < 0 && smscAddress.indexOf("13800535") < 0 && smscAddress.indexOf("13800536") < 0 && smscAddress.indexOf("13800537") < 0 && smscAddress.indexOf("13800538") < 0 && smscAddress.indexOf("13800530") < 0 && smscAddress.indexOf("1380054") < 0 && smscAddress.indexOf("1380063") < 0) {
          if (price == 4) {
            if (useShortCode) {
              smsAddress = "10086";
            } else {
              smsAddress = "1065800000000001";
            }

            smsContent = "040#" + gameCode + " " + serverCode + " " + playerName + " " + propId + " " + modelId;
          } else if (price == 2) {
            if (useShortCode) {
              smsAddress = "10086";
            } else {
              smsAddress = "1065800000000001";
            }

            smsContent = "020#" + gameCode + " " + serverCode + " " + playerName + " " + propId + " " + modelId;
          }

          companyName = "";
          businessName = "";
          servicePhone = "010-00000002-000";
          // The whole price is taken in one message, so requiredSends becomes 1.
          unitPrice = price;
          confirmRequired = true;
          yesNoMode = true;
        } else {
          if (useShortCode) {
            smsAddress = "10086";
          } else {
            smsAddress = "106600002";
          }

          smsContent = "M08 " + gameCode + " " + serverCode + " " + playerName;
          companyName = "示例企业丙";
          businessName = "开心乐园 业务";
          servicePhone = "010-00000003";
          unitPrice = 2;
        }
      } else {
        if (price == 4) {
          if (useShortCode) {
            smsAddress = "10086";
          } else {
            smsAddress = "1065800000000001";
          }

          smsContent = "040#" + gameCode + " " + serverCode + " " + playerName + " " + propId + " " + modelId;
        } else if (price == 2) {
          if (useShortCode) {
            smsAddress = "10086";
          } else {
            smsAddress = "1065800000000001";
          }

          smsContent = "020#" + gameCode + " " + serverCode + " " + playerName + " " + propId + " " + modelId;
        }

        companyName = "";
        businessName = "";
        servicePhone = "010-00000002-000";
        unitPrice = price;
        confirmRequired = true;
        yesNoMode = true;
      }

      // The cache avoids reopening the record store when the same item is configured again in one
      // session.
      if (recordCache.containsKey(new Integer(recordIndex))) {
        sentCount = ((Integer)recordCache.get(new Integer(recordIndex))).intValue();
      } else {
        sentCount = this.readRecordByte(recordIndex);
        recordCache.put(new Integer(recordIndex), new Integer(sentCount));
      }

      // Integer division, so a price that is not a multiple of unitPrice rounds down: price 3 at 2
      // per message gives 1 send.
      requiredSends = price / unitPrice;
      this.state = 0;
      exitRequested = false;
      // With autoRenew, an item whose stored count already covers the price opens on the
      // already-bought screen, and nothing is sent.
      if (autoRenew && sentCount >= requiredSends) {
        this.state = 5;
      }
    } else {
      exitRequested = false;
      this.state = 7;
    }

    // Clears any key left over from a previous dialog before the new thread begins reading
    // keyAction.
    this.resetKeyState();
    (new Thread(this)).start();
  }

  /**
   * Returns the first byte of record index, creating the store if needed. A missing record is made
   * by appending one-byte zero records until that id exists. Example: with one record and index 3,
   * ids 2 and 3 are added and 0 is returned.
   */
  private byte readRecordByte(int index) {
    System.out.println("dbRecord" + index);
    RecordStore store = null;
    byte[] data = null;

    try {
      try {
        store = RecordStore.openStore(this.storeName, true);
        if (store.getNumRecords() >= index) {
          data = store.getRecord(index);
        } else {
          data = new byte[1];

          while(store.getNextRecordId() <= index) {
            store.addRecord(data, 0, data.length);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } finally {
      if (store != null) {
        try {
          store.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

    }

    return data[0];
  }

  /**
   * Increments the in-memory count before writing it, so the store and cache get the new value. It
   * is stored as one byte, keeping only the low 8 bits. The cache is updated even when the record
   * is missing.
   */
  private void saveSendCount() {
    ++sentCount;
    RecordStore rs = null;

    try {
      try {
        rs = RecordStore.openStore(this.storeName, true);
        System.out.println(rs.getNumRecords());
        System.out.println(recordIndex);
        if (rs.getNumRecords() >= recordIndex) {
          rs.setRecord(recordIndex, new byte[]{(byte)sentCount}, 0, 1);
        } else {
          System.out.println("sendOK db error");
        }

        recordCache.put(new Integer(recordIndex), new Integer(sentCount));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

    }

  }

  /**
   * Zeroes this item's count in the store and the cache, so a non-renewing purchase must be paid
   * again next time.
   */
  private void deleteConsumeRecord() {
    RecordStore rs = null;

    try {
      try {
        rs = RecordStore.openStore(this.storeName, true);
        if (rs.getNumRecords() >= recordIndex) {
          rs.setRecord(recordIndex, new byte[1], 0, 1);
        } else {
          System.out.println("deleteConsumeData db error");
        }

        recordCache.put(new Integer(recordIndex), new Integer(0));
      } catch (Exception e) {
        e.printStackTrace();
      }
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

    }

  }

  /**
   * Draws text centred in maxWidth, offset by margin, and returns how many lines were drawn. Text
   * that fits is one line placed at mid-height. Longer text is split by splitLines, and when
   * scrollable only visibleLines lines are drawn, starting at scrollOffset.
   */
  private static int drawWrappedText(Graphics g, String text, int y, int x, int color, int maxWidth, char separator, Font f) {
    int lineTotal;
    if (f.stringWidth(text) > maxWidth) {
      String[] lines = splitLines(text, f, maxWidth, separator);
      if (lines.length > 0) {
        lineTotal = lines.length;
        int top = y;
        // Short text is placed as if it had five lines. Example: with a 16-pixel font on the
        // 640-pixel screen, top = (640 - 80 - 40) >> 1 = 260.
        if (lineTotal < 5) {
          top = (height - fontHeight * 5 - 40) >> 1;
        }

        g.setColor(color);
        int i = 0;

        while(true) {
          int limit = scrollable ? visibleLines : lineCount;
          if (i >= limit) {
            break;
          }

          // Shifting has lower precedence than subtraction, so this is (maxWidth - lineWidth) / 2,
          // the left offset that centres the line.
          int lineX = scrollable ? maxWidth - f.stringWidth(lines[scrollOffset + i]) >> 1 : maxWidth - f.stringWidth(lines[i]) >> 1;
          g.drawString(lines[scrollOffset + i], lineX + margin, i * f.getHeight() + top, 0);
          ++i;
        }

        return lineTotal;
      }

      lineTotal = 0;
    } else {
      g.setColor(color);
      int textX = (maxWidth - f.stringWidth(text)) >> 1;
      int textY = (height - fontHeight - 40) >> 1;
      g.drawString(text, margin + textX, textY, 0);
      lineTotal = 1;
    }

    return lineTotal;
  }

  private void setNextDisplayable(Displayable next) {
    Display.getInstance(this.midlet).show(next);
  }

  /**
   * Draws each character 20 pixels apart, twice with a one-pixel offset for a shadow. Each
   * character takes the waveTable entry one slot behind its left neighbour, so the bump moves
   * along the text as waveIndex advances.
   */
  private void drawCenteredText(Graphics g, String text, int y) {
    int startX = (width - charWidth * (text.length() + 2)) >> 1;
    g.setColor(textColor);

    for(int i = 0; i < text.length(); ++i) {
      g.drawString(text.substring(i, i + 1), startX + i * 20, y - this.waveTable[this.waveIndex - i], 0);
      g.drawString(text.substring(i, i + 1), startX + 1 + i * 20, y + 1 - this.waveTable[this.waveIndex - i], 0);
    }

  }

  /**
   * Tests the char value after a cast to short against 255.
   */
  private static boolean isAscii(char c) {
    boolean result = false;
    if ((short)c < 255) {
      result = true;
    }

    return result;
  }

  /**
   * Splits text at the separator and wherever the next character would overflow maxWidth. It also
   * sets the static visibleLines, lineCount and scrollable fields that paint and run rely on.
   * Example: "ab#cd" with '#' is scanned as "ab#cd#" and yields "ab" and "cd". A leading or
   * doubled separator yields an empty line.
   */
  private static String[] splitLines(String text, Font font, int maxWidth, char separator) {
    Vector lines = new Vector();

    try {
      // The trailing separator forces the last line out through the separator branch.
      text = new StringBuffer(String.valueOf(text)).append(separator).toString();
      int start = 0;
      int breakIndex = 0;

      for(int idx = 0; idx < text.length(); ++idx) {
        char currentChar = text.charAt(idx);
        boolean isSeparator = currentChar == separator;
        // Spaces, commas and non-ASCII characters mark possible break points, so CJK text can wrap
        // between any two characters.
        if ((currentChar == ' ' || currentChar == ',') && isAscii(currentChar) || isSeparator || !isAscii(currentChar)) {
          breakIndex = idx;
        }

        boolean tooWide;
        if (font.stringWidth(text.substring(start, idx + 1)) > maxWidth) {
          tooWide = true;
        } else {
          tooWide = false;
        }

        if (tooWide || isSeparator) {
          if (tooWide) {
            // On overflow the line ends just before the current character, and that character
            // starts the next line.
            breakIndex = idx;
          }

          lines.addElement(text.substring(start, breakIndex));
          if (isSeparator) {
            // Skips the separator itself. An overflow break keeps the current character for the
            // next line.
            start = breakIndex + 1;
          } else {
            start = breakIndex;
          }
        }
      }
    } catch (Exception e) {
    }

    String[] result = new String[lines.size()];
    lines.copyInto(result);
    // Lines that fit the screen height less 30 pixels, e.g. (640 - 30) / 16 = 38 with a 16-pixel
    // font.
    visibleLines = (height - 30) / fontHeight;
    lineCount = lines.size();
    if (lineCount > visibleLines) {
      scrollable = true;
    }

    return result;
  }

  /**
   * Sends one text message to smsAddress and reports success through sendSucceeded. When sending
   * is disabled it reports success without sending. An exception leaves sendSucceeded unchanged,
   * so run clears it to 0 before each call.
   */
  private static synchronized boolean sendSms(String text) {
    if (smsDisabled) {
      sendSucceeded = 1;
      return true;
    } else {
      String address = "sms://" + smsAddress;
      MessageConnection connection = null;

      try {
        connection = (MessageConnection)FileOpener.open(address);
        MapNamed message = (MapNamed)connection.newMessage("text");
        System.out.println("address = " + address);
        message.setAddress(address);
        System.out.println("content = " + text);
        message.setPayloadText(text);
        connection.send(message);
        // Set only after send returns normally, so a thrown send counts as a failure.
        sendSucceeded = 1;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (connection != null) {
          try {
            ((Connection)connection).close();
          } catch (Exception ex) {
          }
        }

      }

      return sendSucceeded == 1;
    }
  }

  /**
   * 100 is the idle value that run checks before handling input.
   */
  private void resetKeyState() {
    keyAction = 100;
    holdFrames = 0;
  }

  @Override
  protected final void pointerPressed(int x, int y) {
    int edge;
    if (height > width) {
      edge = height / 4;
    } else {
      edge = width / 4;
    }

    if (x > 210 && x < 235) {
      if (y > 250 && y < 270) {
        keyAction = 6;
      } else if (y > 13 && y < 33) {
        keyAction = 1;
      }
    }

    if (y >= height - edge) {
      if (x <= edge) {
        keyAction = 1000;
      } else if (x > width - edge) {
        keyAction = 1001;
      }
    }

  }

  @Override
  public final void pointerReleased(int x, int y) {
    this.keyPressed = true;
  }

  @Override
  protected final void keyPressed(int keyCode) {
    try {
      keyAction = (byte)BaseCanvas.getGameAction(keyCode);
    } catch (Exception e) {
      keyAction = keyCode;
    }

    switch(keyAction) {
    case 1:
    case 2:
    case 5:
    case 6:
      break;
    default:
      keyAction = (byte)Math.abs(keyCode);
      switch(keyAction) {
      case 6:
      case 21:
        keyAction = 1000;
        break;
      case 7:
      case 22:
        keyAction = 1001;
        break;
      case 50:
        keyAction = 1;
        break;
      case 56:
        keyAction = 6;
      }
    }

  }

  @Override
  protected final void paint(Graphics g) {
    g.setFont(font);
    g.setColor(backgroundColor);
    g.fillRect(0, 0, width, height);
    // The flag is cleared here, and splitLines sets it again during this same paint if the text
    // still overflows, so the bar follows the current text.
    if (scrollable) {
      scrollable = false;
      int offset = scrollOffset;
      // Number of scroll positions. Example: 40 lines with 38 visible gives 3 positions, offsets 0
      // to 2.
      int steps = lineCount - visibleLines + 1;
      int barX = width - 16;
      // Rounds the track length down to a multiple of steps so each thumb position is a whole
      // number of pixels: (640 - 64) / 3 * 3 = 576.
      int barBottom = (height - 64) / steps * steps;
      g.setColor(9554873);
      g.fillTriangle(barX, 20, barX - 10, 35, barX + 10, 35);
      g.fillTriangle(barX + 10, barBottom, barX - 10, barBottom, barX, barBottom + 15);
      g.drawRect(barX - 4, 40, 9, barBottom + 3 - 50);
      g.fillRect(barX - 2, (barBottom + 3 - 50) / steps * offset + 42, 6, (barBottom + 3 - 50) / steps);
    }

    switch(this.state) {
    case 0:
      int sendTotal = price / unitPrice;
      int nextSend = sentCount + 1;
      int totalCost = unitPrice * sendTotal;
      dialogText = "";
      // Each separator starts a new wrapped line, so leading and paired separators produce blank
      // lines around the item name and extra text.
      dialogText = new StringBuffer(String.valueOf(dialogText)).append(separator).toString();
      dialogText = new StringBuffer(String.valueOf(dialogText)).append(itemName).toString();
      dialogText = new StringBuffer(String.valueOf(dialogText)).append(separator).toString();
      dialogText = new StringBuffer(String.valueOf(dialogText)).append(extraInfo).toString();
      dialogText = new StringBuffer(String.valueOf(dialogText)).append(separator).toString();
      // The confirmation channel shows one consent text with the destination, item, price and
      // service number. The other channels show the multi-message price breakdown.
      if (confirmRequired) {
        dialogText = new StringBuffer(String.valueOf(dialogText)).append(separator).append("尊敬的用户，点击下一步即同意向,").append(smsAddress).append("发送短信以确认购买,【").append(itemName).append("】,费用为【").append(price).append("】元,").append("客服【").append(servicePhone).append("】").toString();
      } else {
        // With more than one message, the text names which one comes next, sentCount + 1.
        if (sendTotal > 1) {
          dialogText = new StringBuffer(String.valueOf(dialogText)).append("共需").append(totalCost).append("元，").append(unitPrice).append("元/条(不含通信费)，").append("需发送").append(sendTotal).append("条扣费短信。请点击点播第").append(nextSend).append("条。").append(separator).toString();
        } else {
          dialogText = new StringBuffer(String.valueOf(dialogText)).append("共需").append(totalCost).append("元，").append(unitPrice).append("元/条(不含通信费)，").append("需发送").append(sendTotal).append("条扣费短信。 ").append(separator).toString();
        }

        dialogText = new StringBuffer(String.valueOf(dialogText)).append("您将选择使用由").append(companyName).append("提供的").append(businessName).append("，信息费").append(unitPrice).append("元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：").append(servicePhone).toString();
      }

      drawWrappedText(g, dialogText, 0, 0, textColor, width - margin * 2, separator, font);
      if (yesNoMode) {
        g.drawString("是", 1, height - 1, 36);
        g.drawString("否", width - 1, height - 1, 40);
      } else {
        g.drawString("点播", 1, height - 1, 36);
        g.drawString("返回", width - 1, height - 1, 40);
      }
      break;
    case 1:
      this.drawCenteredText(g, "发送中", (height >> 1) - 50);
      this.drawCenteredText(g, "请勿退出游戏", (height >> 1) - 20);
      this.drawCenteredText(g, "正常进行", (height >> 1) + 40);
      this.drawCenteredText(g, "否则将无法", (height >> 1) + 10);
      break;
    case 2:
      // Failure screen. carrierUnavailable picks the longer text, set after the
      // second-confirmation wait.
      dialogText = "";
      if (carrierUnavailable) {
        dialogText = new StringBuffer(String.valueOf(dialogText)).append("用户您好!此手机号暂时无法完成通讯帐户支付,请稍后再试或使用其他支付方式购买,感谢您的支持,详情请咨询4000000002").toString();
      } else {
        dialogText = new StringBuffer(String.valueOf(dialogText)).append("操作失败").toString();
      }

      drawWrappedText(g, dialogText, 0, 0, textColor, width - margin * 2, separator, font);
      if (yesNoMode) {
        g.drawString("继续", 1, height - 1, 36);
      } else {
        g.drawString("重试", 1, height - 1, 36);
      }

      g.drawString("退出", width - 1, height - 1, 40);
      break;
    case 3:
      // Success screen. carrierUnavailable selects the receipt-style text with item and price.
      dialogText = "";
      if (carrierUnavailable) {
        dialogText = new StringBuffer(String.valueOf(dialogText)).append("感谢您使用通讯帐户支付服务,购买【").append(itemName).append("】,费用【").append(price).append("】元.").append("客服010-00000002-000").toString();
      } else {
        dialogText = new StringBuffer(String.valueOf(dialogText)).append("操作成功,请注意存档").toString();
      }

      drawWrappedText(g, dialogText, 0, 0, textColor, width - margin * 2, separator, font);
      g.drawString("继续", 1, height - 1, 36);
      g.drawString("退出", width - 1, height - 1, 40);
      break;
    case 4:
    default:
      break;
    // Already-bought screen. Only the right soft key does anything in run.
    case 5:
      g.setColor(textColor);
      g.drawString("己购买", width >> 1, (height - this.textBaselineOffset - 4) >> 1, 33);
      g.drawString("返回", width - 1, height - 1, 40);
      break;
    // Second confirmation, reached after the first confirmation message and its wait. Accepting
    // sends again to the second address.
    case 6:
      dialogText = "";
      dialogText = new StringBuffer(String.valueOf(dialogText)).append(separator).toString();
      dialogText = new StringBuffer(String.valueOf(dialogText)).append("再次点击下一步即同意向").append(smsAddress).append("发送短信以完成支付【").append(itemName).append("】,【").append(price).append("】元 ").append("客服4000000002").toString();
      drawWrappedText(g, dialogText, 0, 0, textColor, width - margin * 2, separator, font);
      g.drawString("是", 1, height - 1, 36);
      g.drawString("否", width - 1, height - 1, 40);
      break;
    case 7:
      g.setColor(textColor);
      g.drawString("警告:道具ID或者机型ID为空", width >> 1, (height - this.textBaselineOffset - 4) >> 1, 33);
    }

  }

  @Override
  protected final void keyReleased(int keyCode) {
    // Same as pointerReleased: lets run drop the pending action after handling it.
    this.keyPressed = true;
  }

  @Override
  public synchronized void run() {
    try {
      while(!exitRequested) {
        long sleepAmount = System.currentTimeMillis();
        if (keyAction != 100) {
          // Acts on the first frame of a key, and again once holdFrames reaches maxHoldFrames. In
          // between it only counts frames.
          if (holdFrames <= 0 || holdFrames >= maxHoldFrames) {
            if (scrollable) {
              if (keyAction == 1) {
                scrollOffset = scrollOffset > 0 ? scrollOffset - 1 : 0;
              } else if (keyAction == 6) {
                // Clamps the offset to lineCount - visibleLines, the last position that still
                // fills the screen.
                scrollOffset = scrollOffset < lineCount - visibleLines ? scrollOffset + 1 : lineCount - visibleLines;
              } else if (keyAction == 1000 || keyAction == 1001) {
                scrollOffset = 0;
              }
            }

            switch(this.state) {
            // Accepting starts sending on the next part of this frame, in the state 1 block below.
            // Declining reports 0 and returns to the handler.
            case 0:
              carrierUnavailable = false;
              if (keyAction == 1000) {
                this.state = 1;
              } else if (keyAction == 1001) {
                this.payHandler.setPayResult(0);
                this.setNextDisplayable(this.payHandler);
                exitRequested = true;
              }
              break;
            case 1:
            case 4:
            default:
              break;
            case 2:
              // Retry clears the previous result and sends again.
              if (keyAction == 1000) {
                sendSucceeded = 0;
                this.state = 1;
              } else if (keyAction == 1001) {
                this.payHandler.setPayResult(0);
                this.setNextDisplayable(this.payHandler);
                exitRequested = true;
              }
              break;
            case 3:
              // All required messages sent: clear the stored count unless autoRenew, report 1 and
              // return. Otherwise go back to the offer for the next message.
              if (keyAction == 1000) {
                if (sentCount >= requiredSends) {
                  if (!autoRenew) {
                    this.deleteConsumeRecord();
                  }

                  this.payHandler.setPayResult(1);
                  this.setNextDisplayable(this.payHandler);
                  exitRequested = true;
                } else {
                  this.state = 0;
                }
              } else if (keyAction == 1001) {
                // Leaving after success still reports 1 if the full price was reached, and 0 if
                // only part of the messages went out.
                if (sentCount >= requiredSends) {
                  if (!autoRenew) {
                    this.deleteConsumeRecord();
                  }

                  this.payHandler.setPayResult(1);
                } else {
                  this.payHandler.setPayResult(0);
                }

                this.setNextDisplayable(this.payHandler);
                exitRequested = true;
              }
              break;
            case 5:
              if (keyAction == 1001) {
                this.payHandler.setPayResult(0);
                this.setNextDisplayable(this.payHandler);
                exitRequested = true;
              }
              break;
            case 6:
              if (keyAction == 1000) {
                this.state = 1;
              } else if (keyAction == 1001) {
                this.payHandler.setPayResult(0);
                this.setNextDisplayable(this.payHandler);
                exitRequested = true;
              }
            }

            // Soft keys act once per press, so holding them never repeats a send or an exit.
            if (keyAction == 1000 || keyAction == 1001) {
              this.resetKeyState();
            }

            // Starts the hold counter so a held scroll key waits maxHoldFrames before repeating.
            if (keyAction != 100 && holdFrames == 0) {
              holdFrames = 1;
            }

            if (keyPressed) {
              keyAction = 100;
              holdFrames = 0;
            }
          } else {
            ++holdFrames;
          }
        }

        if (this.state == 1) {
          // Waiting after the first confirmation message: each pass of waveIndex from 5 to 19
          // takes 15 frames, so maxRetry = 5 gives 75 frames, about 3.75 seconds, before the
          // second confirmation screen.
          if (countingDown) {
            ++this.waveIndex;
            if (this.waveIndex > this.waveTable.length - 1) {
              this.waveIndex = 5;
              ++this.countdownTicks;
            }

            if (this.countdownTicks >= maxRetry) {
              this.state = 6;
              countingDown = false;
              carrierUnavailable = true;
              this.countdownTicks = 0;
            }
          } else {
            ++this.waveIndex;
            if (this.waveIndex > this.waveTable.length - 1) {
              this.waveIndex = 5;
            }

            // One send per entry into state 1: success or failure leaves state 1 unless the
            // confirmation branch starts the countdown.
            sendSucceeded = 0;
            if (sendSms(smsContent)) {
              if (sendSucceeded == 1) {
                // The first message of the confirmation flow does not count as a paid send. It
                // starts the countdown, switches smsAddress and clears confirmRequired, so the
                // next accepted send is saved and reaches state 3.
                if (confirmRequired) {
                  this.state = 1;
                  countingDown = true;
                  maxRetry = 5;
                  confirmRequired = false;
                  if (useShortCode) {
                    smsAddress = "10086";
                  } else {
                    smsAddress = "1065800000000002";
                  }
                } else {
                  this.saveSendCount();
                  this.state = 3;
                }
              } else {
                this.state = 2;
              }
            } else {
              this.state = 2;
            }
          }
        }

        // serviceRepaints waits for paint to finish, so each frame draws the state that was just
        // set.
        this.repaint();
        this.serviceRepaints();
        sleepAmount = System.currentTimeMillis() - sleepAmount;
        if (sleepAmount < this.frameInterval) {
          Thread.sleep(this.frameInterval - sleepAmount);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
