package unnamed;

/**
 * Bytecode methods that a Java caller hands to runCalls: each runs to completion with
 * firstValues[v] in register 0 and argValues in its argument registers.
 */
public final class CallBatch {
    /**
     * count is how many entries of methods and firstValues are run.
     */
    public int count;
    public int argCount;
    public Method[] methods;
    public int[] firstValues;
    /**
     * Holds argCount values; the test passes one array for two calls.
     */
    public int[] argValues;
}
