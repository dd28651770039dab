/*
 * Reads each argument file into one code block of a new interpreter, in argument order, makes
 * block 0 the top block and executes from it, flushing standard output even when execution throws.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: each argument is one code block file, and the program runs from block 0.
 */
public final class Main {
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: java -jar program.jar BLOCK0 [BLOCK1 ...]");
            // Status 2 reports the usage error, since there is no block to run.
            System.exit(2);
        }
        Interpreter interpreter = new Interpreter();
        interpreter.codeBlocks = new byte[args.length][];
        for (int v = 0; v < args.length; v++)
            interpreter.codeBlocks[v] = Files.readAllBytes(Paths.get(args[v]));
        interpreter.topBlockIndex = 0;
        try {
            interpreter.execute(0, -1);
        }
        finally {
            System.out.flush();
        }
    }
}
