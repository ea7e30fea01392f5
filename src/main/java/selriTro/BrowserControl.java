package selriTro;

import java.awt.Desktop;
import java.io.File;

/**
 * Shows a page that the engine wrote in the system's browser.
 */
public class BrowserControl {

   /**
    * @param url the absolute path of a local HTML file
    */
   public static void displayURL(String url) {
      // Any failure to reach the browser is only printed, so the caller never sees it.
      try {
         Desktop.getDesktop().browse(new File(url).toURI());
      } catch (Exception e) {
         System.err.println("Could not show " + url + " in the browser: " + e);
      }
   }
}
