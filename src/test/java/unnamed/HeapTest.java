package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeapTest {
    @Test
    public void collectKeepsWhatIsReachableAndReusesTheRest() {
        // Class A (1): static slot 0 Integer, static method 0 box(int) that makes an Integer
        // (a host call, so a collection inside a frame), fields 0 int and 1 int[]. Descriptors:
        // 1 int[], 2 A[]. Kept: r1 an A with 4 and an int[] holding 2000, r2 an A[] holding an
        // A with 2000, r3 a Ref to an A with 3, A.s0 an Integer 2000. Then 2000 rounds each
        // make an A, an int[], a Ref and an Integer. r1 is wrapped once before them, its Ref kept
        // only by r1's cell, and again after them into r11; last, r10 reads System.out.
        Interpreter in = InterpreterTest.load(InterpreterTest.bytes(
            1, 0, 0, 0, 3, 11, 16, 1, 64, 1, 48, 1, 1, 1, 16, 1, 64, 1, 48, 1, 1, 2, 48, 2,
            0, 2, 1, 1, 48, 1,
            8, 0, 0, 0, 2, 1, 0, 1, 16, 1, 1,
            5, 0, 0, 1, 1, 0, 0, 1, 0, 0, 1, 48, 2, 1, 0, 0, 1, 0, 3, 1, 1,
            2, 1, 0, 64, 1, 1, 0, 0, 0, 0, 2, 0,
            90, 0, 0, 0, 1, 0, 0,
            102, 8, 0, 0, 0, 4, 102, 4, 0, 0, 7, 208,
            61, 1, 1, 0, 63, 1, 0, 8, 51, 6, 1, 8, 54, 6, 9, 4, 63, 1, 1, 6,
            51, 2, 2, 8, 61, 5, 1, 0, 63, 5, 0, 4, 54, 2, 9, 5,
            61, 5, 1, 0, 102, 8, 0, 0, 0, 3, 63, 5, 0, 8, 78, 3, 5, 78, 10, 1,
            80, 7, 2, 0, 4, 65, 1, 0, 7,
            61, 5, 1, 0, 51, 6, 1, 8, 78, 10, 5, 4, 1, 0, 4, 7, 20, 4, 44, 0, 77, 4,
            83, 10, 4, 0, 78, 11, 1, 10
        ), InterpreterTest.bytes(10, 80, 2, 2, 0, 1, 9, 2));
        in.execute(0, -1);
        int[] r = in.registers;
        // The tables stay within one doubling of 64 only because the 8000 short-lived objects are
        // reclaimed.
        assertTrue(in.refObjects.length <= 128);
        assertEquals(4, in.intArrays[r[1]][0]);
        assertEquals(2000, ((int[]) in.arrayObjects[in.intArrays[r[1]][1]])[0]);
        assertEquals(2000, in.intArrays[((int[]) in.arrayObjects[r[2]])[0]][0]);
        // r3's Ref keeps its A alive, though no register holds the A itself.
        assertEquals(3, in.intArrays[((Ref) in.refObjects[r[3]]).slot][0]);
        // Static slots are roots of the collection.
        assertEquals(2000, ((Instance) in.refObjects[in.classDefs[1].slots[0]]).value);
        assertSame(System.out, ((Instance) in.refObjects[r[10]]).value);
        // r1's first Ref, held only by its cell, survives every collection.
        assertEquals(r[1], ((Ref) in.refObjects[r[11]]).slot);
    }
}
