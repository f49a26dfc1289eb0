/*
 * AlertDialog that shows download progress as a bar, an amount in K or M, and a percentage. setMax
 * and setProgress take byte counts and store them divided by a unit. setProgress then posts a
 * message to a Handler created in onCreate, which redraws the views on the thread that created it.
 * Callers must show the dialog before calling setProgress, because the handler exists only after
 * onCreate, and must call setMax first so that a unit is chosen.
 */
package cn.selnelin.iptv;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DownloadProgressDialog extends AlertDialog {
    /**
     * 1,048,576 and 1,024 bytes, the divisors for the M and K units.
     */
    public static final int M=0x100000;
    public static final int K=0x400;
    private ProgressBar mProgress;
    private TextView mProgressNum;
    private TextView mProgressPercent;
    
    private Handler mViewUpdateHandler;
    private double dMax;
    private double dProgress;
    private int unit=K;
    private static final NumberFormat nf = NumberFormat.getPercentInstance();
    private static final DecimalFormat df = new DecimalFormat("###.##");
    /**
     * The last whole percent drawn; the views are rewritten only when the percent changes.
     */
    private int prev = 0;

    public DownloadProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mViewUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                double percent = dProgress / dMax;
                // dMax 500 and dProgress 250 give 0.5, so the bar is set to 50 and the texts read
                // 250/500K and 50%.
                if (prev != (int) (percent * 100)) {
                    mProgress.setProgress((int) (percent * 100));
                    mProgressNum.setText(df.format(dProgress)+"/"+df.format(dMax)+(unit==K?"K":"M"));
                    mProgressPercent.setText(nf.format(percent));
                    prev = (int) (percent * 100);
                }
                // Once the bar reaches 100, the percent text is set to 100% again on every
                // message.
                if (mProgress.getProgress() == 100) {
                    mProgressPercent.setText(nf.format(1));
                }
            }
        };
        final View view = inflater.inflate(R.layout.download_progress_layout, null);
        mProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        mProgressNum = (TextView) view.findViewById(R.id.filesize);
        mProgressPercent = (TextView) view.findViewById(R.id.progressPercent);
        setView(view);
        onProgressChanged();
        super.onCreate(savedInstanceState);
    }

    private void onProgressChanged() {
        mViewUpdateHandler.sendEmptyMessage(0);
    }

    public double getMax() {
        return dMax;
    }

    public void setMax(double max) {
    	// A max above 1 MiB is shown in M, otherwise in K: 3,145,728 bytes becomes 3 M and 512,000
    	// bytes becomes 500 K.
    	if(max>M)
    		unit=M;
    	else unit=K;
        dMax = max/unit;
    }

    public double getProgress() {
        return dProgress;
    }

    public void setProgress(double progress) {
    	
        // Divided by the unit from the last setMax; a different unit would make progress and max
        // disagree.
        this.dProgress = progress/unit;
        onProgressChanged();
    }

}
