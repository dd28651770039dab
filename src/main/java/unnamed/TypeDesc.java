package unnamed;

/**
 * One array type descriptor that opcode 8 loads: the element kind, its type id and the number of
 * dimensions.
 */
public final class TypeDesc {
    public byte kind;
    public byte typeArg;
    /**
     * Above 1, the elements are inner array slots whatever the kind, and the collector traces
     * them.
     */
    public byte dims;
}
