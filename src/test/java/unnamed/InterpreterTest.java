package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class InterpreterTest {
    /**
     * Class A (1) with static slot 0 (int), static methods twice(int) (0) and add(int) (1), field 0
     * (int), constructor (0) and get() (1); class B (2) extends A and overrides both, calling A's
     * through opcode 3 and adding 100 to get(). Row 1 is the top-level row: r1 B, r2..r8 int,
     * r9 A, r10 A. Row 2 is the methods' row: r1, r2 int.
     */
    private static final int[] CLASS_TABLES = {
        1, 0, 0, 0, 2, 10, 16, 1, 1, 7, 16, 2, 2, 1, 2,
        5, 0, 0, 2,
        1, 0, 0, 1, 0, 0, 1, 1, 0, 2, 0, 0, 11, 0, 2, 1, 1, 1, 0, 38, 0, 2, 1, 1,
        1, 1, 0, 2, 0, 0, 0, 0, 2, 1, 1, 1, 0, 5, 0, 2, 0,
        1, 0, 0, 2, 1, 0, 0, 0, 0, 2, 0, 0, 17, 0, 2, 1, 1, 1, 0, 22, 0, 2, 0,
        90, 0, 0, 0, 1, 0, 0
    };
    /**
     * This is block 1, and each Method's codeStart is an offset into it.
     */
    private static final byte[] CLASS_METHODS = bytes(
        63, 0, 0, 1, 10,
        62, 1, 0, 0, 9, 1,
        14, 1, 1, 1, 9, 1,
        3, 0, 0, 1, 10,
        3, 1, 0, 2, 102, 1, 0, 0, 0, 100, 14, 2, 2, 1, 9, 2,
        64, 2, 1, 0, 14, 2, 2, 1, 65, 1, 0, 2, 10
    );

    /**
     * The cast keeps the low 8 bits, so 255 and -1 give the same byte and unsigned values can be
     * written.
     */
    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int v = 0; v < values.length; v++)
            result[v] = (byte) values[v];
        return result;
    }

    static byte[] bytes(int[] head, int... tail) {
        int[] values = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, values, head.length, tail.length);
        return bytes(values);
    }

    /**
     * Joins the blocks to a new interpreter as Main does, ready to run from block 0.
     */
    static Interpreter load(byte[]... blocks) {
        // The blocks come from memory, so no file is read.
        Interpreter interpreter = new Interpreter();
        interpreter.codeBlocks = blocks;
        interpreter.topBlockIndex = 0;
        return interpreter;
    }

    /**
     * Runs action with input on standard input and returns what it printed on standard output.
     */
    static String capture(String input, ThrowingRunnable action) throws Throwable {
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        // Runtime makes System.out from the stream current at its first use, so the program must
        // first reach it inside capture.
        System.setOut(new PrintStream(output, true));
        try {
            action.run();
        }
        finally {
            // The streams are restored in finally so a failing action leaves later tests on the
            // real streams.
            System.setIn(stdin);
            System.setOut(stdout);
        }
        return output.toString();
    }

    @Test
    public void arithmeticLogicComparisonsAndJumps() {
        // r1..r7 int, r8 byte, r9 boolean: 5! by a loop, then one of each kind of operation,
        // a taken jump over r4++ and a division by zero.
        Interpreter in = load(bytes(
            1, 0, 0, 0, 1, 9, 1, 7, 4, 1, 2, 1,
            90, 0, 0, 0, 1, 0, 0,
            102, 1, 0, 0, 0, 5, 102, 2, 0, 0, 0, 1,
            16, 2, 2, 1, 20, 1, 44, 0, 12, 1,
            102, 3, 255, 255, 255, 156,
            15, 4, 2, 3, 39, 8, 4, 18, 6, 2, 3, 17, 7, 2, 3, 27, 5, 3, 7,
            32, 9, 3, 1, 31, 9, 9, 45, 0, 60, 9, 19, 4,
            18, 1, 2, 1
        ));
        // The division by zero ends the run, and the registers keep their state at that point.
        assertThrows(ArithmeticException.class, () -> in.execute(0, -1));
        // r1 counts down from 5 to 0, r2 is 5! = 120, and r3 is the constant FF FF FF 9C = -100.
        assertArrayEquals(new int[] {0, 0, 120, -100, 220, 4095, -1, 20, -36, 0}, in.registers);
    }

    @Test
    public void shortConstantsKeepTheirSignAndCharsDoNot() {
        Interpreter in = load(bytes(
            1, 0, 0, 0, 1, 3, 5, 2, 3, 1,
            90, 0, 0, 0, 1, 0, 0,
            102, 1, 255, 255, 102, 2, 127, 255, 102, 3, 255, 255, 10
        ));
        in.execute(0, -1);
        // The same bytes FF FF give -1 in r1 and 65535 in the char r3, while 7F FF gives 32767.
        assertArrayEquals(new int[] {0, -1, 32767, 65535}, in.registers);
    }

    @Test
    public void classesCallsFieldsStaticsCastsAndInstanceOf() {
        // r1 = new B(5); r3 = r1.get(); r4 = A.twice(r3); A.s0 = r4; r5 = A.s0; r1.f0 = r3;
        // r6 = r1.get(); r7 = r1.f0; r10 = (A) r1; r8 = r10 instanceof B; r9 = new A(5);
        // r2 = r9 instanceof B; then (B) r9 fails.
        Interpreter in = load(bytes(CLASS_TABLES,
            102, 2, 0, 0, 0, 5, 61, 1, 2, 0, 2, 2, 1, 1, 3, 4, 1, 0, 3, 4,
            65, 1, 0, 4, 64, 5, 1, 0, 63, 1, 0, 3, 2, 1, 1, 6, 62, 7, 1, 0,
            66, 10, 1, 1, 67, 8, 10, 2, 61, 9, 1, 0, 2, 67, 2, 9, 2,
            66, 10, 9, 2
        ), CLASS_METHODS);
        // The (B) cast of r9 fails after every other step has run.
        assertThrows(ClassCastException.class, () -> in.execute(0, -1));
        int[] r = in.registers;
        // These are r2 to r8: B(5).get() is 5 + 100 = 105, twice gives 210, and after f0 = 105,
        // get() is 205.
        assertArrayEquals(new int[] {0, 105, 210, 210, 205, 105, 1}, Arrays.copyOfRange(r, 2, 9));
        // The cast to A returns the same slot.
        assertEquals(r[1], r[10]);
        assertEquals(2, in.heap.classCells[r[1]].typeId);
        assertEquals(5, in.intArrays[r[9]][0]);
    }

    @Test
    public void runCallsRunsEachBatchedMethodAndRestoresTheCaller() {
        // Only the class tables run, so that getMethod and the statics are ready.
        Interpreter in = load(bytes(CLASS_TABLES, 10), CLASS_METHODS);
        in.execute(0, -1);
        int[] registers = in.registers;
        CallBatch batch = new CallBatch();
        batch.count = 2;
        batch.argCount = 1;
        // Both calls take argValues, so the static slot goes from 0 to 21 + 21 = 42.
        batch.methods = new Method[] {in.getMethod(1, 1), in.getMethod(1, 1)};
        batch.firstValues = new int[2];
        batch.argValues = new int[] {21};
        in.runCalls(batch);
        assertEquals(42, in.classDefs[1].slots[0]);
        assertEquals(0, in.frameDepth);
        // The caller's register array must be the very same object afterwards.
        assertSame(registers, in.registers);
    }

    @Test
    public void arraysNewElementsLengthConstantsCastsAndCheckedStores() {
        // Descriptors: 1 int[], 2 int[][], 3 Integer[]. r1 int[], r2 int[][], r3..r7 int,
        // r8 Integer[], r9 String, r10 int[], r11 int (0), r12 int. The data section holds {{7, 8}, {9}}
        // at 0 and "x" at 20.
        Interpreter in = load(bytes(
            1, 0, 0, 0, 1, 12, 64, 2, 1, 5, 64, 1, 48, 1, 64, 1, 1, 2,
            8, 0, 0, 0, 3, 1, 0, 1, 1, 0, 2, 48, 2, 1,
            90, 0, 0, 0, 1, 0, 0,
            102, 3, 0, 0, 0, 3, 51, 1, 1, 3, 102, 4, 0, 0, 0, 2,
            54, 1, 4, 3, 52, 5, 1, 4,
            100, 0, 26, 64, 2, 0, 2, 0, 2, 0, 0, 0, 7, 0, 0, 0, 8, 0, 1, 0, 0, 0, 9,
            48, 1, 0, 1, 0, 120,
            103, 0, 0, 0, 2, 102, 4, 0, 0, 0, 1,
            52, 6, 2, 4, 11, 54, 2, 11, 4, 3, 53, 7, 2, 1, 4, 55, 2, 1, 4, 1,
            56, 3, 2, 57, 10, 1, 1,
            51, 8, 3, 4, 58, 12, 8, 3, 103, 0, 0, 20, 9,
            54, 8, 11, 9
        ));
        // The last step, a checked store of a String into the Integer[], fails.
        assertThrows(ClassCastException.class, () -> in.execute(0, -1));
        int[] r = in.registers;
        assertArrayEquals(new int[] {2, 1, 3, 9}, new int[] {r[3], r[4], r[5], r[6]});
        int[] outer = (int[]) in.arrayObjects[r[2]];
        // Index 1 of the inner {7, 8} was overwritten with 3.
        assertArrayEquals(new int[] {7, 3}, (int[]) in.arrayObjects[outer[0]]);
        assertArrayEquals(new int[] {9}, (int[]) in.arrayObjects[r[7]]);
        // outer[1] was replaced with the int[] in r1.
        assertEquals(r[1], outer[1]);
        // r1 is an int[3] with 3 stored at index 2.
        assertArrayEquals(new int[] {0, 0, 3}, (int[]) in.arrayObjects[r[1]]);
        assertEquals(r[1], r[10]);
        assertEquals(1, r[12]);
    }
}
