/*
 * Wraps the native library selriTro_srv, loaded and counted when the class initializes, as two
 * string calls: putString sends a command code followed directly by its data, and getString asks
 * for a reply of at most maxlen characters.
 */
package selriTro;

public class NativeC_Interface {
    static {
        System.loadLibrary("selriTro_srv");
        selriTroApp._GdebugCounter.DLL_initialized++;
     }
    static int maxlen = 4096;

    static native String getNativeString(String cmd, int maxLength);
    static native int putNativeString(String data,int maxlen);

    public static int putString(String cmd, String data) {
       int retval = -99;

       try {
          data = cmd + data;
          retval = putNativeString(data, data.length());
       } catch (Exception e)
       {
          System.err.println("SelriTro TX exception");
       }
       return retval;
    }

    public static String getString(String cmd) {
       // Returns an empty string when the native call throws, but passes a null native result
       // through.
       String strObj ="";
       try {
          strObj = getNativeString(cmd, maxlen);
          if (strObj == null)
             System.err.println("Allocation failure in remote library.");
       }  catch (Exception e)
       {
          System.err.println("SelriTro RX exception");
       }
       return strObj;
    }
}
