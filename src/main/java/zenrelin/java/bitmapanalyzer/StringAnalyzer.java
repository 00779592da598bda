/*
 * Counts how many String instances in a heap snapshot hold each text, then writes those counts as
 * a report, largest count first. onProcess rebuilds each instance's text from its "value" array
 * and tallies it in a map. It then sorts the entries and passes them to writeProcessLog under the
 * output prefix taken in the constructor.
 */
package zenrelin.java.bitmapanalyzer;

import com.squareup.haha.perflib.ClassInstance;
import com.squareup.haha.perflib.ClassObj;
import com.squareup.haha.perflib.Instance;
import com.squareup.haha.perflib.Snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts the java.lang.String instances of each distinct text in a heap snapshot and writes them,
 * most repeated first.
 */
public class StringAnalyzer implements SnapshotAnalyzer{

    /**
     * The report file name is appended to this prefix with no separator added here.
     */
    private String mPathOutput;

    public StringAnalyzer(String[] args){
        mPathOutput = BitmapAnalyzer.getOutputPath(args);
    }

    @Override
    public String filterKey() {
        return "java.lang.String";
    }

    @Override
    public void onProcess(Snapshot snapshot) {
        Map<String, Integer> countMap = new HashMap<>();
        // The class is looked up by the name filterKey returns, so the two must agree.
        ClassObj strCls = snapshot.findClass(filterKey());
        for (Instance instance : strCls.getInstancesList()) {
            if (instance instanceof ClassInstance) {
                Object[] chars = BitmapAnalyzer.Toolkit.getArrayField((ClassInstance) instance, "value");
                // Instances whose array can't be read are skipped and add to no count.
                if (chars == null) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (Object c : chars) {
                    builder.append(c);
                }
                String text = builder.toString();
                // Equal texts share one key, so two instances reading "hello" end as hello=2.
                countMap.put(text, countMap.getOrDefault(text, 0) + 1);
            }
        }

        //排序，按照个数降序；每行为 文本=个数
        List<Map.Entry<String, Integer>> result = new ArrayList<>(countMap.entrySet());
        Collections.sort(result, new Comparator<Map.Entry<String, Integer>>() {

            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                // Comparing o2 to o1 sorts counts in descending order; ties keep the HashMap's
                // unspecified order.
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        BitmapAnalyzer.writeProcessLog(mPathOutput + "字符串个数排序.txt", result);
    }
}
