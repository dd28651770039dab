package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import org.junit.Test;

public class RuntimeTest {
    @Test
    public void stringsIntegersSystemOutReadCastsAndInstanceOf() throws Throwable {
        // r1..r3 and r12, r13 Object, r4..r11 int. Prints "hi " and the Integer's value after
        // 7 + 7 is written back through System.out as read, written and read again; sums the
        // bytes of standard input into r9; r11 = Integer instanceof Integer, r8 = instanceof
        // String; r12 = a constructor the host lacks; then (String) Integer fails.
        Interpreter in = InterpreterTest.load(InterpreterTest.bytes(
            1, 0, 0, 0, 1, 13, 48, 3, 1, 8, 48, 2,
            90, 0, 0, 0, 1, 0, 0,
            100, 0, 10, 48, 1, 0, 3, 0, 104, 0, 105, 0, 32,
            83, 1, 4, 0, 84, 4, 0, 1, 83, 1, 4, 0, 103, 0, 0, 0, 2, 85, 0, 1, 2,
            102, 4, 0, 0, 0, 7, 80, 3, 2, 0, 4, 81, 5, 3, 0, 14, 5, 5, 5, 82, 3, 0, 5,
            81, 6, 3, 0, 85, 1, 1, 6,
            86, 4, 0, 7, 32, 8, 7, 10, 44, 0, 84, 8, 14, 9, 9, 7, 42, 0, 65,
            88, 11, 3, 2, 88, 8, 3, 1, 38, 12, 3, 80, 12, 2, 5,
            87, 13, 3, 1
        ));
        // The input bytes sum to 65 + 66 = 131 in r9, and the read at end of input leaves -1 in
        // r7.
        String output = InterpreterTest.capture("AB",
            () -> assertThrows(ClassCastException.class, () -> in.execute(0, -1)));
        // The print calls add no newline.
        assertEquals("hi 14", output);
        // These are r4 to r12: r8 is 0 for instanceof String, r11 is 1 for instanceof Integer, and
        // r12 is 0 for the constructor the host lacks.
        assertArrayEquals(new int[] {7, 14, 14, -1, 0, 131, 0, 1, 0},
            Arrays.copyOfRange(in.registers, 4, 13));
    }
}
