/*
 * Reads OPC DA item quality bytes: the top two bits give the major quality, the middle bits a
 * sub-status and the low two bits a limit state. getQualityString joins a sub-status text from one
 * table with a limit suffix from the other.
 */
package com.renretec.linkserver.plugin.device.opc;

import java.util.HashMap;
import java.util.Map;

public class ItemQuality {

  /**
   * Values returned by getMajorQuality, which are bits 6 and 7 shifted down.
   */
  public static final int BAD = 0x00;
  public static final int UNCERTAIN = 0x01;
  public static final int GOOD = 0x03;

  private static final Map<Integer, String> CODES = new HashMap();
  private static final Map<Integer, String> LIMITS = new HashMap();

  static {
    // Major quality - Bad
    CODES.put(0x00, "OPC Quality Bad/Non Specific");
    CODES.put(0x04, "OPC Quality Bad/Configuration Error");
    CODES.put(0x08, "OPC Quality Bad/Not Connected");
    CODES.put(0x0C, "OPC Quality Bad/Device Failure");
    CODES.put(0x10, "OPC Quality Bad/Sensor Failure");
    CODES.put(0x14, "OPC Quality Bad/Last Known Value");
    CODES.put(0x18, "OPC Quality Bad/Comm Failure");
    CODES.put(0x1C, "OPC Quality Bad/Out of Service");

    // Major quality - Uncertain
    CODES.put(0x40, "OPC Quality Uncertain/Non Specific");
    CODES.put(0x44, "OPC Quality Uncertain/Last Usable Value");
    CODES.put(0x50, "OPC Quality Uncertain/Sensor Not Accurate");
    CODES.put(0x54, "OPC Quality Uncertain/Engineering Units Exceeded");
    CODES.put(0x58, "OPC Quality Uncertain/Sub Normal");

    // Major quality - Good
    CODES.put(0xC0, "OPC Quality Good/Non Specific");
    CODES.put(0xD8, "OPC Quality Good/Local Override");

    CODES.put(0xFF, "OPC No Quality/No Value");

    // Additional - limits check
    LIMITS.put(0x00, "/Not Limited");
    LIMITS.put(0x01, "/Low Limited");
    LIMITS.put(0x02, "/High Limited");
    LIMITS.put(0x03, "/Constant");
  }

  public static boolean isLocalOverride(int quality) {
    // Masking with 0xFC drops the limit bits, so any of 0xD8 to 0xDB counts as a local override.
    if ((quality & 0xFC) == 0xD8) {
      return true;
    }

    return false;
  }

  public static int getMajorQuality(int quality) {
    // For example 0xC0 gives 3 (GOOD), 0x44 gives 1 (UNCERTAIN) and 0x1C gives 0 (BAD).
    return (quality & 0xC0) >> 6;
  }

  public static String getQualityString(int quality) {
    // For example, 0x55 splits into 0x54 and limit 1: "OPC Quality Uncertain/Engineering Units
    // Exceeded/Low Limited". 0xFF is looked up whole. An unmatched code prints in decimal.
    if (quality == 0xFF) {
      return CODES.get(quality);
    }

    int unlimited = quality & 0xFC;
    int limit = quality & 0x03;

    if (CODES.containsKey(unlimited)) {
      String qs = CODES.get(unlimited);

      if (LIMITS.containsKey(limit)) {
        qs = qs + LIMITS.get(limit);
      }

      return qs;
    }

    return "Uknnown OPC Quality: " + quality;
  }

}
