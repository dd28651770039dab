/*
 * Runs a register-based bytecode stored in byte blocks, where each method call gets a fresh int
 * register array and a per-method row of type codes that says what each register holds. Setup
 * opcodes in the stream build the tables everything else reads: register type rows, type
 * descriptors, class definitions with fields and method entry points, and constant data sections.
 * Bytecode calls go through loadArgs and pushFrame, which save the caller's method, registers and
 * pc in a reusable Frame stack, and returns restore that state through popFrame. Objects and
 * arrays live in the Heap and are named in registers by int slots, while host-side objects, fields
 * and calls go through static Runtime methods.
 */
package unnamed;

import java.io.IOException;

public final class Interpreter {
    /**
     * Type codes for the primitive kinds. They are all below 16, so the high nibble is clear, and
     * opcodes 51 and 56 test for that with kind & 0xF0.
     */
    private static final byte CODE_INT = 1;
    private static final byte CODE_BOOLEAN = 2;
    private static final byte CODE_CHAR = 3;
    private static final byte CODE_BYTE = 4;
    private static final byte CODE_SHORT = 5;
    /**
     * Reference kinds: interpreted class instances, host runtime objects and arrays. Each sets a
     * bit in the high nibble, so none passes the (kind & 0xF0) == 0 primitive test.
     */
    private static final byte REF_CLASS_INSTANCE = 16;
    private static final byte REF_OBJECT = 48;
    /**
     * Also serves as the tag byte that opcode 103 looks for at the start of an encoded array
     * constant.
     */
    static final byte REF_ARRAY = 64;

    /**
     * Indexed by class id, with entry 0 an otherwise empty root that every superclass walk stops
     * at. Filled by opcode 5.
     */
    public ClassInfo[] classDefs;
    /**
     * Indexed by type id and filled by opcode 8. Array cells and array Refs store indexes into it.
     */
    public TypeDesc[] typeDescs;
    /**
     * Rows of register type codes built by opcode 1. A method's row both sizes its register array
     * and types each register.
     */
    private byte[][] typeTable;

    /**
     * Relative jumps read this method's codeStart, and super calls read its classId.
     */
    private Method currentMethod;
    /**
     * The block being executed. pc always points at the last byte already consumed, so every read
     * is code[++pc].
     */
    public byte[] code;
    /**
     * Parallel to registers. Constant loads, narrowing moves, wrapping and instanceof tests choose
     * their behavior from these codes.
     */
    public byte[] regTypes;
    public int[] registers;
    /**
     * frames[0..frameDepth-1] hold saved caller states. The Frame objects are reused across calls
     * rather than allocated per call.
     */
    public Frame[] frames;
    public int frameDepth;
    /**
     * Indexed by block number. A method's blockIndex selects the block that its codeStart refers
     * to.
     */
    public byte[][] codeBlocks;
    /**
     * Block of the top-level code. Opcode 90 tags its header Method with it, and opcode 91 removes
     * it from codeBlocks.
     */
    public int topBlockIndex;

    /**
     * Field initializers run in declaration order, so the heap exists before the three aliases
     * below read its arrays.
     */
    public Heap heap = new Heap(this);
    /**
     * These aliases keep the array objects the heap held when they were initialized. They are not
     * read from the heap again.
     */
    public int[][] intArrays = heap.intArrays;
    public Object[] arrayObjects = heap.arrayObjects;
    public Object[] refObjects = heap.refObjects;

    /**
     * Block and base offset of the last data section seen by opcode 100. Opcode 103 and
     * decodeArray resolve their offsets against these.
     */
    private byte[] savedCode;
    private int savedCodeBase;
    /**
     * Set only by the method header opcode 90.
     */
    public int argCount;
    public int localCount;
    public int blockIndex;
    public int pc;

    /**
     * Decode scratch: each instruction overwrites these with its operands, so nothing carries over
     * from one instruction to the next.
     */
    private int opcode;
    private int jumpTarget;
    private int dst;
    private int src;
    private int index;
    private int arrayRef;
    private int value;
    private int lhs;
    private int rhsA;
    private int rhsB;
    private int slot;
    private byte classId;
    private byte methodId;
    private byte refKind;
    private byte typeId;

    /**
     * Preallocates 64 empty frames so that pushFrame can fill them in place, and publishes this
     * instance in Runtime's static interpreter field.
     */
    public Interpreter() {
        frames = new Frame[64];
        for (int v = 63; v >= 0; v--)
            frames[v] = new Frame();
        Runtime.interpreter = this;
    }

    /**
     * Starts at block with pc = startPc, so the first opcode is read from startPc + 1. It loops
     * until a top-level return, a return to a negative pc, or opcode 91. Every exit either returns
     * true or throws.
     */
    public final boolean execute(int block, int startPc) {
        blockIndex = block;
        pc = startPc;
        code = codeBlocks[blockIndex];
        while (true) {
            // Bytes are signed, but every opcode handled here is below 128, so the sign never
            // matters.
            opcode = code[++pc];
            switch (opcode) {
                // load constant into register
                case 102: {
                    // The number of value bytes after the destination depends on its register
                    // type: four for int, two for short and char, one for byte and boolean.
                    dst = code[++pc] & 0xFF;
                    // Any other register type reads no value bytes and leaves the register as it
                    // was.
                    switch (regTypes[dst]) {
                        case CODE_INT:
                            // Big-endian. The first byte stays signed so its sign lands in bit 31.
                            // Example: bytes FF FF FF FE give -2.
                            registers[dst] = code[++pc] << 24 | (code[++pc] & 0xFF) << 16
                                | (code[++pc] & 0xFF) << 8 | code[++pc] & 0xFF;
                            break;
                        case CODE_BYTE:
                            registers[dst] = code[++pc];
                            break;
                        case CODE_SHORT:
                            // The cast sign-extends, so 0xFFFE becomes -2. The char case below
                            // keeps it as 65534.
                            registers[dst] = (short) readShort();
                            break;
                        case CODE_CHAR:
                            registers[dst] = readShort();
                            break;
                        case CODE_BOOLEAN:
                            registers[dst] = code[++pc];
                            break;
                    }
                    break;
                }

                // remember constant data section
                case 100: {
                    // The two-byte length counts the section's bytes. Those bytes are skipped so
                    // execution resumes right after them.
                    int length = readShort();
                    // The block itself is kept because a later opcode 103 may run while another
                    // block is current.
                    savedCode = code;
                    // Offsets used by opcode 103 and decodeArray count from here. Example: if the
                    // length ends at pc 40 and is 10, the base is 41, pc becomes 50, and the next
                    // opcode is read from 51.
                    savedCodeBase = pc + 1;
                    pc += length;
                    break;
                }

                // decode constant from the data section
                case 103: {
                    // One operand byte is skipped unread before the offset.
                    pc++;
                    // The offset is relative to savedCodeBase. The byte at that position is a tag
                    // that picks the decoder.
                    jumpTarget = savedCodeBase + readShort();
                    dst = code[++pc] & 0xFF;
                    // Tags other than REF_OBJECT and REF_ARRAY leave the destination register
                    // unchanged.
                    switch (savedCode[jumpTarget]) {
                        case REF_OBJECT:
                            Runtime.decodeObject(registers, dst, savedCode, jumpTarget);
                            break;
                        case REF_ARRAY: {
                            // For REF_ARRAY the byte after the tag is the type id, and
                            // decodeArray's first read is the length that follows it.
                            decodeArray(registers, dst, savedCode[jumpTarget + 1], jumpTarget + 1);
                            break;
                        }
                    }
                    break;
                }

                // move with narrowing to the destination register type
                case 39: {
                    dst = code[++pc] & 0xFF;
                    value = registers[code[++pc] & 0xFF];
                    // Unlike opcode 38, the value is narrowed to the destination type. Example:
                    // 300 moved into a byte register becomes 44. Destination types other than
                    // these four are not written.
                    switch (regTypes[dst]) {
                        case CODE_INT:
                            registers[dst] = value;
                            break;
                        case CODE_BYTE:
                            registers[dst] = (byte) value;
                            break;
                        case CODE_SHORT:
                            registers[dst] = (short) value;
                            break;
                        case CODE_CHAR:
                            registers[dst] = (char) value;
                            break;
                    }
                    break;
                }

                // 40: is zero, 41: is not zero
                case 40:
                case 41:
                    dst = code[++pc] & 0xFF;
                    value = registers[code[++pc] & 0xFF];
                    // Both forms normalize the result to 0 or 1, whatever the source holds.
                    if (opcode == 40) {
                        registers[dst] = value == 0 ? 1 : 0;
                        break;
                    }
                    registers[dst] = value != 0 ? 1 : 0;
                    break;

                // return
                case 10: {
                    // At depth 0 there is no caller frame to restore, so execute simply ends.
                    if (frameDepth == 0)
                        return true;
                    popFrame();
                    // A negative restored pc has no instruction to resume, so execute returns to
                    // whoever called it, such as runCalls.
                    if (pc < 0)
                        return true;
                    break;
                }

                // return value into the caller's register
                case 9: {
                    // The value is read before popFrame, because popFrame swaps registers to the
                    // caller's array.
                    value = registers[code[++pc] & 0xFF];
                    popFrame();
                    if (pc < 0)
                        return true;
                    // The caller's pc sits on the last argument byte of its invoke, so the next
                    // byte names the caller register that receives the value. Void returns through
                    // opcode 10 read no such byte.
                    registers[code[++pc] & 0xFF] = value;
                    break;
                }

                // class instance cast
                case 66: {
                    dst = code[++pc] & 0xFF;
                    value = registers[code[++pc] & 0xFF];
                    typeId = code[++pc];
                    boolean ok;
                    // A value of 0 acts as null and always passes. Any other value is checked
                    // along the superclass chain of its class cell, and the slot is copied
                    // unchanged on success.
                    if (value == 0) {
                        ok = true;
                    }
                    else {
                        byte valType = heap.classCells[value].typeId;
                        ok = isSubtype(valType, typeId);
                    }
                    if (!ok)
                        throw new ClassCastException();
                    registers[dst] = value;
                    break;
                }

                // instance of array type
                case 58: {
                    dst = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    value = registers[src];
                    typeId = code[++pc];
                    // The result starts at 0, so every path that does not match leaves false.
                    registers[dst] = 0;
                    switch (regTypes[src]) {
                        case REF_OBJECT:
                            // For Object registers only a Ref that wraps an array is tested. Any
                            // other value yields 0.
                            if (heap.refCells[value].typeId == 0
                                && ((Ref) refObjects[value]).kind == REF_ARRAY) {
                                TypeDesc valDesc = typeDescs[((Ref) refObjects[value]).typeArg];
                                TypeDesc checkDesc = typeDescs[typeId];
                                // Only class-instance and runtime-object element kinds can produce
                                // a match. Arrays of primitives or of arrays give 0 even when the
                                // kinds are equal.
                                if (valDesc.kind == checkDesc.kind
                                    && ((valDesc.kind == REF_CLASS_INSTANCE
                                    && isSubtype(valDesc.typeArg, checkDesc.typeArg))
                                    ||
                                    (valDesc.kind == REF_OBJECT && Runtime.isSubtype(valDesc.typeArg, checkDesc.typeArg))))
                                    registers[dst] = 1;
                            }
                            break;
                        // An array register takes its descriptor from the array's own cell.
                        case REF_ARRAY: {
                            TypeDesc valDesc = typeDescs[heap.arrayCells[value].typeId];
                            TypeDesc checkDesc = typeDescs[typeId];
                            if (valDesc.kind == checkDesc.kind
                                && ((valDesc.kind == REF_CLASS_INSTANCE
                                && isSubtype(valDesc.typeArg, checkDesc.typeArg))
                                ||
                                (valDesc.kind == REF_OBJECT && Runtime.isSubtype(valDesc.typeArg, checkDesc.typeArg))))
                                registers[dst] = 1;
                            break;
                        }
                    }
                    break;
                }

                // array length
                case 56: {
                    dst = code[++pc] & 0xFF;
                    value = registers[code[++pc] & 0xFF];
                    typeId = heap.arrayCells[value].typeId;
                    TypeDesc valDesc = typeDescs[typeId];
                    // Single-dimension primitive arrays are stored as typed Java arrays. Anything
                    // with more dimensions or a reference element kind is an int[] of slots.
                    if ((valDesc.kind & 0xF0) == 0 && valDesc.dims <= 1) {
                        switch (valDesc.kind) {
                            case CODE_INT:
                                registers[dst] = ((int[]) arrayObjects[value]).length;
                                break;
                            case CODE_BOOLEAN:
                                registers[dst] = ((boolean[]) arrayObjects[value]).length;
                                break;
                            case CODE_BYTE:
                                registers[dst] = ((byte[]) arrayObjects[value]).length;
                                break;
                            case CODE_SHORT:
                                registers[dst] = ((short[]) arrayObjects[value]).length;
                                break;
                            case CODE_CHAR:
                                registers[dst] = ((char[]) arrayObjects[value]).length;
                                break;
                            default:
                                throw new NullPointerException();
                        }
                    }
                    else {
                        registers[dst] = ((int[]) arrayObjects[value]).length;
                    }
                    break;
                }

                // Operands are the destination, then two sources, each an unsigned register
                // number. Sums wrap on overflow as Java int arithmetic does.
                case 14:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] + registers[rhsB];
                    break;

                case 15:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] - registers[rhsB];
                    break;

                case 16:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] * registers[rhsB];
                    break;

                case 18:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    // Java int division truncates toward zero and throws ArithmeticException on a
                    // zero divisor. Example: -7 / 2 gives -3.
                    registers[lhs] = registers[rhsA] / registers[rhsB];
                    break;

                case 17:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    // The remainder takes the sign of the dividend. Example: -7 % 2 gives -1.
                    registers[lhs] = registers[rhsA] % registers[rhsB];
                    break;

                // Adjusts the register in place and takes a single operand byte. Opcode 20 does
                // the same for decrement.
                case 19:
                    lhs = code[++pc] & 0xFF;
                    registers[lhs]++;
                    break;

                case 20:
                    lhs = code[++pc] & 0xFF;
                    registers[lhs]--;
                    break;

                // Comparisons write 1 or 0, which is the form that the conditional jumps 44 and 45
                // test.
                case 34:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] == registers[rhsB] ? 1 : 0;
                    break;

                case 35:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] != registers[rhsB] ? 1 : 0;
                    break;

                case 32:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] < registers[rhsB] ? 1 : 0;
                    break;

                case 33:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] > registers[rhsB] ? 1 : 0;
                    break;

                case 36:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] <= registers[rhsB] ? 1 : 0;
                    break;

                case 37:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] >= registers[rhsB] ? 1 : 0;
                    break;

                // The bitwise operators act on all 32 bits.
                case 21:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] & registers[rhsB];
                    break;

                case 22:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] | registers[rhsB];
                    break;

                case 23:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] ^ registers[rhsB];
                    break;

                // logical and
                case 28:
                    // On 0/1 operands this gives the same result as opcode 21. Both operands are
                    // already evaluated, so nothing is short-circuited.
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] & registers[rhsB];
                    break;

                // logical or
                case 29:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] | registers[rhsB];
                    break;

                case 25:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    // Java masks the shift count to its low five bits. Example: a count of 33
                    // shifts by 1.
                    registers[lhs] = registers[rhsA] << registers[rhsB];
                    break;

                case 26:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    registers[lhs] = registers[rhsA] >> registers[rhsB];
                    break;

                case 27:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    // >>> fills with zeros, while >> in opcode 26 copies the sign bit.
                    registers[lhs] = registers[rhsA] >>> registers[rhsB];
                    break;

                case 24:
                    dst = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    // Flips every bit, so 0 becomes -1 and 5 becomes -6.
                    registers[dst] = ~registers[src];
                    break;

                // load instance field
                case 62: {
                    dst = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    index = code[++pc] & 0xFF;
                    // The object's slot selects its row in intArrays, and the third operand is a
                    // raw index into that row.
                    registers[dst] = intArrays[registers[src]][index];
                    break;
                }

                // store instance field
                case 63: {
                    // The operand order differs from the load: object register, field index, then
                    // source register.
                    dst = code[++pc] & 0xFF;
                    index = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    intArrays[registers[dst]][index] = registers[src];
                    break;
                }

                // load static slot
                case 64: {
                    dst = code[++pc] & 0xFF;
                    // The class id is read as a signed byte and the slot index as unsigned.
                    classId = code[++pc];
                    index = code[++pc] & 0xFF;
                    registers[dst] = classDefs[classId].slots[index];
                    break;
                }

                // store static slot
                case 65: {
                    classId = code[++pc];
                    index = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    classDefs[classId].slots[index] = registers[src];
                    break;
                }

                // jump relative to the method start
                case 42: {
                    // The offset is an unsigned 16-bit value counted from the method's codeStart.
                    // pc is set one before the target because fetch pre-increments. Example:
                    // codeStart 200 and offset 0x0010 give pc 215, and the next opcode comes from
                    // 216.
                    jumpTarget = (code[++pc] & 0xFF) << 8 | code[++pc] & 0xFF;
                    pc = currentMethod.codeStart + jumpTarget - 1;
                    break;
                }

                // switch to another code block
                case 43: {
                    // The target is absolute within the chosen block, not relative to a method
                    // start, and currentMethod is left as it was.
                    blockIndex = code[++pc] & 0xFF;
                    jumpTarget = (code[++pc] & 0xFF) << 8 | code[++pc] & 0xFF;
                    pc = jumpTarget - 1;
                    code = codeBlocks[blockIndex];
                    break;
                }

                case 45: {
                    // This jump is taken when the register is zero. The offset comes before the
                    // condition register, and both are consumed even when the jump is not taken.
                    jumpTarget = (code[++pc] & 0xFF) << 8 | code[++pc] & 0xFF;
                    if (registers[code[++pc] & 0xFF] == 0)
                        pc = currentMethod.codeStart + jumpTarget - 1;
                    break;
                }

                case 44: {
                    // Same layout as opcode 45, but the jump is taken when the register is
                    // nonzero.
                    jumpTarget = (code[++pc] & 0xFF) << 8 | code[++pc] & 0xFF;
                    if (registers[code[++pc] & 0xFF] != 0)
                        pc = currentMethod.codeStart + jumpTarget - 1;
                    break;
                }

                // invoke on the superclass
                case 3:
                    // Lookup starts at the superclass of the class that owns the running method,
                    // so an override in the receiver's own class is skipped.
                    methodId = code[++pc];
                    // The receiver's slot becomes register 0 of the callee.
                    slot = registers[code[++pc] & 0xFF];
                    loadArgs(findMethod(classDefs[currentMethod.classId].superId, methodId), slot);
                    break;

                // virtual invoke
                case 2:
                    methodId = code[++pc];
                    slot = registers[code[++pc] & 0xFF];
                    // Dispatch uses the receiver's runtime class from its cell and walks up to the
                    // first class that declares methodId.
                    loadArgs(findMethod(heap.classCells[slot].typeId, methodId), slot);
                    break;

                // static invoke
                case 4:
                    classId = code[++pc];
                    methodId = code[++pc];
                    // Static calls index the class's methods table directly and pass 0 as register
                    // 0.
                    loadArgs(classDefs[classId].methods[methodId & 0xFF], 0);
                    break;

                // new instance and constructor call
                case 61:
                    dst = code[++pc] & 0xFF;
                    typeId = code[++pc];
                    methodId = code[++pc];
                    // The instance is sized one more than the class's total field count, inherited
                    // fields included. dst gets the new slot before the constructor is entered, so
                    // the caller's register already holds it when the call returns.
                    slot = heap.allocateInstance(typeId, classDefs[typeId].fieldTotal + 1);
                    registers[dst] = slot;
                    loadArgs(findMethod(heap.classCells[slot].typeId, methodId), slot);
                    break;

                // new array
                case 51: {
                    dst = code[++pc] & 0xFF;
                    typeId = code[++pc];
                    int length = registers[code[++pc] & 0xFF];
                    TypeDesc arrDesc = typeDescs[typeId];
                    // A multi-dimensional array gets only an outer int[] of zeros; no inner arrays
                    // are created here.
                    if ((arrDesc.kind & 0xF0) == 0 && arrDesc.dims <= 1) {
                        switch (arrDesc.kind) {
                            case CODE_INT:
                                registers[dst] = heap.allocate(typeId, new int[length]);
                                break;
                            case CODE_BOOLEAN:
                                registers[dst] = heap.allocate(typeId, new boolean[length]);
                                break;
                            case CODE_BYTE:
                                registers[dst] = heap.allocate(typeId, new byte[length]);
                                break;
                            case CODE_SHORT:
                                registers[dst] = heap.allocate(typeId, new short[length]);
                                break;
                            case CODE_CHAR:
                                registers[dst] = heap.allocate(typeId, new char[length]);
                                break;
                        }
                    }
                    else {
                        registers[dst] = heap.allocate(typeId, new int[length]);
                    }
                    break;
                }

                case 53: {
                    dst = code[++pc] & 0xFF;
                    value = registers[code[++pc] & 0xFF];
                    // Reads dimCount index registers, one per dimension, and treats each int[]
                    // element as the slot of the next level. Example: dimCount 2 with indexes 1
                    // and 4 reads arrayObjects[outer[1]][4]. Only int[] leaves are handled.
                    byte dimCount = code[++pc];
                    index = registers[code[++pc] & 0xFF];
                    for (; dimCount > 1; dimCount--) {
                        value = ((int[]) arrayObjects[value])[index];
                        index = registers[code[++pc] & 0xFF];
                    }
                    registers[dst] = ((int[]) arrayObjects[value])[index];
                    break;
                }

                case 55: {
                    arrayRef = registers[code[++pc] & 0xFF];
                    // Walks the levels the same way as opcode 53. The source register comes after
                    // the last index.
                    byte dimCount = code[++pc];
                    index = registers[code[++pc] & 0xFF];
                    for (; dimCount > 1; dimCount--) {
                        arrayRef = ((int[]) arrayObjects[arrayRef])[index];
                        index = registers[code[++pc] & 0xFF];
                    }
                    ((int[]) arrayObjects[arrayRef])[index] = registers[code[++pc] & 0xFF];
                    break;
                }

                // array element load
                case 52: {
                    dst = code[++pc] & 0xFF;
                    value = registers[code[++pc] & 0xFF];
                    index = registers[code[++pc] & 0xFF];
                    typeId = heap.arrayCells[value].typeId;
                    TypeDesc desc = typeDescs[typeId];
                    // The number of index operands comes from the dims of the array's descriptor,
                    // not from an operand. The element kind picks the leaf array's Java type.
                    // Example: dims 2 with kind CODE_CHAR is an outer int[] of slots holding
                    // char[] leaves.
                    for (int dm = desc.dims; dm > 1; dm--) {
                        value = ((int[]) arrayObjects[value])[index];
                        index = registers[code[++pc] & 0xFF];
                    }
                    switch (desc.kind) {
                        case CODE_INT:
                            registers[dst] = ((int[]) arrayObjects[value])[index];
                            break;
                        case CODE_BOOLEAN:
                            // Booleans are widened to 1 or 0.
                            registers[dst] = ((boolean[]) arrayObjects[value])[index] ? 1 : 0;
                            break;
                        case CODE_SHORT:
                            registers[dst] = ((short[]) arrayObjects[value])[index];
                            break;
                        case CODE_BYTE:
                            registers[dst] = ((byte[]) arrayObjects[value])[index];
                            break;
                        case CODE_CHAR:
                            registers[dst] = ((char[]) arrayObjects[value])[index];
                            break;
                        // Reference kinds and kinds not listed above are int[] of slots.
                        default:
                            registers[dst] = ((int[]) arrayObjects[value])[index];
                            break;
                    }
                    break;
                }

                // array element store
                case 54: {
                    // Operands are the array register, the first index, one more index per extra
                    // dimension, then the source register.
                    arrayRef = registers[code[++pc] & 0xFF];
                    index = registers[code[++pc] & 0xFF];
                    typeId = heap.arrayCells[arrayRef].typeId;
                    TypeDesc desc = typeDescs[typeId];
                    for (int dm = desc.dims; dm > 1; dm--) {
                        arrayRef = ((int[]) arrayObjects[arrayRef])[index];
                        index = registers[code[++pc] & 0xFF];
                    }
                    value = registers[code[++pc] & 0xFF];
                    switch (desc.kind) {
                        case CODE_INT:
                            ((int[]) arrayObjects[arrayRef])[index] = value;
                            break;
                        case CODE_BOOLEAN:
                            ((boolean[]) arrayObjects[arrayRef])[index] = value != 0;
                            break;
                        case CODE_SHORT:
                            ((short[]) arrayObjects[arrayRef])[index] = (short) value;
                            break;
                        case CODE_BYTE:
                            ((byte[]) arrayObjects[arrayRef])[index] = (byte) value;
                            break;
                        case CODE_CHAR:
                            ((char[]) arrayObjects[arrayRef])[index] = (char) value;
                            break;
                        default: {
                            // Reference elements are checked against the declared element type,
                            // and 0 is always accepted. Class kinds use the superclass chain;
                            // other kinds use the runtime subtype test.
                            boolean ok;
                            if (desc.kind == REF_CLASS_INSTANCE) {
                                if (value == 0) {
                                    ok = true;
                                }
                                else {
                                    byte valType = heap.classCells[value].typeId;
                                    ok = isSubtype(valType, desc.typeArg);
                                }
                            }
                            else if (value == 0) {
                                ok = true;
                            }
                            else {
                                byte valType = heap.refCells[value].typeId;
                                ok = Runtime.isSubtype(valType, desc.typeArg);
                            }
                            if (!ok)
                                throw new ClassCastException();
                            ((int[]) arrayObjects[arrayRef])[index] = value;
                            break;
                        }
                    }
                    break;
                }

                case 38: {
                    dst = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    // A plain copy with no narrowing, unlike opcode 39.
                    registers[dst] = registers[src];
                    break;
                }

                // class definitions
                case 5: {
                    // The leading two-byte value is read and discarded.
                    readShort();
                    int count = code[++pc] & 0xFF;
                    // Entry 0 is an empty root class that superclass chains end at.
                    classDefs = new ClassInfo[count + 1];
                    classDefs[0] = new ClassInfo();
                    classDefs[0].id = 0;
                    for (int v = 1; v <= count; v++) {
                        ClassInfo info = new ClassInfo();
                        // Each class record holds, in order: its block, a discarded short, its id,
                        // its superclass id, its attribute bytes, its static slot descriptors, its
                        // methods, its own fields and its virtual methods.
                        info.blockIndex = (short) (code[++pc] & 0xFF);
                        readShort();
                        info.id = code[++pc];
                        info.superId = code[++pc];
                        info.attributeCount = (short) (code[++pc] & 0xFF);
                        info.attributes = new byte[info.attributeCount];
                        System.arraycopy(code, pc + 1, info.attributes, 0, info.attributeCount);
                        pc += info.attributeCount;
                        info.slotCount = (short) (code[++pc] & 0xFF);
                        info.slotKinds = new byte[info.slotCount];
                        info.slotTypeArgs = new byte[info.slotCount];
                        // Static slot values start at zero. Their kinds and type args are read in
                        // pairs.
                        info.slots = new int[info.slotCount];
                        for (int w = 0; w < info.slotCount; w++) {
                            info.slotKinds[w] = code[++pc];
                            info.slotTypeArgs[w] = code[++pc];
                        }
                        info.methodCount = (short) (code[++pc] & 0xFF);
                        // The table is sized methodCount + 1 and filled at the index each entry
                        // names, so indexes that no entry names stay null.
                        info.methods = new Method[info.methodCount + 1];
                        for (int w = 0; w < info.methodCount; w++) {
                            Method method = new Method();
                            method.blockIndex = info.blockIndex;
                            method.classId = info.id;
                            int methodIndex = code[++pc] & 0xFF;
                            method.codeStart = readShort();
                            // Each method's register row is picked from typeTable, so opcode 1
                            // must have run before this opcode.
                            method.regTypes = typeTable[readShort()];
                            int slotLength = code[++pc] & 0xFF;
                            method.slots = new byte[slotLength];
                            System.arraycopy(code, pc + 1, method.slots, 0, slotLength);
                            pc += slotLength;
                            info.methods[methodIndex] = method;
                        }
                        // fields of the superclass come first
                        short inherited = classDefs[info.superId].fieldTotal;
                        // classDefs[info.superId] must already be filled, so a superclass has to
                        // appear earlier in the stream or be 0. Example: 3 inherited fields plus 2
                        // own fields give a fieldTotal of 5, with the own fields at positions 3
                        // and 4.
                        info.fieldTotal = (short) (inherited + (code[++pc] & 0xFF));
                        info.fieldKinds = new byte[info.fieldTotal];
                        info.fieldTypeArgs = new byte[info.fieldTotal];
                        if (inherited > 0) {
                            System.arraycopy(classDefs[info.superId].fieldKinds, 0, info.fieldKinds, 0, inherited);
                            System.arraycopy(classDefs[info.superId].fieldTypeArgs, 0, info.fieldTypeArgs, 0, inherited);
                        }
                        for (int w = inherited; w < info.fieldTotal; w++) {
                            info.fieldKinds[w] = code[++pc];
                            info.fieldTypeArgs[w] = code[++pc];
                        }
                        info.virtualMethodCount = (short) (code[++pc] & 0xFF);
                        // Virtual methods carry their own methodId for findMethod to match.
                        info.virtualMethods = new Method[info.virtualMethodCount];
                        for (int w = 0; w < info.virtualMethodCount; w++) {
                            Method method = new Method();
                            method.blockIndex = info.blockIndex;
                            method.classId = info.id;
                            method.methodId = code[++pc];
                            method.codeStart = readShort();
                            method.regTypes = typeTable[readShort()];
                            int slotLength = code[++pc] & 0xFF;
                            method.slots = new byte[slotLength];
                            System.arraycopy(code, pc + 1, method.slots, 0, slotLength);
                            pc += slotLength;
                            info.virtualMethods[w] = method;
                        }
                        // Each class is stored under its declared id, not the loop counter, and
                        // the array has room only for ids up to count.
                        classDefs[info.id] = info;
                    }
                    break;
                }

                // type descriptors
                case 8: {
                    // Discards a leading short, then reads count descriptors of three bytes each
                    // (kind, typeArg, dims) into indexes 1..count.
                    readShort();
                    int count = readShort();
                    typeDescs = new TypeDesc[count + 1];
                    // Index 0 gets a fixed descriptor.
                    typeDescs[0] = new TypeDesc();
                    typeDescs[0].kind = 8;
                    typeDescs[0].typeArg = 0;
                    for (int v = 1; v <= count; v++) {
                        TypeDesc desc = new TypeDesc();
                        desc.kind = code[++pc];
                        desc.typeArg = code[++pc];
                        desc.dims = code[++pc];
                        typeDescs[v] = desc;
                    }
                    break;
                }

                // boolean not
                case 31: {
                    dst = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    // Flips only bit 0, so this is a logical not only for 0/1 values: 1 gives 0
                    // and 0 gives 1.
                    registers[dst] = registers[src] ^ 1;
                    break;
                }

                // register type tables, run-length encoded
                case 1: {
                    // Discards a short, then reads count rows into indexes 1..count. Row 0 is
                    // empty.
                    readShort();
                    int count = readShort();
                    typeTable = new byte[count + 1][];
                    typeTable[0] = new byte[0];
                    for (int v = 1; v <= count; v++) {
                        int byteLength = code[++pc] & 0xFF;
                        typeTable[v] = new byte[byteLength + 1];
                        // Register 0, which loadArgs fills with the receiver slot, is always typed
                        // as a class instance. The codes that follow are given as (code, repeat)
                        // pairs.
                        typeTable[v][0] = REF_CLASS_INSTANCE;
                        int pos = 0;
                        // Each run fills indexes pos+1 through pos+repeat from the top down.
                        // Example: byteLength 3 with pairs (1,2) and (2,1) gives the row
                        // REF_CLASS_INSTANCE, 1, 1, 2.
                        while (pos < byteLength) {
                            int val = code[++pc];
                            int repeat = code[++pc] & 0xFF;
                            int end = pos + repeat;
                            while (end > pos) {
                                typeTable[v][end] = (byte) val;
                                end--;
                            }
                            pos += repeat;
                        }
                    }
                    break;
                }

                case 76:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    // Both registers are looked up as Refs in refObjects and compared by
                    // Ref.sameRef.
                    registers[lhs] = Ref.sameRef((Ref) refObjects[registers[rhsA]],
                        (Ref) refObjects[registers[rhsB]]);
                    break;

                case 77:
                    lhs = code[++pc] & 0xFF;
                    rhsA = code[++pc] & 0xFF;
                    rhsB = code[++pc] & 0xFF;
                    // XOR with 1 flips the low bit of sameRef's result.
                    registers[lhs] = Ref.sameRef((Ref) refObjects[registers[rhsA]],
                        (Ref) refObjects[registers[rhsB]]) ^ 1;
                    break;

                // wrap a value into a reference object
                case 78: {
                    dst = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    value = registers[src];
                    if (value == 0) {
                        registers[dst] = 0;
                    }
                    else {
                        // The cell is chosen by the source register's type. Class instances and
                        // runtime objects use their own cell tables, and anything else is treated
                        // as an array.
                        Cell cell = null;
                        refKind = regTypes[src];
                        switch (refKind) {
                            case REF_CLASS_INSTANCE:
                                cell = heap.classCells[value];
                                break;
                            case REF_OBJECT:
                                // An Object register whose cell has typeId 0 already holds a Ref,
                                // so its existing id is reused instead of being wrapped again.
                                if (heap.refCells[value].typeId == 0) {
                                    registers[dst] = ((Ref) refObjects[value]).id;
                                }
                                else {
                                    cell = heap.refCells[value];
                                }
                                break;
                            default:
                                cell = heap.arrayCells[value];
                                break;
                        }
                        if (cell != null) {
                            // The Ref is cached on the cell, so wrapping the same value again
                            // yields the same id.
                            if (cell.ref == null)
                                cell.ref = new Ref(refKind, cell.typeId, value);
                            registers[dst] = cell.ref.id;
                        }
                    }
                    break;
                }

                // unwrap a reference object with a type check
                case 79: {
                    dst = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    refKind = code[++pc];
                    typeId = code[++pc];
                    // The register holds a Ref id, which indexes refObjects.
                    Ref ref = (Ref) refObjects[registers[src]];
                    if (ref == null) {
                        registers[dst] = 0;
                        break;
                    }
                    // The Object kind with typeId 0 accepts the Ref itself and yields its id, not
                    // the wrapped slot.
                    if (refKind == REF_OBJECT && typeId == 0) {
                        registers[dst] = ref.id;
                        break;
                    }
                    // The kind must match exactly before any subtype check. Class instances then
                    // use the superclass chain, while runtime objects and arrays use their own
                    // compatibility tests.
                    if (refKind != ref.kind)
                        throw new ClassCastException();
                    if (refKind == REF_CLASS_INSTANCE) {
                        if (!isSubtype(ref.typeArg, typeId))
                            throw new ClassCastException();
                    }
                    else if (refKind == REF_OBJECT) {
                        if (!Runtime.isSubtype(ref.typeArg, typeId))
                            throw new ClassCastException();
                    }
                    else if (refKind == REF_ARRAY && !isCompatible(ref.typeArg, typeId)) {
                        throw new ClassCastException();
                    }
                    // On success, the slot recorded at wrap time is returned.
                    registers[dst] = ref.slot;
                    break;
                }

                // array cast
                case 57: {
                    dst = code[++pc] & 0xFF;
                    value = registers[code[++pc] & 0xFF];
                    typeId = code[++pc];
                    // The cast passes if either descriptor is compatible with the other, so both
                    // widening and narrowing casts along the chain are accepted.
                    byte valType = heap.arrayCells[value].typeId;
                    if (!isCompatible(typeId, valType) && !isCompatible(valType, typeId))
                        throw new ClassCastException();
                    registers[dst] = value;
                    break;
                }

                // invoke on a runtime instance
                case 85: {
                    methodId = code[++pc];
                    slot = registers[code[++pc] & 0xFF];
                    // The instance's runtime type comes from its ref cell, and Heap.collect runs
                    // after the host call returns.
                    Runtime.invokeVirtual(
                        (Instance) refObjects[slot],
                        heap.refCells[slot].typeId,
                        methodId
                    );
                    Heap.collect();
                    break;
                }

                case 86: {
                    classId = code[++pc];
                    methodId = code[++pc];
                    try {
                        Runtime.invokeStatic(classId, methodId);
                        Heap.collect();
                    }
                    catch (IOException e) {
                        // An IOException from a static host call reaches bytecode as a
                        // NullPointerException.
                        throw new NullPointerException();
                    }
                    break;
                }

                case 83: {
                    dst = code[++pc] & 0xFF;
                    classId = code[++pc];
                    index = code[++pc] & 0xFF;
                    // Static values of runtime classes are read through Runtime, not from
                    // classDefs slots.
                    registers[dst] = Runtime.getStatic(classId, index);
                    break;
                }

                case 84: {
                    classId = code[++pc];
                    index = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    // Operands are the class id, the field index, then the source register.
                    Runtime.setStatic(classId, index, registers[src]);
                    break;
                }

                case 82: {
                    slot = registers[code[++pc] & 0xFF];
                    index = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    // Operands are the object register, the field index, then the source register.
                    // The object's type id is taken from its ref cell.
                    Runtime.setField(
                        (Instance) refObjects[slot],
                        heap.refCells[slot].typeId,
                        index,
                        registers[src]
                    );
                    break;
                }

                case 81: {
                    dst = code[++pc] & 0xFF;
                    value = registers[code[++pc] & 0xFF];
                    index = code[++pc] & 0xFF;
                    // The object's type id comes from its ref cell, as in opcode 82.
                    registers[dst] = Runtime.getField(
                        (Instance) refObjects[value],
                        heap.refCells[value].typeId,
                        index
                    );
                    break;
                }

                case 88: {
                    dst = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    value = registers[src];
                    typeId = code[++pc];
                    registers[dst] = 0;
                    // Only source registers of Object type can give 1. Every other register type
                    // leaves 0.
                    if (regTypes[src] == REF_OBJECT) {
                        // A wrapped Ref matches only when its type id equals the checked one
                        // exactly, while an unwrapped runtime object uses the subtype test.
                        if (heap.refCells[value].typeId == 0) {
                            if (((Ref) refObjects[value]).kind == REF_OBJECT
                                && ((Ref) refObjects[value]).typeArg == typeId) {
                                registers[dst] = 1;
                            }
                        }
                        else if (Runtime.isSubtype(heap.refCells[value].typeId, typeId)) {
                            registers[dst] = 1;
                        }
                    }
                    break;
                }

                // runtime instance cast
                case 87: {
                    dst = code[++pc] & 0xFF;
                    value = registers[code[++pc] & 0xFF];
                    typeId = code[++pc];
                    byte valType = heap.refCells[value].typeId;
                    // As with opcode 57, a cast in either direction of the runtime subtype
                    // relation passes.
                    if (!Runtime.isSubtype(typeId, valType) && !Runtime.isSubtype(valType, typeId))
                        throw new ClassCastException();
                    registers[dst] = value;
                    break;
                }

                case 67: {
                    dst = code[++pc] & 0xFF;
                    src = code[++pc] & 0xFF;
                    value = registers[src];
                    typeId = code[++pc];
                    registers[dst] = 0;
                    // Class instanceof test. An Object register matches only a wrapped
                    // class-instance Ref whose type is exactly typeId. A class register also
                    // matches subclasses. Any other register type gives 0.
                    if (regTypes[src] == REF_OBJECT) {
                        if (heap.refCells[value].typeId == 0
                            && ((Ref) refObjects[value]).kind == REF_CLASS_INSTANCE
                            && ((Ref) refObjects[value]).typeArg == typeId) {
                            registers[dst] = 1;
                        }
                    }
                    else if (regTypes[src] == REF_CLASS_INSTANCE
                        && isSubtype(heap.classCells[value].typeId, typeId)) {
                        registers[dst] = 1;
                    }
                    break;
                }

                // method header
                case 90: {
                    // Header of the top-level code. It discards a short, picks the register row,
                    // and builds a Method whose codeStart is the first byte after the header, so
                    // relative jumps in this code count from there.
                    readShort();
                    int typeRow = readShort();
                    argCount = code[++pc] & 0xFF;
                    localCount = code[++pc] & 0xFF;
                    regTypes = typeTable[typeRow];
                    // The registers are fresh and zeroed, sized by the chosen row.
                    registers = new int[regTypes.length];
                    currentMethod = new Method();
                    currentMethod.blockIndex = (short) topBlockIndex;
                    currentMethod.codeStart = pc + 1;
                    currentMethod.regTypes = regTypes;
                    break;
                }

                case 80: {
                    dst = code[++pc] & 0xFF;
                    typeId = code[++pc];
                    methodId = code[++pc];
                    // construct builds a host instance. A null result is stored as 0.
                    Instance inst = Runtime.construct(typeId, methodId);
                    registers[dst] = inst == null ? 0 : inst.id;
                    // Runtime.construct may move execution, so pc continues from the position
                    // it reports.
                    pc = Runtime.resumePc;
                    Heap.collect();
                    break;
                }

                case 91:
                    // Drops the top-level block from codeBlocks, then ends execution.
                    codeBlocks[topBlockIndex] = null;
                    return true;

                default:
                    // Any opcode byte not handled above is reported as a NullPointerException.
                    throw new NullPointerException();
            }
        }
    }

    public final Method findMethod(byte typeId, byte methodId) {
        // Walks from typeId up through the superclasses, and within one class the last matching
        // entry wins. Returns null when no class below the root declares methodId; the root class
        // 0 itself is never searched.
        for (byte v = typeId; v != 0; v = classDefs[v].superId) {
            // Example: if class 3 extends 2 and only class 2 declares method 7, the loop checks 3,
            // moves to 2, and returns the entry found there.
            ClassInfo info = classDefs[v];
            for (int w = info.virtualMethodCount - 1; w >= 0; w--) {
                if (info.virtualMethods[w].methodId == methodId)
                    return info.virtualMethods[w];
            }
        }
        return null;
    }

    /**
     * A direct lookup by the index each method entry named in opcode 5. An index that no entry
     * named gives null.
     */
    public final Method getMethod(int classId, int index) {
        return classDefs[classId].methods[index];
    }

    /**
     * Saves the running method, register types, registers and pc in the next Frame, then enters
     * method at codeStart - 1 in its own block. newRegisters becomes the live register array as
     * given. When the stack is full it grows by 32, keeping the existing Frame objects and
     * creating new ones.
     */
    public final void pushFrame(int[] newRegisters, Method method) {
        if (frameDepth == frames.length) {
            Frame[] newFrames = new Frame[frameDepth + 32];
            System.arraycopy(frames, 0, newFrames, 0, frameDepth);
            for (int v = newFrames.length - 1; v >= frameDepth; v--)
                newFrames[v] = new Frame();
            frames = newFrames;
        }
        frames[frameDepth].method = currentMethod;
        frames[frameDepth].regTypes = regTypes;
        frames[frameDepth].registers = registers;
        // returnPc is the last byte of the caller's invoke. Opcode 9 relies on this to find the
        // register that receives its result.
        frames[frameDepth].returnPc = pc;
        frameDepth++;
        currentMethod = method;
        regTypes = method.regTypes;
        registers = newRegisters;
        pc = method.codeStart - 1;
        // blockIndex and code follow the callee, which may live in a different block.
        blockIndex = currentMethod.blockIndex;
        code = codeBlocks[blockIndex];
    }

    /**
     * Runs each method in the batch in turn, each through its own execute call. A placeholder
     * frame is pushed first so that the caller's method, registers and pc are saved, and the final
     * popFrame restores them.
     */
    public final void runCalls(CallBatch batch) {
        Method method = new Method();
        pushFrame(null, method);
        for (int v = 0; v < batch.count; v++) {
            method = batch.methods[v];
            int[] regs = new int[method.regTypes.length];
            // Register 0 takes this method's first value. Every method receives the same
            // batch.argCount arguments, placed at the registers its slots list, so each method's
            // slots needs at least that many entries.
            regs[0] = batch.firstValues[v];
            for (int arg = 0; arg < batch.argCount; arg++)
                regs[method.slots[arg]] = batch.argValues[arg];
            pushFrame(regs, method);
            // pushFrame left pc at codeStart - 1, which is the start position execute expects.
            execute(currentMethod.blockIndex, pc);
        }
        popFrame();
    }

    /**
     * Builds the callee's register array. Register 0 gets slotIdx, and one operand byte per entry
     * of method.slots names the caller register copied into that callee register. Reading those
     * bytes advances pc, so the frame saved by pushFrame resumes right after them.
     */
    private void loadArgs(Method method, int slotIdx) {
        int[] regs = new int[method.regTypes.length];
        regs[0] = slotIdx;
        for (int v = 0; v < method.slots.length; v++)
            regs[method.slots[v]] = registers[code[++pc] & 0xFF];
        pushFrame(regs, method);
    }

    /**
     * The reverse of pushFrame. The caller must ensure that frameDepth is above 0.
     */
    private void popFrame() {
        frameDepth--;
        currentMethod = frames[frameDepth].method;
        regTypes = frames[frameDepth].regTypes;
        registers = frames[frameDepth].registers;
        pc = frames[frameDepth].returnPc;
        blockIndex = currentMethod.blockIndex;
        code = codeBlocks[blockIndex];
        // Clearing the references keeps a reused Frame from holding old register arrays reachable.
        frames[frameDepth].method = null;
        frames[frameDepth].regTypes = null;
        frames[frameDepth].registers = null;
    }

    /**
     * A checkTypeId of 0 matches everything. Otherwise it walks from valTypeId up the superclass
     * ids until it meets checkTypeId or reaches 0. Example: with class 3 extending 2, which
     * extends 0, isSubtype(3, 2) is true and isSubtype(2, 3) is false.
     */
    private boolean isSubtype(byte valTypeId, byte checkTypeId) {
        if (checkTypeId == 0)
            return true;
        byte v = valTypeId;
        while (v != 0) {
            if (v == checkTypeId)
                return true;
            v = classDefs[v].superId;
        }
        return false;
    }

    /**
     * Descriptors are compatible only with equal dims and kind. Class kinds then compare their
     * classes along the superclass chain, and other kinds go through the runtime subtype test.
     * Argument order matters: typeA is the side that must be the subtype.
     */
    private boolean isCompatible(byte typeA, byte typeB) {
        if (typeDescs[typeA].dims != typeDescs[typeB].dims
            || typeDescs[typeA].kind != typeDescs[typeB].kind)
            return false;
        // Example: two one-dimension class-kind descriptors with element classes 3 and 2, where 3
        // extends 2, are compatible in the order (3, 2) but not in the order (2, 3).
        return typeDescs[typeA].kind == REF_CLASS_INSTANCE
            ? isSubtype(typeDescs[typeA].typeArg, typeDescs[typeB].typeArg)
            : Runtime.isSubtype(typeDescs[typeA].typeArg, typeDescs[typeB].typeArg);
    }

    /**
     * Decodes one array constant that starts after pos, the last byte already consumed: a two-byte
     * length, then the elements. It stores the new slot in regs[dst] and returns the position of
     * its last byte, so callers continue from there. For nested arrays the outer int[] itself is
     * passed as regs, so each inner slot is written straight into its element.
     */
    private int decodeArray(int[] regs, int dst, byte typeId, int pos) {
        int length = (savedCode[++pos] & 0xFF) << 8 | savedCode[++pos] & 0xFF;
        if (typeDescs[typeId].dims > 1) {
            regs[dst] = heap.allocate(typeId, new int[length]);
            // find the descriptor of the element type, one dimension less
            byte elemType = 0;
            // A linear search for the descriptor with the same kind and typeArg and one fewer
            // dims. The outer descriptor itself can never match.
            while (elemType < typeDescs.length) {
                if (typeDescs[elemType].kind == typeDescs[typeId].kind
                    && typeDescs[elemType].typeArg == typeDescs[typeId].typeArg
                    && typeDescs[elemType].dims == typeDescs[typeId].dims - 1)
                    break;
                elemType++;
            }
            for (int v = 0; v < length; v++)
                pos = decodeArray((int[]) arrayObjects[regs[dst]], v, elemType, pos);
        }
        else {
            switch (typeDescs[typeId].kind) {
                case CODE_INT: {
                    int[] data = new int[length];
                    regs[dst] = heap.allocate(typeId, data);
                    for (int v = 0; v < length; v++) {
                        // Each element is four bytes, big-endian.
                        data[v] = (savedCode[++pos] & 0xFF) << 24 | (savedCode[++pos] & 0xFF) << 16
                            | (savedCode[++pos] & 0xFF) << 8 | savedCode[++pos] & 0xFF;
                    }
                    break;
                }
                case CODE_BOOLEAN: {
                    boolean[] data = new boolean[length];
                    regs[dst] = heap.allocate(typeId, data);
                    for (int v = 0; v < length; v++)
                        data[v] = savedCode[++pos] != 0;
                    break;
                }
                case CODE_BYTE: {
                    byte[] data = new byte[length];
                    regs[dst] = heap.allocate(typeId, data);
                    // The bytes are copied in bulk and pos jumps past them.
                    System.arraycopy(savedCode, pos + 1, data, 0, length);
                    pos += length;
                    break;
                }
                case CODE_SHORT: {
                    short[] data = new short[length];
                    regs[dst] = heap.allocate(typeId, data);
                    for (int v = 0; v < length; v++)
                        data[v] = (short)((savedCode[++pos] & 0xFF) << 8 | savedCode[++pos] & 0xFF);
                    break;
                }
                case CODE_CHAR: {
                    char[] data = new char[length];
                    regs[dst] = heap.allocate(typeId, data);
                    for (int v = 0; v < length; v++)
                        data[v] = (char)((savedCode[++pos] & 0xFF) << 8 | savedCode[++pos] & 0xFF);
                    break;
                }
                case REF_OBJECT: {
                    int[] data = new int[length];
                    regs[dst] = heap.allocate(typeId, data);
                    for (int v = 0; v < length; v++) {
                        // Object elements are stored as two-byte offsets from savedCodeBase and
                        // decoded out of line, so pos moves only past the offsets.
                        int offset = (savedCode[++pos] & 0xFF) << 8 | savedCode[++pos] & 0xFF;
                        Runtime.decodeObject(
                            data, v, savedCode,
                            savedCodeBase + offset
                        );
                    }
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Reads a big-endian unsigned 16-bit value, from 0 to 65535, from the current block and
     * advances pc by two.
     */
    private int readShort() {
        return (code[++pc] & 0xFF) << 8 | code[++pc] & 0xFF;
    }
}
