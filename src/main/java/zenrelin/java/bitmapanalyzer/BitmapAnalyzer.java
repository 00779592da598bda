/*
 * Reads an Android heap dump, rebuilds the pixel buffer of each android.graphics.Bitmap instance
 * as a PNG, and writes two summary reports. main memory-maps and parses the dump once, then hands
 * the same Snapshot first to this analyzer and then to a StringAnalyzer. onProcess reads width,
 * height and the mBuffer byte array through Toolkit and picks a decoder from the bytes per pixel.
 * It then calls getOutputName, which also tallies each size in mIndexMap. After the last bitmap,
 * each tally gets its share of mBitmapCount, and the tallies are written sorted by count and then
 * by size.
 */
package zenrelin.java.bitmapanalyzer;

import com.squareup.haha.perflib.ArrayInstance;
import com.squareup.haha.perflib.ClassInstance;
import com.squareup.haha.perflib.ClassObj;
import com.squareup.haha.perflib.Field;
import com.squareup.haha.perflib.HprofParser;
import com.squareup.haha.perflib.Instance;
import com.squareup.haha.perflib.Snapshot;
import com.squareup.haha.perflib.Type;
import com.squareup.haha.perflib.io.HprofBuffer;
import com.squareup.haha.perflib.io.MemoryMappedFileBuffer;

import zenrelin.java.util.Logger;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class BitmapAnalyzer implements SnapshotAnalyzer{

    /**
     * Expects the dump path as the first argument and an optional output subfolder as the second;
     * with no arguments it only prints a prompt and returns.
     */
    public static void main(String[] args){
        if(args == null || args.length == 0){
            Logger.d("请输入堆文件路径！");
            return;
        }

        SnapshotAnalyzer analyzer = new BitmapAnalyzer(args);
        SnapshotAnalyzer stringAnalyzer = new StringAnalyzer(args);
        File heapDumpFile = new File(args[0]);
        HprofBuffer buffer = null;
        try {
            // An IOException from mapping or parsing is printed, and in that case neither analyzer
            // runs.
            buffer = new MemoryMappedFileBuffer(heapDumpFile);
            HprofParser parser = new HprofParser(buffer);
            Snapshot snapshot = parser.parse();
            analyzer.onProcess(snapshot);
            stringAnalyzer.onProcess(snapshot);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String mPathInput;
    private String mPathOutput;

    /**
     * Holds one tally per size, keyed by "width*height". getOutputName fills it and
     * getProcessedItemList reads it once to build the reports.
     */
    private Map<String, BitmapItem> mIndexMap = new HashMap<>();
    /**
     * Counts every Bitmap instance in the snapshot, including ones skipped later, and serves as
     * the denominator for each item's percent.
     */
    private int mBitmapCount;

    public BitmapAnalyzer(String[] args){
        mPathInput = args[0];
        mPathOutput = getOutputPath(args);
    }

    /**
     * Output goes next to the input file: for input /data/a.hprof and second argument out, the
     * result is /data/out/, created if missing; with one argument it is /data/. An input with no
     * separator gives an empty prefix, so output is relative to the working directory.
     */
    static String getOutputPath(String[] args){
        String pathInput = args[0];
        int lastIndex = pathInput.lastIndexOf(File.separator);
        String pathOutput = pathInput.substring(0, lastIndex+1);
        if(args.length > 1){
            pathOutput += args[1];
            if(!pathOutput.endsWith(File.separator)){
                pathOutput += File.separator;
            }
            File file = new File(pathOutput);
            file.mkdirs();
        }
        return pathOutput;
    }

    @Override
    public String filterKey() {
        return "android.graphics.Bitmap";
    }

    @Override
    public void onProcess(Snapshot snapshot) {
        try {
            // One try spans every instance, so an exception on any bitmap ends the loop for all
            // the rest. A zero width or height makes the divisor zero and raises such an
            // exception. The reports below are still written afterwards.
            ClassObj bmCls = snapshot.findClass(filterKey());
            mBitmapCount = bmCls.getInstancesList().size();
            for (Instance instance : bmCls.getInstancesList()) {

                if (instance instanceof ClassInstance) {
                    ClassInstance classInstance = (ClassInstance) instance;
                    int width = Toolkit.getIntField(classInstance, "mWidth");
                    int height = Toolkit.getIntField(classInstance, "mHeight");
                    Object[] bufferObj = Toolkit.getArrayField(classInstance, "mBuffer");
                    if (bufferObj == null) {
                        Logger.d("mBuffer is null!");
                        continue;
                    }
                    // Infers bytes per pixel from the buffer length: a 100x50 bitmap with 20000
                    // bytes gives 4, and with 10000 bytes gives 2. Any other ratio is skipped
                    // below.
                    int chunkSize = bufferObj.length / (width * height);
                    byte[] bufferValue = new byte[bufferObj.length];
                    for (int i = 0; i < bufferValue.length; i++) {
                        // Each element is expected to be a boxed Byte; anything else throws, and
                        // the outer catch then stops processing.
                        bufferValue[i] = (Byte) bufferObj[i];
                    }

                    BufferedImage resultImage = null;
                    if (chunkSize == 4) {
                        int[] newBufferValue = new int[width * height];
                        // For bytes 0x11, 0x22, 0x33, 0xFF the pixel becomes 0xFF112233, with
                        // alpha moved from the last byte to the top byte.
                        for (int i = 0; i < width * height; i++) {
                            // RGBA bytes packed into an ARGB int
                            newBufferValue[i] = (bufferValue[i * 4] & 0xff) << 16 | (bufferValue[i * 4 + 1] & 0xff) << 8 | (bufferValue[i * 4 + 2] & 0xff) | (bufferValue[i * 4 + 3] & 0xff) << 24;

                        }
                        resultImage = Toolkit.create8888Image(newBufferValue, width, height);
                    } else if (chunkSize == 2) {
                        short[] newBufferValue = new short[width * height];
                        for (int i = 0; i < width * height; i++) {
                            // Reads each pair low byte first: bytes 0x1F, 0x00 give 0x001F, which
                            // the 565 masks treat as full blue.
                            byte[] b = new byte[]{bufferValue[2 * i], bufferValue[2 * i + 1]};
                            newBufferValue[i] = Toolkit.convertByteToShort(b);
                        }

                        resultImage = Toolkit.create565Image(newBufferValue, width, height);
                    } else {
                        Logger.d("不支持的RGB，size:" + chunkSize);
                        continue;
                    }

                    if (resultImage == null) {
                        continue;
                    }

                    // Naming also counts this size, so files are numbered per size: the third
                    // 100x50 bitmap is saved as 100*50_3.png.
                    String fileName = getOutputName(width, height);
                    File file = new File(mPathOutput + fileName);
                    Logger.d("保存图片到：" + file.getAbsolutePath());
                    ImageIO.write(resultImage, "png", file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //排序，按照个数降序
        List<BitmapItem> result = getProcessedItemList();
        sortByCount(result);
        // Each report line is the item's toString.
        writeProcessLog(mPathOutput + "个数排序.txt", result);

        // Re-sorts the same list in place; because the sort is stable, items of equal area keep
        // the count order from the first sort.
        sortBySize(result);
        writeProcessLog(mPathOutput + "大小排序.txt", result);
    }

    /**
     * Sets each tally's percent to its count over mBitmapCount, so 3 of 10 gives 0.3. Map
     * iteration order is unspecified, so only the sorts below fix the output order.
     */
    private List<BitmapItem> getProcessedItemList(){
        List<BitmapItem> result = new ArrayList<>();
        Iterator<String> iter = mIndexMap.keySet().iterator();
        while (iter.hasNext()){
            String key = iter.next();
            BitmapItem item = mIndexMap.get(key);
            int count = item.getCount();
            float percent = (float)count / mBitmapCount;
            item.setPercent(percent);
            result.add(item);
        }

        return result;
    }

    /**
     * Orders by percent, descending; this matches count order because every item shares one
     * denominator. Ties keep their relative order.
     */
    private void sortByCount(List<BitmapItem> list){
        Comparator<BitmapItem> comparator = new Comparator<BitmapItem>() {

            @Override
            public int compare(BitmapItem o1, BitmapItem o2) {
                if(o1 == null || o2 == null){
                    return 0;
                }

                if(o1.getPercent() > o2.getPercent()){
                    return -1;
                }else if(o1.getPercent() < o2.getPercent()){
                    return 1;
                }else {
                    return 0;
                }
            }
        };

        Collections.sort(list, comparator);
    }

    /**
     * Sorts descending by pixel area, width*height, so a 200x100 item comes before a 100x100 one.
     */
    private void sortBySize(List<BitmapItem> list){
        Comparator<BitmapItem> comparator = new Comparator<BitmapItem>() {

            @Override
            public int compare(BitmapItem o1, BitmapItem o2) {
                if(o1 == null || o2 == null){
                    return 0;
                }

                if(o1.getWidth() * o1.getHeight() > o2.getWidth() * o2.getHeight()){
                    return -1;
                }else if(o1.getWidth() * o1.getHeight() < o2.getWidth() * o2.getHeight()){
                    return 1;
                }else {
                    return 0;
                }
            }
        };

        Collections.sort(list, comparator);
    }

    /**
     * Writes one line per item, ending in CRLF, using the platform default charset. It replaces
     * any existing file and creates missing parent folders. Write errors are printed, not thrown.
     */
    static void writeProcessLog(String filePath, List<?> list){
        StringBuilder builder = new StringBuilder();
        for (Object item : list) {
            builder.append(item).append("\r\n");
        }
        File file = new File(filePath);
        File parentFile = file.getParentFile();
        if(parentFile != null && !parentFile.exists()){
            parentFile.mkdirs();
        }
        if(file.exists()){
            file.delete();
        }

        OutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(builder.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * getOrDefault returns a fresh item for a new size; that item is tracked only through the put,
     * after its count has been raised.
     */
    private String getOutputName(int width, int height){
        String key = width + "*" + height;
        BitmapItem bitmapItem = mIndexMap.getOrDefault(key, new BitmapItem(width, height));
        bitmapItem.increase();
        mIndexMap.put(key, bitmapItem);
        return key + "_" + bitmapItem.getCount() + ".png";
    }

    public static class Toolkit{

        /**
         * Pixels must be ARGB ints in row-major order, with w per row.
         */
        public static BufferedImage create8888Image(int[] pixels, int w, int h) {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

            image.setRGB(0, 0, w, h, pixels, 0, w);
            return image;
        }

        /**
         * The masks take red, green and blue from the low three nibbles; the top nibble has no
         * mask and is ignored.
         */
        public static BufferedImage create4444Image(short[] pixels, int w, int h){
            int length = w * h;

            DirectColorModel colorModel = new DirectColorModel(16, 0x0f00, 0xf0, 0x0f);

            SampleModel sampleModel = new SinglePixelPackedSampleModel(1, w, h, new int[]{0x0f00, 0xf0, 0x0f});
            DataBuffer dataBuffer = new DataBufferUShort(pixels, length);
            WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point());
            return new BufferedImage(colorModel, raster, true, null);
        }

        /**
         * Wraps the shorts directly as a 16-bit raster with 5-6-5 masks: red in the top five bits,
         * green in the middle six and blue in the low five.
         */
        static BufferedImage create565Image(short[] pixels, int w, int h){
            int length = w * h;

            DirectColorModel colorModel = new DirectColorModel(16, 0xF800, 0x07E0, 0x001F);

            SampleModel sampleModel = new SinglePixelPackedSampleModel(1, w, h, new int[]{0xF800, 0x07E0, 0x001F});
            DataBuffer dataBuffer = new DataBufferUShort(pixels, length);
            WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point());
            return new BufferedImage(colorModel, raster, true, null);
        }

        /**
         * Little-endian order makes b[0] the low byte of the result.
         */
        public static short convertByteToShort(byte[] b){
            ByteBuffer bbf = ByteBuffer.allocate(2);
            bbf.order(ByteOrder.LITTLE_ENDIAN);
            bbf.put(b[0]);
            bbf.put(b[1]);
            return bbf.getShort(0);
        }

        /**
         * Returns the first field that has this name and int type, or -1 when none matches.
         */
        private static int getIntField(ClassInstance instance, String key) {
            List<ClassInstance.FieldValue> fieldValues = instance.getValues();
            for (ClassInstance.FieldValue fieldValue : fieldValues) {
                Field field = fieldValue.getField();
                Object value = fieldValue.getValue();
                if (field.getName().equals(key) && field.getType() == Type.INT) {
                    return (int) value;
                }
            }
            return -1;
        }

        /**
         * Returns the element values of the named field when it holds an array; returns null when
         * the field is absent or its value is not an ArrayInstance.
         */
        public static Object[] getArrayField(ClassInstance instance, String key) {
            List<ClassInstance.FieldValue> fieldValues = instance.getValues();
            for (ClassInstance.FieldValue fieldValue : fieldValues) {
                Field field = fieldValue.getField();
                Object value = fieldValue.getValue();
                if (field.getName().equals(key) && value instanceof ArrayInstance) {
                    ArrayInstance arrayInstance = (ArrayInstance) value;
                    return arrayInstance.getValues();
                }
            }
            return null;
        }

    }
}
