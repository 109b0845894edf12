package fntd;

/**
 * Checked exception of the FNTD library, thrown with a message that the plugins may show.
 */
public class FNTDexception extends Exception
 {
  /**
   * Takes only a message; no cause is chained.
   */
  public FNTDexception(String message)
   {
    super(message);
   }
 }
