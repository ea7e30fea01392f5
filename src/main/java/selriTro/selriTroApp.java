/*
 * Runs a single-frame desktop application that drives the native selriTro_srv library through
 * numeric command codes. initialize parses the options and sends SETUP_DLL, and shutdown sends
 * TERMINATE. In between, background tasks load and save project files and send commands, and each
 * of these ends in DLL_cmd.execute, which talks to NativeC_Interface and refreshes the shared
 * static state text and report URL. DataAdapter converts between the bracketed, version-tagged
 * line format written to disk and exchanged with the library and plain lines on the host side.
 */
package selriTro;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;

/**
 * The main class of the application.
 */
public class selriTroApp extends SingleFrameApplication {
    /**
     * Set once in initialize as the resource version wrapped in tildes; DataAdapter reads it, so
     * hostToServer and checkFileVersion depend on initialize having run.
     */
    private static String currentProgVersion;

    /**
     * Project file shared by the tasks and DLL_cmd; execute strips its last four characters to
     * build report paths, which assumes a four-character extension such as .prp.
     */
    private static File currentFile = new File("untitled.prp");
    private static String theURL;
    /**
     * Built during class initialization, so the option table exists before initialize parses the
     * arguments and before shutdown queries DEBUG.
     */
    private static CommandLineArguments theCmdLineArgs = new CommandLineArguments("");

    /**
     * Creating this instance initializes NativeC_Interface, which loads the native library when
     * the application object is constructed.
     */
    NativeC_Interface callDLL = new NativeC_Interface();
    private static String selriTroStateData;
    private static boolean projectIsNew;

    /**
     * Numeric command codes exchanged with the native library; DLL_command turns them into strings
     * for sending, and execute parses them back and treats a reply equal to the sent code as
     * success.
     */
    private final static int  _TERMINATE             = 50;
    private final static int  _SET_PROJECT           = 51;
    private final static int  _SETUP_PROJECT         = 52;
    private final static int  _GENERATE_DESIGN       = 53;
    private final static int  _CONST_RPM_MAP         = 54;
    private final static int  _CONST_VELOCITY_MAP    = 55;
    private final static int  _COMP_PERFORMANCE      = 56;
    private final static int  _CLOSE_PROJECT         = 57;
    private final static int  _SAVE_PROJECT          = 58;
    private final static int  _ABOUT                 = 59;
    private final static int  _SAVE_AS               = 60;
    private final static int  _GET_LOG               = 61;
    private final static int  _RESET_LOG             = 63;
    private final static int  _SETUP_DLL             = 68;
    private final static int  _GET_PROJECT_DATA      = 80;
    private final static int  _GET_STATE_DATA        = 81;
    private final static int  _PRINT_OPTIONS         = 99;

    
    /**
     * Counters printed at shutdown when the debug option was given; DLL_initialized is bumped by
     * the native wrapper's static initializer.
     */
    public static class _GdebugCounter {
       static int openSuccess         = 0;
       static int generateFlightSuccess = 0;
       static int verifyFlightSuccess = 0;
       static int DLL_initialized     = 0;
    }

/**
 * Use an enumeration record to define the different types of user
 * command line arguments. Note that this specifies the order
 * for allowed command line arguments.
 */

    public enum theOptions {DEBUG, USEROPTIONS};

    
    public CommandLineArguments getCommandLineArguments()
    {
       return theCmdLineArgs;
    }

    public static File getFile() {
        return currentFile;
    }

    public static String getURL() {
        return theURL;
    }

    public void setFile(File file) {
        currentFile = file;
    }

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        show(new selriTroView(this));
    }

    /**
     * Options are checked before the library is set up, so a bad option lists the valid names and
     * exits with status 1 without touching the library; a failed SETUP_DLL is only reported, and
     * start-up continues.
     */
    @Override protected void initialize(String[] args) {
        boolean success = false;
        
        ResourceMap resourceMap = Application.getInstance(selriTroApp.class).getContext().getResourceMap(selriTroAboutBox.class);
        currentProgVersion = "~" + resourceMap.getString("Application.version") + "~";
        if (args.length > 0) {
           if (!theCmdLineArgs.parseCommandLineArguments(args)) {
              System.err.println("Bad command line option. Valid options are:");
              for (theOptions option : theOptions.values()) {
                 System.err.print("   "+ option.toString().toLowerCase(Locale.ENGLISH) + "\n");
              }
              System.err.println();
              System.exit(1);
           }
        }
        try {
           String cmd = DLL_command.SETUP_DLL.getCode();
           // The working directory is passed with backslashes turned into forward slashes, so
           // C:\work becomes C:/work.
           DLL_cmd setupDLL = new DLL_cmd(cmd, System.getProperty( "user.dir" ).replace('\\','/'));
           success = setupDLL.execute();
        }
        catch (Exception e) {
           success = false;
        }
        finally {
           if (success != true) {
              System.err.println("There was an error setting up the DLL.");
           }
        }
    }

    @Override protected void configureWindow(Window root) {
    }

    @Override protected void shutdown() {
        // TERMINATE goes out before the framework shuts down; the debug check reads the flag that
        // parseCommandLineArguments recorded at the DEBUG ordinal.
        new DLL_cmd(DLL_command.TERMINATE.getCode(), "").execute();
        if (theCmdLineArgs.isSet(theOptions.DEBUG.ordinal())) {
           System.err.println("openSuccess " + _GdebugCounter.openSuccess
                              + ", generateFlightSuccess " + _GdebugCounter.generateFlightSuccess
                              + ", verifyFlightSuccess " + _GdebugCounter.verifyFlightSuccess
                              + ", DLL_initialized " + _GdebugCounter.DLL_initialized);
        }
        super.shutdown();
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of selriTroApp
     */
    public static selriTroApp getApplication() {
        return Application.getInstance(selriTroApp.class);
    }

    public static void setSelriTroState (String selriTroState) {
        // The state is stored in plain form: the bracketed text from the library is first
        // unwrapped by serverToHost.
        selriTroStateData = DataAdapter.serverToHost(selriTroState);
    }

    public static boolean isProjectNew () {
        return projectIsNew;
    }

    public static String getSelriTroState () {
        return selriTroStateData;
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(selriTroApp.class, args);
    }

    static final class DataAdapter {
       static final char NL = '\n';

       /**
        * Keeps only the characters between '<' and the next '>' and ends each such group with a
        * newline, dropping everything outside. ch holds the previous character, so each character
        * is appended one step late, after the check that opened recording. Example: <ab>, newline,
        * <cd> gives ab, newline, cd, newline; an unclosed final group such as <ab gives only a.
        */
       public static final String serverToHost(String theText) {
          boolean recording = false;
          String retval = "";
          char ch = 'x';
          int i = 0;
          int filelen = theText.length();

          for (i = 0; i < filelen; i++) {
             if (recording == true)
                retval += ch;
             if (ch == '<')
                recording = true;
             ch = theText.charAt(i);
             if (ch == '>') {
                recording = false;
                retval += NL; //add a newline
             }
          }
          return retval;
       }
       /**
        * Accepts text whose first line starts with any listed compatible version or with the
        * running version, and returns it minus that first line; otherwise it returns the
        * INVALIDVERSION marker rather than null. With no newline, indexOf gives -1, so eoLineOne
        * is 0 and the whole buffer is returned.
        */
       public static final String checkFileVersion(String theDataBuf) {
          int eoLineOne = theDataBuf.indexOf(NL) + 1;
          boolean isCompatibleVersion = false;

          for (int i=0; i < selriTroConsts.COMPATIBLEVERSIONS.length;i++) {
             if (theDataBuf.startsWith(selriTroConsts.COMPATIBLEVERSIONS[i]))
                isCompatibleVersion |= true;
          }
          isCompatibleVersion |= theDataBuf.startsWith(currentProgVersion);
          
          if (isCompatibleVersion)
             return theDataBuf.substring(eoLineOne);
          else
             return selriTroConsts.INVALIDVERSION;
       }

       /**
        * Inverse of serverToHost: prepends the running version as a first line and wraps every
        * line in angle brackets. With version V and the text a, newline, b, the result is <V>,
        * newline, <a>, newline, <b>; serverToHost then yields V, a and b, each ending in a
        * newline, and checkFileVersion strips V.
        */
       public static final String hostToServer(String theText) {
          theText = currentProgVersion + NL + theText;
          theText = '<' + theText;
          theText = theText.replace("\n",">\n<");
          theText += '>';
          return theText;
       }
    }


    static class LoadProjectFileTask extends Task<String, Void> {
        private final File file;
        private DLL_cmd setupPrj;

        LoadProjectFileTask(Application application, File file) {
            super(application);
            this.file = file;
        }

        public final File getFile() {
            return file;
        }

        /**
         * Reads the file, hands the library its path and then its raw bracketed contents, and
         * returns the unwrapped, version-checked text; null means cancellation or a library
         * failure, while a version mismatch comes back as INVALIDVERSION.
         */
        @Override protected String doInBackground() throws IOException {
            // In order to support progress monitoring
            // the file is read in blocks.

            int fileLength = (int)file.length();
            int nChars = -1;

            boolean success = true;
            // If file is really large, then arrange
            // for progress notification
            int blockSize = Math.max(1024, fileLength / 100);
            // Progress fires about every hundredth of the file, but no more often than every 1024
            // characters: a 200000-character file reports roughly every 2000.
            int nextProgress = blockSize;

            char[] buffer = new char[32];
            StringBuilder contents = new StringBuilder();
            BufferedReader rdr = new BufferedReader(new FileReader(file));
            try {
                // Reads 32 characters at a time; cancellation stops the loop between reads, and
                // the reader is closed even if reading throws.
                while (!isCancelled() && (nChars = rdr.read(buffer)) != -1) {
                    contents.append(buffer, 0, nChars);
                    if (contents.length() > nextProgress) {
                        nextProgress += blockSize;
                        setProgress(contents.length(), 0, fileLength);
                    }
                }
            } finally {
                rdr.close();
            }
            if (!isCancelled()) {
                 String fileContents = contents.toString();
                 String retval = null;
                 try  {
                    //execute the DLL commands to set up the project
                    String cmd = DLL_command.SET_PROJECT.getCode();
                    DLL_cmd setPrj = new DLL_cmd(cmd, getFile().getAbsolutePath());
                    success &= setPrj.execute();
                    // SETUP_PROJECT is sent only when SET_PROJECT succeeded, and it receives the
                    // text still in bracketed form.
                    if (success) {
                       cmd = DLL_command.SETUP_PROJECT.getCode();
                       setupPrj = new DLL_cmd(cmd, fileContents);
                       success &= setupPrj.execute();
                    }
                    retval = DataAdapter.serverToHost(fileContents);
                    retval = DataAdapter.checkFileVersion(retval);
                }
                 catch (Exception e) {
                    System.err.println("There was an error parsing the input files.");
                 }
                 if (success)
                    return retval;
            }
            return null;
        }
    }

    static class ExecuteSelriTroCommand extends Task<Void, Void> {
        private final String theCommand;
        private final String theData;
        private boolean wasSuccessful = false;
        DLL_cmd theCmd;

        public boolean wasSuccessful() {
            return wasSuccessful;
        }

        ExecuteSelriTroCommand(Application app, String cmd, String data) {
            super(app);
            theCommand = cmd;
            // SET_PROJECT carries a file path, which is sent as is; every other command's data is
            // wrapped by hostToServer before the DLL_cmd is built.
            if (!cmd.equals(DLL_command.SET_PROJECT.getCode()))
               theData = DataAdapter.hostToServer(data);
            else
               theData = data;
            theCmd = new DLL_cmd(theCommand, theData);
        }
        
        /**
         * Runs the prepared command as a background task; wasSuccessful, getDLL_response and
         * get_selriTroLog reflect it only after this has finished.
         */
        @Override protected Void doInBackground() throws IOException {
            wasSuccessful = theCmd.execute();
            return null;
        }

        public final int getDLL_response() {
            return theCmd.getDLL_response();
        }

        public final String get_selriTroLog() {
            return  theCmd.getSelriTroLog();
        }
    }

    static class DLL_cmd  {
        private int DLL_response = -99;
        private String selriTroLog;
        private String selriTroState;
        private final String theCommand;
        private final String theData;

        public int getDLL_response() {
            return DLL_response;
        }

        public String getSelriTroLog() {
            return selriTroLog;
        }

        DLL_cmd(String cmd, String data) {
            theCommand = cmd;
            theData = data;
        }

        /**
         * Commands that produce an HTML report, which is opened after success.
         */
        private boolean hasDataToDisplay (int theCmd) {
           return ((theCmd == _GENERATE_DESIGN ) || 
            (theCmd == _CONST_RPM_MAP ) ||
            (theCmd == _CONST_VELOCITY_MAP ) ||
            (theCmd == _COMP_PERFORMANCE )    );
        }

        /**
         * Commands after which the library state text is fetched again and stored through
         * setSelriTroState.
         */
        public boolean alsoNeedsStateRefresh (int theCmd) {
           return ((theCmd == _SET_PROJECT ) || 
            (theCmd == _SETUP_PROJECT ) ||
            (theCmd == _GENERATE_DESIGN ) ||
            (theCmd == _CONST_RPM_MAP ) ||
            (theCmd == _CONST_VELOCITY_MAP ) ||
            (theCmd == _COMP_PERFORMANCE ) ||
            (theCmd == _GET_STATE_DATA )      );
        }
        
        /**
         * Commands for which the project data is resent with SETUP_PROJECT just before the command
         * itself, which then goes out with empty data.
         */
        public boolean alsoNeedsProjectSetup (int theCmd) {
           return ((theCmd == _GENERATE_DESIGN ) ||
            (theCmd == _CONST_RPM_MAP ) ||
            (theCmd == _CONST_VELOCITY_MAP ) ||
            (theCmd == _COMP_PERFORMANCE )    );
        }
        
        /**
         * Sends the command and returns true only if every step worked. Sending commands succeed
         * when the library replies with the same code, while GET_PROJECT_DATA and GET_LOG instead
         * store the returned text as the log. A code with no case, such as GET_STATE_DATA, sends
         * nothing in the switch but still gets the state refresh. A non-numeric command makes
         * parseInt throw.
         */
        public boolean execute () {
           boolean cmdSucceeded = true;
           int intCmd = Integer.parseInt(theCommand);

           switch (intCmd) {
              case _TERMINATE:
              case _SET_PROJECT:
              case _SETUP_PROJECT:
              case _GENERATE_DESIGN:
              case _CONST_RPM_MAP:
              case _CONST_VELOCITY_MAP:
              case _COMP_PERFORMANCE:
              case _CLOSE_PROJECT:
              case _SAVE_PROJECT:
              case _ABOUT:
              case _SAVE_AS:
              case _RESET_LOG:
              case _SETUP_DLL:
                 // Selecting a project first closes any open one; the reply to that close is not
                 // checked.
                 if (intCmd == _SET_PROJECT)
                    NativeC_Interface.putString(DLL_command.CLOSE_PROJECT.getCode(), "");
                 if (alsoNeedsProjectSetup(intCmd)) {
                    NativeC_Interface.putString(DLL_command.SETUP_PROJECT.getCode(), theData);
                    DLL_response = NativeC_Interface.putString(theCommand, "");
                 } else
                    DLL_response = NativeC_Interface.putString(theCommand, theData);
                 if (DLL_response == Integer.parseInt(theCommand)) {
                    cmdSucceeded &= true;
                    selriTroLog = "command " + theCommand + " succeeded.\n";
                    if (hasDataToDisplay (intCmd)) {
                        // The report path replaces the project file's last four characters:
                        // /p/wing.prp becomes /p/wing.des.html for GENERATE_DESIGN,
                        // /p/wing.per.html for COMP_PERFORMANCE and /p/wing.map.html for the two
                        // map commands.
                        theURL = selriTroApp.getFile().getAbsolutePath();
                        theURL = theURL.substring(0, theURL.length()-4);
                        if (intCmd == _GENERATE_DESIGN)
                           theURL += ".des.html";
                        else if (intCmd == _COMP_PERFORMANCE)
                           theURL += ".per.html";
                        else
                           theURL += ".map.html";
                        BrowserControl.displayURL(theURL);
                    }
                 } else {
                    cmdSucceeded &= false;
                    selriTroLog = "command " + theCommand + " FAILED!!!\n";
                 }
                 break;
              case _GET_PROJECT_DATA:
              case _GET_LOG :
                 selriTroLog = NativeC_Interface.getString(theCommand);
                 // getString returns an empty string rather than null when the native call throws,
                 // so this branch catches only a null native result.
                 if (selriTroLog != null) {
                    cmdSucceeded &= true;
                 } else {
                    cmdSucceeded &= false;
                    selriTroLog = "command " + DLL_response + " failed.\n";
                 }
                 break;
           }   //end of switch

           // Runs after the switch even when the command failed, so the state text is refreshed
           // whatever the reply; a failed refresh also replaces the log message.
           if (alsoNeedsStateRefresh(intCmd)) {
              selriTroState = NativeC_Interface.getString(DLL_command.GET_STATE_DATA.getCode());
              if (selriTroState != null) {
                 cmdSucceeded &= true;
                 setSelriTroState(selriTroState);
              } else {
                 cmdSucceeded &= false;
                 selriTroLog = "command " + DLL_response + " failed.\n";
              }
           }
           return cmdSucceeded;
        }
    }

   static class SaveProjectFileTask extends Task<Void, Void> {
        private final File file;
        private final String text;

        SaveProjectFileTask(Application app, File file, String text) {
            super(app);
            this.file = file;
            this.text = text;
        }

        public final File getFile() {
            return file;
        }

        public final String getText() {
            return text;
        }

        private void renameFile(File oldFile, File newFile) throws IOException {
            // renameTo reports failure by returning false, which is turned into an IOException
            // naming both files.
            if (!oldFile.renameTo(newFile)) {
                String fmt = "file rename failed: %s => %s";
                throw new IOException(String.format(fmt, oldFile, newFile));
            }
        }

        /**
         * Writes the bracketed, version-tagged text to a .tmp file beside the target and renames
         * it over the target only if the task was not cancelled, so a cancelled or failed write
         * leaves the existing file untouched; deleteOnExit removes a leftover temporary file.
         */
        @Override protected Void doInBackground() throws IOException {

            String absPath = file.getAbsolutePath();
            String newText = DataAdapter.hostToServer(text);
            File tmpFile = new File(absPath + ".tmp");
            tmpFile.createNewFile();
            tmpFile.deleteOnExit();

            BufferedWriter out = null;
            // The block is one hundredth of the length rounded up, but at least 1024: 250000
            // characters give 1 + 249999/100 = 2500.
            int fileLength = newText.length();

            // If file is really large, then arrange
            // for progress notification

            int blockSize = Math.max(1024, 1 + (fileLength - 1) / 100);

            try {
                out = new BufferedWriter(new FileWriter(tmpFile));
                int offset = 0;
                while (!isCancelled() && (offset < fileLength)) {
                    int length = Math.min(blockSize, fileLength-offset);
                    out.write(newText, offset, length);
                    // offset may pass the end on the last block, so the reported progress is
                    // capped at fileLength.
                    offset += blockSize;
                    setProgress(Math.min(offset, fileLength), 0, fileLength);
                }
            } finally {
                if (out != null) out.close();
            }
            if (!isCancelled())
                renameFile(tmpFile, file);
            return null;
        }
    }

   public enum DLL_command {
      TERMINATE          (_TERMINATE),
      SET_PROJECT        (_SET_PROJECT),
      SETUP_PROJECT      (_SETUP_PROJECT),
      GENERATE_DESIGN    (_GENERATE_DESIGN),
      CONST_RPM_MAP      (_CONST_RPM_MAP),
      CONST_VELOCITY_MAP (_CONST_VELOCITY_MAP),
      COMP_PERFORMANCE   (_COMP_PERFORMANCE),
      CLOSE_PROJECT      (_CLOSE_PROJECT),
      SAVE_PROJECT       (_SAVE_PROJECT),
      ABOUT              (_ABOUT),
      SAVE_AS            (_SAVE_AS),
      GET_LOG            (_GET_LOG),
      RESET_LOG          (_RESET_LOG),
      SETUP_DLL          (_SETUP_DLL),
      GET_PROJECT_DATA   (_GET_PROJECT_DATA),
      GET_STATE_DATA     (_GET_STATE_DATA),
      PRINT_OPTIONS      (_PRINT_OPTIONS );

      private final String code;
      private final int intVal;

      /**
       * Stores the code both as the decimal string sent to the library and as an int; getInt
       * parses the string back, giving the same value.
       */
      DLL_command (int theEnum) {
         code = Integer.toString(theEnum);
         intVal = theEnum;
      }

      public final String getCode() {
         return code;
      }

      public final int getInt() {
         return Integer.parseInt(code);
      }
   }

}
