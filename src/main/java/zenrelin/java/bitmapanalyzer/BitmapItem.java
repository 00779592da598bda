package zenrelin.java.bitmapanalyzer;

/**
 * One bitmap size in the reports: how many saved bitmaps have it, and their share of all Bitmap
 * instances.
 */
public class BitmapItem {
    private int mWidth;
    private int mHeight;
    private int mCount;
    private float mPercent;

    public BitmapItem(int width, int height){
        mWidth = width;
        mHeight = height;
    }

    public void increase(){
        mCount++;
    }

    public int getCount(){
        return mCount;
    }

    public int getWidth(){
        return mWidth;
    }

    public int getHeight(){
        return mHeight;
    }

    public void setPercent(float percent){
        mPercent = percent;
    }

    public float getPercent(){
        return mPercent;
    }

    /**
     * One report line: the size as W*H, the count and the share, for example "2*3\t2\t40.00%".
     */
    @Override
    public String toString(){
        return mWidth + "*" + mHeight + "\t" + mCount + "\t" + String.format("%.2f%%", mPercent * 100);
    }
}
