/*
 * Parses command line words case-insensitively against the lower-cased names of
 * selriTroApp.theOptions and records, by ordinal, which options were given; the constructor builds
 * the name table, parseCommandLineArguments fills the flags, and isSet is then queried with an
 * option's ordinal.
 */
package selriTro;

import java.util.Locale;

public class CommandLineArguments {
   private Boolean []cmdLineOptionSelected;
   private String  []validCommandLineOptions;
   private int maxValidOptions;


   /**
    * The table size comes from USEROPTIONS, so it must stay the last enum constant for every name
    * to fit.
    */
   CommandLineArguments (String dummy) {
      int i = 0;
      maxValidOptions = selriTroApp.theOptions.USEROPTIONS.ordinal()+1;
      validCommandLineOptions = new String[maxValidOptions];
      for (selriTroApp.theOptions option : selriTroApp.theOptions.values()) {
         validCommandLineOptions[i] = option.toString().toLowerCase(Locale.ENGLISH);
         i++;
      }
      cmdLineOptionSelected = new Boolean[maxValidOptions];
      for (i=0; i < maxValidOptions;i++) {
         cmdLineOptionSelected[i] = false;
      }
   }

   public Boolean parseCommandLineArguments(String [] theArgs) {
      Boolean haveMatch = true;
      // More words than options fail at once; an empty array passes and selects nothing.
      if (theArgs.length > maxValidOptions)
         return false;
      for (int i=0; i < theArgs.length;i++) {
         haveMatch = false;
         for (int j=0; j < maxValidOptions;j++) {
            if (theArgs[i].toLowerCase(Locale.ENGLISH).equals(validCommandLineOptions[j])) {
               haveMatch = true;
               cmdLineOptionSelected[j] = true;
               break;
            }
         }
         if (!haveMatch)
            return false;
      }
      return true;
   }

   public Boolean isSet(int option) {
      return cmdLineOptionSelected[option];
   }
}
