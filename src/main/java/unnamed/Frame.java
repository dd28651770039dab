package unnamed;

/**
 * The caller's state that pushFrame saves and popFrame restores.
 */
public final class Frame {
    public Method method;
    /**
     * The collector reads these kinds to find references among the saved registers.
     */
    public byte[] regTypes;
    public int[] registers;
    public int returnPc;
}
