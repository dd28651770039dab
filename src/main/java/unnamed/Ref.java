package unnamed;

/**
 * An object seen as Object: it wraps a class instance (16), a runtime object (48) or an array
 * (64), and lives in the heap itself as a runtime object with typeId 0.
 */
public final class Ref {
    public byte kind;
    public byte typeArg;
    public int slot;
    public int id;

    public Ref(byte kind, byte typeArg, int slot) {
        this.kind = kind;
        this.typeArg = typeArg;
        this.slot = slot;
        // Each Ref takes a heap slot of its own, so its id differs from the slot it wraps.
        id = Runtime.interpreter.heap.allocateObject((byte) 0, this);
    }

    public static int sameRef(Ref a, Ref b) {
        // Both null, or both wrapping the same slot, count as the same object.
        if (a == null || b == null)
            return a == b ? 1 : 0;
        // This compares the wrapped slots, not the Ref ids, so two Refs to one object count as
        // equal.
        return a.slot == b.slot ? 1 : 0;
    }
}
