package org.protege.fluenteditor2014;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads the Windows registry through Windows' own "reg query".
 */
public class WinRegistry {

  public static final int HKEY_LOCAL_MACHINE = -2147483646;

  /**
   * @return the string value, or null when it is absent
   */
  public static String readString(int hkey, String key, String valueName) throws Exception {
    // Any hkey other than HKEY_LOCAL_MACHINE is read from HKCU.
    String root = (hkey == HKEY_LOCAL_MACHINE) ? "HKLM" : "HKCU";
    Process p = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName).start();

    BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String value = null;
    String line;
    //the value's line reads "    <valueName>    REG_SZ    <value>".
    while ((line = input.readLine()) != null) {
      int typeAt = line.indexOf("REG_SZ");
      // When several lines match, the last one wins. Output without such a line leaves null.
      if (typeAt != -1 && line.trim().startsWith(valueName))
        value = line.substring(typeAt + "REG_SZ".length()).trim();
    }
    input.close();
    // The output is read to its end before waiting, so the process never stalls on a full pipe.
    p.waitFor();

    return value;
  }
}
