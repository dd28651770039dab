package unnamed;

/**
 * An object of one of Runtime's classes: its heap slot and the host value it holds (the text of
 * a String, an Integer's value, the PrintStream).
 */
public final class Instance {
    public int id;
    /**
     * This is a String's text, an Integer's value or a PrintStream; setField replaces it with a
     * boxed int.
     */
    public Object value;
}
