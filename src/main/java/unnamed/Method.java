package unnamed;

/**
 * A bytecode method: where its code starts in which block, its register type row, the registers
 * that take its arguments, its class and the id that virtual calls look it up by.
 */
public final class Method {
    public short blockIndex;
    /**
     * codeStart is an offset into codeBlocks[blockIndex].
     */
    public int codeStart;
    public byte[] regTypes;
    /**
     * This holds one register number for each argument.
     */
    public byte[] slots;
    public byte classId;
    public byte methodId;
}
