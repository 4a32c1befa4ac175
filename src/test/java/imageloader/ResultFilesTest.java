/*
 * Calls ResultFiles.createUniqueFile twenty times on one directory and checks that each call gives
 * an existing, empty file that no earlier call gave.
 */
package imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResultFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createUniqueFileGivesDistinctNewFiles() throws Exception {
        // The directory is never created here, so the first call must make it for isFile to pass.
        File dir = new File(tmp.getRoot(), "result");
        Set<File> files = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            File f = ResultFiles.createUniqueFile(dir);
            assertTrue(f.isFile());
            assertEquals(0, f.length());
            files.add(f);
        }
        assertEquals(20, files.size());
    }
}
