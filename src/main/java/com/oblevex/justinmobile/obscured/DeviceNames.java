/*
 * Builds a display name from Build.MANUFACTURER and Build.MODEL, leaving out the manufacturer when
 * the model already starts with it.
 */
package com.oblevex.justinmobile.obscured;

import android.os.Build;

public class DeviceNames {
  public static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    // Model "acme x1" from manufacturer "acme" gives "Acme x1"; model "x1" gives "Acme x1".
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    }
    return capitalize(manufacturer) + " " + model;
  }

  /**
   * Upper-cases only the first character and keeps the rest as it is; null or empty input gives
   * "".
   */
  private static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  } 
}
