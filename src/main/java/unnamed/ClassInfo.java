package unnamed;

/**
 * One entry of the class table that opcode 5 loads: its ids, static slots, methods and the kinds
 * of its fields, inherited ones first.
 */
public final class ClassInfo {
    public byte id;
    public byte superId;
    public short blockIndex;
    public short attributeCount;
    public short slotCount;
    public short methodCount;
    public short fieldTotal;
    public short virtualMethodCount;
    public byte[] attributes;
    /**
     * A kind with its high nibble set marks a static slot that the collector traces.
     */
    public byte[] slotKinds;
    public byte[] slotTypeArgs;
    /**
     * Indexed like an instance's intArrays row; the collector reads it to find reference fields.
     */
    public byte[] fieldKinds;
    public byte[] fieldTypeArgs;
    public int[] slots;
    public Method[] methods;
    public Method[] virtualMethods;
}
