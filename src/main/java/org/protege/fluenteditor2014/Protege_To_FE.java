/*
 * Sends Import and Export commands from Protege to FluentEditor over a localhost socket and acts
 * on the replies. startProcess sets BtnType from the action name and starts a thread that runs
 * process(). process checks that FluentEditor is running, using the executable path read from the
 * registry and a tasklist scan, and launches it for Export if needed. It then connects with
 * retries and exchanges messages through subProcess, which sends a composed command, waits for the
 * reply and hands the decoded fields to checkResponseMessage. The in/out streams, BtnType and the
 * static registry fields are shared state, and the registry fields are filled by the first
 * constructor.
 */
package org.protege.fluenteditor2014;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Map;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;

public class Protege_To_FE extends ClassForFE2014 implements Runnable {

  /**
   * Registry value under FE_Path that holds the full executable path; checkFERunning and executeFE
   * both read it.
   */
  protected static final String FE_REGKEY = "Path";

  /**
   * Static and filled only while still null, so the first instance decides the key that every
   * later instance uses.
   */
  protected static String FE_Path = null;
  protected static int regNum;

  /**
   * Built from the windir environment variable, so it only resolves on Windows.
   */
  protected static String systemTaskList = System.getenv("windir") +"\\system32\\"+"tasklist.exe";

  /**
   * Worker running process(); startProcess checks isAlive on it so that two commands never run at
   * once.
   */
  protected Thread thread = null;

  Protege_To_FE(PluginForFE2014 _plugin) {

    super(_plugin);

    //set the path toward FE and assign value to the regKey.
    if(FE_Path==null){
      // On a 64-bit system the key is read under the Wow6432Node subtree; both branches read from
      // HKEY_LOCAL_MACHINE.
      if(is_64_Bit()) {
        FE_Path = "Software\\Wow6432Node\\Cognitum\\Ontorion Fluent Editor 2014";
        regNum = WinRegistry.HKEY_LOCAL_MACHINE;
      } else {
        FE_Path = "Software\\Cognitum\\Ontorion Fluent Editor 2014";
        regNum = WinRegistry.HKEY_LOCAL_MACHINE;
      }
    }
  }

  /**
   * Nulls each stream after closing it, so a repeated call skips it instead of closing it again.
   */
  public void dispose() throws Exception {
    if (in != null) {
      in.close();
      in = null;
    }

    if (out != null) {
      out.close();
      out = null;
    }
  }

  @Override
  public void process() {

    Socket socket = null;

    try {

      // -1 means no port is known for the FluentEditor server, so no connection is attempted.
      if (PORT_PROTEGE_SERVER == -1) {
        throw new Exception("Cannot connect to FluentEditor. Please restart both Protege and FluentEditor if the port number has been changed by FluentEditor.");
      }

      //check FE running. If not, execute FE first.
      if (!checkFERunning()) {
        //If not running, on import, it should display an error message, On export, it should try executing FE.
        if (BtnType == ButtonType.Import) {
          JOptionPane.showMessageDialog(null, "Cannot import from FluentEditor.\n" +
              "Please check if FluentEditor is running with some ontology file and whether it enabled the use of Protege plug-in.", "Cannot Import from FluentEditor", JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        executeFE();
      }

      //attempt connection to FE (3 Times)
      int attemptCnt = 0;

      // Because && binds tighter than ||, the count only matters once a socket exists; while
      // socket is null the loop ends only by connecting, by the closing-server return, or by the
      // throw on the third failure.
      while (socket == null || (!socket.isConnected()) && attemptCnt <= 3) {

        attemptCnt++;

        try {

          // Checked before every attempt, so a server that starts closing during the retries stops
          // the loop with a message instead of a timeout.
          synchronized (lockServerClosing) {
            if (FE_SERVER_CLOSING) {
              JOptionPane.showMessageDialog(null, "Cannot connect to FluentEditor temporarily. \n" +
                  "This may occured because either you just disabled the Protege plug-in on FluentEditor settings or FluentEditor is closed.\n" +
                  "Please check it and try again in a few seconds.", "Cannot Connect to FluentEditor", JOptionPane.INFORMATION_MESSAGE);
              return;
            }
          }

          socket = new Socket(InetAddress.getByName("localhost"), PORT_PROTEGE_SERVER);

        } catch (Exception e) {

          // Attempts 1 and 2 fail into a 4-second sleep and the third failure throws, so giving up
          // takes about 8 seconds of waiting plus the connect times.
          if (attemptCnt == 3)
            throw new Exception("Timeout while attempting to connect to FluentEditor. \n" +
                "Please check if FluentEditor is running. If yes, check if the settings in FluentEditor are valid to enable Protege plug-in \n" +
                "in File > Options > Plug-ins.");

          Thread.sleep(4000);
        }
      }

      //At this point, connection has been made.
      in = socket.getInputStream();
      out = socket.getOutputStream();

      // Import takes one round trip, and FluentEditor's reply carries the ontology. Export takes
      // two: AskStatus, then SendFile.
      switch (BtnType) {

        case Import:

          subProcess("FECommand", "Import", "", "", plugin.getWindowID() );

          break;

        case Export:

          // Per checkResponseMessage this is "Overwrite", "NewWindow", "Cancelled", "Error" or
          // null, or another reply's content.
          String statusAnswer = subProcess("FECommand", "AskStatus", "", "", plugin.getWindowID());

          if (statusAnswer == null || statusAnswer.equals("Cancelled") || statusAnswer.equals("Error")) {

            // Only a cancel is reported back to FluentEditor, and no reply is read for it; null or
            // "Error" just end the export.
            if ("Cancelled".equals(statusAnswer)) {
              String answer = composeCommand("FECommand", "FileSent_Cancelled", "", statusAnswer, plugin.getWindowID());

              sendData(answer);
            }

            return;
          }

          String owl = getOWLOnProtege();

          // The status answer travels as the window option, so FluentEditor learns whether to
          // overwrite or open a new window.
          subProcess("FECommand", "SendFile", owl, statusAnswer, plugin.getWindowID());

          break;
      }

    } catch (Exception e) {

      //Show an error message and abort the process.
      if (e.getMessage() != null && !e.getMessage().equals(""))
        JOptionPane.showMessageDialog(null, e.getMessage(), "Error Occured", JOptionPane.ERROR_MESSAGE);
      else {
        // Used only when the exception has no message; procName stays empty if BtnType is neither
        // Export nor Import.
        String procName = "";
        if (BtnType.equals(ButtonType.Export))
          procName = "Exporting";
        else if (BtnType.equals(ButtonType.Import))
          procName = "Importing";
        JOptionPane.showMessageDialog(null, "Error Occured during " + procName + " Ontology to FE.", "Error Occured", JOptionPane.ERROR_MESSAGE);
      }
    } finally {
      //Close Socket
      synchronized (startProcessLock) {
        if (socket != null) {
          try {
            socket.close();
          } catch (Exception e2) {
          }
        }
      }

    }
  }

  /**
   * Sends one command and then blocks until the reply Document arrives, so calls run strictly in
   * request-reply order over the open in/out streams.
   */
  public String subProcess(String rootName, String commandName, String contents, String wndOption, String wndID) throws Exception {

    String question = composeCommand(rootName, commandName, contents, wndOption, wndID);
    sendData(question);
    Document doc = receiveData();

    return checkResponseMessage(decomposeCommand(doc));

  }

  @Override
  public void run() {
    process();
  }

  /**
   * Guards the check-and-start of the worker thread and the socket close in process().
   */
  Object startProcessLock = new Object();

  public void startProcess(String actionName) throws Exception {

    //check server closing
    synchronized (lockServerClosing) {
      if (FE_SERVER_CLOSING) {
        JOptionPane.showMessageDialog(null, "Cannot connect to FluentEditor temporarily. \n" +
            "This may occured because either you just disabled the Protege plug-in on FluentEditor settings or FluentEditor is closed.\n" +
            "Please check it and try again in a few seconds.", "Cannot Connect to FluentEditor", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
    }

    synchronized (startProcessLock) {
      if (thread != null && thread.isAlive())
        JOptionPane.showMessageDialog(null, "Protege is busy sending a command to FluentEditor. Please wait until this job finishes.", "Cannot send a command to FluentEditor.", JOptionPane.INFORMATION_MESSAGE);
      else {
        //Set BtnType from the action name ("Export" or "Import").
        if (actionName.contains(ButtonType.Export.toString())) {
          BtnType = ButtonType.Export;
        } else if (actionName.contains(ButtonType.Import.toString())) {
          BtnType = ButtonType.Import;
        }

        thread = new Thread(this);
        thread.start();
      }
    }
  }

  /**
   * Handles a response from FluentEditor, using its Name, Content and WindowID fields.
   *
   * @param map the decomposed response
   * @return the answer for the next step, or null
   * @throws Exception if the window ID is missing or does not match
   */
  public String checkResponseMessage(Map<String, String> map) throws Exception {

    // Stays null unless the reply is ErrorOccured, IsEmpty, IsNotEmpty or Import_FileSent.
    String answer = null;

    if (map != null) {
      String command = map.get("Name");
      String contents = map.get("Content");
      //Check WindowID
      if (!map.containsKey("WindowID")) {
        throw new Exception("No window ID is given from the sender.");
      }

      String windowID = map.get("WindowID");
      // A reply addressed to another Protege window is rejected, and process() shows the exception
      // text.
      if (!plugin.getWindowID().equals(windowID))
        throw new Exception("Cannot accept this window ID. Please try with the connected one.");

      if (command.equals("FileSent_Success")) {

        JOptionPane.showMessageDialog(null, "Succefully sent a file to FE. \nMeessage:" + contents, "SUCCESS", JOptionPane.INFORMATION_MESSAGE);

      } else if (command.equals("FileSent_Fail")) {

        JOptionPane.showMessageDialog(null, "Failed to send a file to FE. Please check if FE is open. \nMeessage:" + contents, "FAIL", JOptionPane.INFORMATION_MESSAGE);

      } else if (command.equals("ErrorOccured")) {

        JOptionPane.showMessageDialog(null, "Error occured on Protege side while processing your request. \nMeessage:" + contents, "FAIL", JOptionPane.INFORMATION_MESSAGE);

        answer = "Error";

      } else if (command.equals("IsEmpty")) {

        // The FluentEditor window holds no file, so overwriting needs no question to the user.
        answer = "Overwrite";

      } else if (command.equals("IsNotEmpty")) {

        Object[] options = {"Overwrite", "Open in a New Window", "Cancel"};

        int selectedValue = JOptionPane.showOptionDialog(null, "A file is loaded in the FluentEditor window. Overwrite in the same window?", "Select for further process",
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

        // Index 0 is Overwrite and 1 is New Window; Cancel (2) and closing the dialog (-1) both
        // give "Cancelled".
        if (selectedValue == 0)
          answer = "Overwrite";
        else if (selectedValue == 1)
          answer = "NewWindow";
        else
          answer = "Cancelled";

      } else if (command.equals("Import_FileSent")) {

        // The content is the ontology text itself; it is encoded as UTF-8 bytes for
        // readFileFromFE.
        answer = contents;

        readFileFromFE(contents.getBytes("UTF-8"), "", windowID);

        JOptionPane.showMessageDialog(null, "Successfully imported the ontology from Fluent Editor.", "SUCCESS", JOptionPane.INFORMATION_MESSAGE);

      } else if (command.equals("Import_EmptyFile")) {

        JOptionPane.showMessageDialog(null, "There is no file to import on Fluent Editor side. Meessage:" + contents, "Information", JOptionPane.INFORMATION_MESSAGE);

      } else if (command.equals("Import_NoWindow_WithMatchingID")) {

        JOptionPane.showMessageDialog(null, "There is no Protege window with the same WindowID. \n" +
            "Meessage:" + contents, "Information", JOptionPane.INFORMATION_MESSAGE);

      } else {
        //shows an error message for an unknown command
        JOptionPane.showMessageDialog(null, "Invalid command [" + command + "]. Please check the command name.  \n" +
            "Meessage:" + contents, "FAIL", JOptionPane.ERROR_MESSAGE);
      }
    } else {
      JOptionPane.showMessageDialog(null, "Invalid file. Please check the file. ", "FAIL", JOptionPane.ERROR_MESSAGE);
    }

    return answer;
  }

  /**
   * Takes the file name of the registered path, for example "C:\Apps\Editor.exe" gives
   * "Editor.exe", and reports true when any tasklist output line contains it.
   */
  public boolean checkFERunning() throws Exception {
    boolean isFEfound = false;

    // With no registry path the editor is not installed, so it cannot be running.
    String fePath = WinRegistry.readString(regNum, FE_Path, FE_REGKEY);
    // With no registry path FE is not installed, so it cannot be running.
    if (fePath == null)
      return false;
    String FEExecutableName = Paths.get(fePath).getFileName().toString();

    // The output is read line by line until the first match or end of stream.
    Process p = Runtime.getRuntime().exec(systemTaskList);

    BufferedReader input =
        new BufferedReader(new InputStreamReader(p.getInputStream()));

    String line;
    while ((line = input.readLine()) != null) {
      if (line.contains(FEExecutableName)) {
        isFEfound = true;
        break;
      }
    }

    input.close();

    return isFEfound;
  }

  /**
   * Starts the registered executable, then rechecks up to three times with 8-second waits, about
   * 24 seconds in all. It returns even if the process never appears, and process() then tries to
   * connect anyway.
   */
  public void executeFE() throws Exception {
    String path = WinRegistry.readString(regNum, FE_Path, FE_REGKEY);
    if (path == null) {
      throw new Exception("FluentEditor is not installed. Please install FluentEditor first.");
    } else {
      File tmp = new File(path);
      if (tmp.exists()) {
        Runtime.getRuntime().exec(path);
        int checkCnt = 0;
        while (!checkFERunning() && checkCnt < 3) {
          checkCnt++;
          Thread.sleep(8000);
        }
      } else {
        throw new Exception("FluentEditor is not installed. Please install FluentEditor first.");
      }
    }
  }

  /**
   * On Windows, the presence of the ProgramFiles(x86) variable marks a 64-bit system; elsewhere
   * os.arch is checked for "64".
   */
  public boolean is_64_Bit() {


    boolean is64bit = false;
    if (System.getProperty("os.name").contains("Windows")) {
      is64bit = (System.getenv("ProgramFiles(x86)") != null);
    } else {
      is64bit = (System.getProperty("os.arch").indexOf("64") != -1);
    }
    return is64bit;
  }
}
