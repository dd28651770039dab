package unnamed;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A stand-in for the class library of the host platform that compiled programs were written for,
 * which is not at hand here. It holds just enough of it for every host opcode to do real work.
 * Its classes, each a direct subclass of Object (0), are String (1); Integer (2), with
 * constructor 0 Integer(int) and field 0 value; PrintStream (3), with method 0 print(String) and
 * method 1 print(int); and System (4), with static field 0 out and static method 0 read(). The
 * operands of a host call follow the opcode's own bytes in the code stream: one register byte
 * for each argument, then the result register for a member that returns a value.
 */
public final class Runtime {
    private static final byte STRING = 1;
    private static final byte INTEGER = 2;
    private static final byte PRINT_STREAM = 3;
    static final byte SYSTEM = 4;

    public static Interpreter interpreter;
    public static int resumePc;

    // System.out's slot, and the interpreter that it was made for.
    private static Interpreter outOwner;
    private static int out;

    /**
     * Builds an object with a host constructor, or answers null for a constructor the host lacks.
     * Either way resumePc is left on the last operand consumed.
     */
    public static Instance construct(byte typeId, byte methodId) {
        Instance inst = null;
        // nextArg steps pc onto each operand, so afterwards pc rests on the last one read.
        if (typeId == INTEGER && methodId == 0)
            inst = newInstance(INTEGER, nextArg());
        resumePc = interpreter.pc;
        return inst;
    }

    public static void invokeVirtual(Instance inst, byte typeId, byte methodId) {
        // Only PrintStream has host methods, and any other class throws NoSuchMethodError.
        if (typeId != PRINT_STREAM)
            throw new NoSuchMethodError();
        PrintStream stream = (PrintStream) inst.value;
        switch (methodId) {
            case 0:
                // The argument register holds a String's slot, and that slot's Instance carries
                // the text.
                stream.print((String) ((Instance) interpreter.refObjects[nextArg()]).value);
                break;
            case 1:
                // This prints the int in the argument register itself.
                stream.print(nextArg());
                break;
            default:
                throw new NoSuchMethodError();
        }
    }

    public static void invokeStatic(byte classId, byte methodId) throws IOException {
        if (classId != SYSTEM || methodId != 0)
            throw new NoSuchMethodError();
        // Only one byte is read here; at end of input the register gets -1.
        interpreter.registers[interpreter.code[++interpreter.pc] & 0xFF] = System.in.read();
    }

    public static int getField(Instance inst, byte typeId, int index) {
        if (typeId != INTEGER || index != 0)
            throw new NoSuchFieldError();
        // This unboxes the value, which setField stores as a boxed int.
        return (Integer) inst.value;
    }

    public static void setField(Instance inst, byte typeId, int index, int value) {
        if (typeId != INTEGER || index != 0)
            throw new NoSuchFieldError();
        inst.value = value;
    }

    public static int getStatic(byte classId, int index) {
        if (classId != SYSTEM || index != 0)
            throw new NoSuchFieldError();
        // System.out is made once for each interpreter, on the standard output of that moment.
        if (outOwner != interpreter) {
            // out is static, so without this check a second interpreter would get a slot from
            // another heap.
            outOwner = interpreter;
            out = newInstance(PRINT_STREAM, System.out).id;
        }
        return out;
    }

    public static void setStatic(byte classId, int index, int value) {
        // The read checks the field and makes this interpreter's System.out before it is replaced.
        getStatic(classId, index);
        // outOwner is left unchanged, so later reads return the value written here.
        out = value;
    }

    /**
     * Decodes the String constant at data[pos]: the tag, String's class id, an unsigned 16-bit
     * length and that many 16-bit big-endian chars. Stores the new String's slot in regs[dst].
     */
    public static void decodeObject(int[] regs, int dst, byte[] data, int pos) {
        // For example, length bytes 0 and 3 give 3 chars, so the constant takes 4 + 2 * 3 = 10
        // bytes.
        char[] text = new char[(data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF];
        for (int v = 0; v < text.length; v++)
            text[v] = (char) ((data[pos + 4 + 2 * v] & 0xFF) << 8 | data[pos + 5 + 2 * v] & 0xFF);
        regs[dst] = newInstance(STRING, new String(text)).id;
    }

    public static boolean isSubtype(byte valType, byte checkType) {
        // Every class is a direct subclass of Object, so valType's superclass chain holds only
        // itself and 0.
        return checkType == 0 || valType == checkType;
    }

    private static Instance newInstance(byte typeId, Object value) {
        Instance inst = new Instance();
        inst.value = value;
        inst.id = interpreter.heap.allocateObject(typeId, inst);
        return inst;
    }

    /**
     * Reads the next argument register byte from the code stream and returns its value.
     */
    private static int nextArg() {
        // The & 0xFF lets register bytes 128 to 255 name registers 128 to 255 rather than negative
        // indices.
        return interpreter.registers[interpreter.code[++interpreter.pc] & 0xFF];
    }
}
