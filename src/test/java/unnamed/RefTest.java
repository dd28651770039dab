package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RefTest {
    @Test
    public void wrapUnwrapCompareAndInstanceOfThroughRefs() {
        // Class A (1), descriptor 1 A[]. r1 A, r2 A[], r3..r6 Object, r7 A (null), r8..r11 int,
        // r12 A, r13 A[]. r3 and r4 wrap r1, r5 wraps r2, r6 wraps null; then 76, 77, 67, 58,
        // unwraps to A and A[], and an unwrap of r3 as an array that fails.
        Interpreter in = InterpreterTest.load(InterpreterTest.bytes(
            1, 0, 0, 0, 2, 13, 16, 1, 64, 1, 48, 4, 16, 1, 1, 4, 16, 1, 64, 1, 0,
            8, 0, 0, 0, 1, 16, 1, 1,
            5, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0,
            90, 0, 0, 0, 1, 0, 0,
            61, 1, 1, 0, 51, 2, 1, 8, 78, 3, 1, 78, 4, 1, 78, 5, 2, 38, 6, 3, 78, 6, 7,
            76, 8, 3, 4, 77, 9, 3, 5, 67, 10, 3, 1, 58, 11, 5, 1,
            79, 12, 3, 16, 1, 79, 13, 5, 64, 1, 79, 12, 3, 64, 1
        ), InterpreterTest.bytes(10));
        // The final unwrap of r3 as an array fails.
        assertThrows(ClassCastException.class, () -> in.execute(0, -1));
        int[] r = in.registers;
        // Wrapping r1 twice gives the same Ref, the one cached on r1's cell.
        assertEquals(r[3], r[4]);
        assertNotEquals(0, r[5]);
        // Different objects get different Refs.
        assertNotEquals(r[3], r[5]);
        // Wrapping null gives 0, and the four comparisons and instance checks all give 1.
        assertArrayEquals(new int[] {0, 1, 1, 1, 1}, new int[] {r[6], r[8], r[9], r[10], r[11]});
        assertEquals(r[1], r[12]);
        assertEquals(r[2], r[13]);
    }
}
