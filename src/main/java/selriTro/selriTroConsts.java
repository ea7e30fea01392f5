package selriTro;

/**
 * Constants shared across the application.
 */
public class selriTroConsts {
  public static String INVALIDVERSION = "INVALIDVERSION";
  /**
   * Accepted first-line prefixes besides the current program version.
   */
  public static String [] COMPATIBLEVERSIONS = {"~SELRITRO_ver_1_0~","~v0.0.3 (Alpha)~"};
}
