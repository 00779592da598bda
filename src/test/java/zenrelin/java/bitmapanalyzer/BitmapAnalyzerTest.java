/*
 * Runs BitmapAnalyzer.main end to end on a bundled sample heap dump and checks what it produces.
 * copySample puts the dump into a temporary folder, and main gets that copy plus an "out" folder
 * name. The tests then read back the saved PNGs and both reports from beside the dump. Another
 * test runs main in a child Java process to check path handling, and one checks the Toolkit pixel
 * helpers directly.
 */
package zenrelin.java.bitmapanalyzer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BitmapAnalyzerTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * The copy takes the given name so each test chooses the file name main sees; REPLACE_EXISTING
     * is needed because newFile has already created the empty target.
     */
    static File copySample(TemporaryFolder temp, String name) throws Exception {
        File dump = temp.newFile(name);
        try (InputStream in = BitmapAnalyzerTest.class.getResourceAsStream("/sample.hprof")) {
            Files.copy(in, dump.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dump;
    }

    @Test
    public void mainSavesBitmapsAndWritesReports() throws Exception {
        File dump = copySample(mTemp, "sample.hprof");
        BitmapAnalyzer.main(new String[]{dump.getPath(), "out"});

        // The relative output name resolves beside the dump, not in the working directory.
        File out = new File(mTemp.getRoot(), "out");
        String[] names = out.list((dir, name) -> name.endsWith(".png"));
        // File.list returns names in no fixed order, so they are sorted before comparing.
        Arrays.sort(names);
        // The null-buffer 5*5 and the 1-byte 3*3 bitmaps are skipped.
        assertArrayEquals(new String[]{"2*3_1.png", "2*3_2.png", "4*2_1.png"}, names);

        // Names are width*height_n, with n counting bitmaps of one size from 1.
        BufferedImage argb = ImageIO.read(new File(out, "2*3_2.png"));
        assertEquals(2, argb.getWidth());
        assertEquals(3, argb.getHeight());
        assertEquals(0xFFFF0000, argb.getRGB(1, 2));
        BufferedImage rgb565 = ImageIO.read(new File(out, "4*2_1.png"));
        assertEquals(4, rgb565.getWidth());
        assertEquals(2, rgb565.getHeight());
        assertEquals(0xFF00FF00, rgb565.getRGB(3, 1));

        // Shares are of all 5 Bitmap instances.
        assertEquals(Arrays.asList("2*3\t2\t40.00%", "4*2\t1\t20.00%"),
                Files.readAllLines(new File(out, "个数排序.txt").toPath()));
        // The size report puts 4*2 (8 pixels) before 2*3 (6 pixels), the reverse of the count
        // order.
        assertEquals(Arrays.asList("4*2\t1\t20.00%", "2*3\t2\t40.00%"),
                Files.readAllLines(new File(out, "大小排序.txt").toPath()));
    }

    @Test
    public void mainAsksForPathWithoutArgumentsAndWritesBesideBareFileName() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is redirected to capture the prompt, and the finally block restores it even
        // if main throws.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            BitmapAnalyzer.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertEquals("请输入堆文件路径！", captured.toString("UTF-8").trim());

        // A bare file name is resolved against the working directory, which only a new process sets.
        copySample(mTemp, "dump.hprof");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child inherits this JVM's class path, and its working directory is the temporary
        // folder, so "dump.hprof" names the copy there.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                BitmapAnalyzer.class.getName(), "dump.hprof").directory(mTemp.getRoot()).inheritIO().start();
        // Exit code 0 shows the child ended normally before its reports are checked.
        assertEquals(0, process.waitFor());
        assertTrue(new File(mTemp.getRoot(), "个数排序.txt").isFile());
        assertTrue(new File(mTemp.getRoot(), "大小排序.txt").isFile());
    }

    @Test
    public void toolkitPixelRules() {
        // Little-endian: the first byte is the low one.
        assertEquals((short) 0xF81F, BitmapAnalyzer.Toolkit.convertByteToShort(new byte[]{0x1F, (byte) 0xF8}));

        // The low three nibbles are R, G and B; the top nibble is dropped.
        BufferedImage image = BitmapAnalyzer.Toolkit.create4444Image(
                new short[]{0x0F00, 0x00F0, 0x000F, (short) 0xF000}, 4, 1);
        // 0x0F00 puts F in the R nibble, which expands to full red with full alpha.
        assertEquals(0xFFFF0000, image.getRGB(0, 0));
        assertEquals(0xFF00FF00, image.getRGB(1, 0));
        assertEquals(0xFF0000FF, image.getRGB(2, 0));
        // 0xF000 has only the dropped top nibble set, so the pixel is opaque black.
        assertEquals(0xFF000000, image.getRGB(3, 0));
    }
}
