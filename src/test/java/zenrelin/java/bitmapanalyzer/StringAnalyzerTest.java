/*
 * Runs main on the shared sample dump and checks the string report in the out folder beside it,
 * where each line is a text and its instance count, most repeated first.
 */
package zenrelin.java.bitmapanalyzer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class StringAnalyzerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void mainCountsStringsMostRepeatedFirst() throws Exception {
        File dump = BitmapAnalyzerTest.copySample(mTemp, "sample.hprof");
        BitmapAnalyzer.main(new String[]{dump.getPath(), "out"});

        assertEquals(Arrays.asList("hello=2", "world=1"),
                Files.readAllLines(new File(mTemp.getRoot(), "out/字符串个数排序.txt").toPath()));
    }
}
