/*
 * Runs Main on the two example block files with empty standard input and checks the exact text
 * printed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainTest {
    @Test
    public void runsTheExampleFromItsBlockFiles() throws Throwable {
        String[] args = {"examples/hello/block0.bin", "examples/hello/block1.bin"};
        assertEquals("Hello, world!\n42\n", InterpreterTest.capture("", () -> Main.main(args)));
    }
}
