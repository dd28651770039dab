package unnamed;

import java.util.Arrays;

/**
 * Every object of a running program, under one slot numbering. A slot holds a class instance
 * (its fields in intArrays, its class id in classCells), an array (arrayObjects, with its
 * descriptor id in arrayCells) or a runtime object, an Instance or a Ref (refObjects, with its
 * runtime class id in refCells, 0 for a Ref). Slot 0 is null and is never handed out.
 */
public final class Heap {
    /**
     * The tables start at 64 slots and only ever grow, by doubling.
     */
    private static final int INITIAL_SIZE = 64;

    public int[][] intArrays = new int[INITIAL_SIZE][];
    public Object[] arrayObjects = new Object[INITIAL_SIZE];
    public Object[] refObjects = new Object[INITIAL_SIZE];
    public Cell[] classCells = new Cell[INITIAL_SIZE];
    public Cell[] refCells = new Cell[INITIAL_SIZE];
    public Cell[] arrayCells = new Cell[INITIAL_SIZE];

    private final Interpreter interpreter;
    // Allocation looks for an empty slot from here on, and collect moves it back to 1.
    private int next = 1;
    /**
     * Both are sized to refObjects.length on each collection. pending never overflows, since mark
     * pushes each slot at most once.
     */
    private boolean[] marked;
    private int[] pending;
    private int pendingCount;

    public Heap(Interpreter interpreter) {
        this.interpreter = interpreter;
        // Slot 0 gets cells with typeId 0, so reading the type of null finds a Cell. Sweeping
        // starts at 1, so these cells survive.
        classCells[0] = newCell((byte) 0);
        refCells[0] = newCell((byte) 0);
        arrayCells[0] = newCell((byte) 0);
    }

    /**
     * size is the field count, and every field starts at 0.
     */
    public int allocateInstance(byte typeId, int size) {
        int slot = freeSlot();
        intArrays[slot] = new int[size];
        classCells[slot] = newCell(typeId);
        return slot;
    }

    public int allocate(byte typeId, Object data) {
        int slot = freeSlot();
        arrayObjects[slot] = data;
        arrayCells[slot] = newCell(typeId);
        return slot;
    }

    public int allocateObject(byte typeId, Object object) {
        int slot = freeSlot();
        refObjects[slot] = object;
        refCells[slot] = newCell(typeId);
        return slot;
    }

    /**
     * Marks what the running interpreter can reach and empties every other slot. The roots are
     * the registers of the running method and of every saved frame, the static slots of every
     * class, and System.out.
     */
    public static void collect() {
        // This collects the heap of Runtime.interpreter, whichever interpreter it points at when
        // called.
        Runtime.interpreter.heap.markAndSweep();
    }

    private void markAndSweep() {
        // System.out is asked for first, since making it may grow the tables.
        int out = Runtime.getStatic(Runtime.SYSTEM, 0);
        marked = new boolean[refObjects.length];
        pending = new int[refObjects.length];
        pendingCount = 0;
        mark(out);
        markAll(interpreter.registers, interpreter.regTypes);
        for (int f = 0; f < interpreter.frameDepth; f++)
            markAll(interpreter.frames[f].registers, interpreter.frames[f].regTypes);
        if (interpreter.classDefs != null) {
            for (ClassInfo info : interpreter.classDefs) {
                if (info != null)
                    markAll(info.slots, info.slotKinds);
            }
        }
        // A worklist is used instead of recursion, so long chains of references cannot overflow
        // the Java stack.
        while (pendingCount > 0)
            trace(pending[--pendingCount]);
        // All six tables always have the same length, because grow doubles them together.
        for (int slot = 1; slot < refObjects.length; slot++) {
            if (!marked[slot]) {
                intArrays[slot] = null;
                arrayObjects[slot] = null;
                refObjects[slot] = null;
                classCells[slot] = null;
                refCells[slot] = null;
                arrayCells[slot] = null;
            }
        }
        // Slots freed by the sweep become reusable from the bottom up.
        next = 1;
    }

    /**
     * Marks values[v] for each kinds[v] that is a reference, that is, has its high nibble set.
     */
    private void markAll(int[] values, byte[] kinds) {
        if (values == null || kinds == null)
            return;
        // values must be at least as long as kinds; any values past its end are ignored.
        for (int v = 0; v < kinds.length; v++) {
            // For example, kinds 16, 48 and 64 are references, while 1 to 15 are not.
            if ((kinds[v] & 0xF0) != 0)
                mark(values[v]);
        }
    }

    private void mark(int slot) {
        // Slot 0 is null and is never marked or traced.
        if (slot != 0 && !marked[slot]) {
            marked[slot] = true;
            pending[pendingCount++] = slot;
        }
    }

    /**
     * Marks what the object in slot refers to: an instance's reference fields, the elements of a
     * reference or multi-dimensional array, a Ref's object, and the Ref cached on the slot's cell.
     */
    private void trace(int slot) {
        Cell cell;
        // freeSlot and the sweep leave an object in exactly one of the three tables, and that
        // table tells its kind.
        if (intArrays[slot] != null) {
            cell = classCells[slot];
            markAll(intArrays[slot], interpreter.classDefs[cell.typeId].fieldKinds);
        }
        else if (arrayObjects[slot] != null) {
            cell = arrayCells[slot];
            TypeDesc desc = interpreter.typeDescs[cell.typeId];
            // An int[][] has dims 2, so its elements are slots of inner arrays even though int is
            // no reference.
            if (desc.dims > 1 || (desc.kind & 0xF0) != 0) {
                for (int element : (int[]) arrayObjects[slot])
                    mark(element);
            }
        }
        else {
            cell = refCells[slot];
            // An Instance holds only a host value and has no slots to trace.
            if (refObjects[slot] instanceof Ref)
                mark(((Ref) refObjects[slot]).slot);
        }
        // A cached Ref lives as long as the object it wraps is reached.
        if (cell.ref != null)
            mark(cell.ref.id);
    }

    private int freeSlot() {
        // A slot is free when none of the three object tables holds it; the cells are not checked.
        while (next < refObjects.length
            && (intArrays[next] != null || arrayObjects[next] != null || refObjects[next] != null))
            next++;
        // The tables grow only when the scan has run off the end, and next is then the first new
        // slot.
        if (next == refObjects.length)
            grow();
        // The post-increment starts the next search past the slot handed out.
        return next++;
    }

    /**
     * Doubles every table and points the interpreter's cached tables at the new ones.
     */
    private void grow() {
        // For example, 64 slots become 128.
        int size = refObjects.length * 2;
        intArrays = Arrays.copyOf(intArrays, size);
        arrayObjects = Arrays.copyOf(arrayObjects, size);
        refObjects = Arrays.copyOf(refObjects, size);
        classCells = Arrays.copyOf(classCells, size);
        refCells = Arrays.copyOf(refCells, size);
        arrayCells = Arrays.copyOf(arrayCells, size);
        // The interpreter reads these three tables directly, and without this it would keep the
        // old, shorter arrays.
        interpreter.intArrays = intArrays;
        interpreter.arrayObjects = arrayObjects;
        interpreter.refObjects = refObjects;
    }

    private static Cell newCell(byte typeId) {
        Cell cell = new Cell();
        cell.typeId = typeId;
        return cell;
    }
}
