package unnamed;

/**
 * The type of the object in one heap slot, and the Ref that opcode 78 made for it, if any.
 */
public final class Cell {
    public byte typeId;
    /**
     * Null until opcode 78 wraps the slot; while the slot is reached, the collector keeps this Ref
     * alive.
     */
    public Ref ref;
}
