/*
 * Steps through three full-screen guide images with the enter and direction keys, then opens
 * MainActivity. imageViewNum tracks the image shown, from 0 to 2. Right, down and enter advance
 * it; left and up step it back, never below 0.
 */
package cn.selnelin.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

public class GuideActivity extends Activity {
	private ImageView imageView = null;
	private int imageViewNum = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);
        imageView = (ImageView)findViewById(R.id.imageView);
        imageView.setImageResource(R.drawable.guide0);

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch(imageViewNum){
                    case 0:
                        imageView.setImageResource(R.drawable.guide1);
                        imageViewNum ++;
                        break;
                    case 1:
                        imageView.setImageResource(R.drawable.guide2);
                        imageViewNum ++;
                        break;
                    // On the last image a forward key starts MainActivity and finishes this
                    // activity, so back does not return to the guide. The case falls into default,
                    // which only breaks.
                    case 2:
                        Intent toMainActivityIntent = new Intent(GuideActivity.this, MainActivity.class);
                        startActivity(toMainActivityIntent);
                        finish();
                    default:
                        break;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
                // On the first image these keys are consumed and nothing changes.
                switch(imageViewNum){
                    case 2:
                        imageView.setImageResource(R.drawable.guide1);
                        imageViewNum --;
                        break;
                    case 1:
                        imageView.setImageResource(R.drawable.guide0);
                        imageViewNum --;
                        break;
                }

                return true;
        }
        // Other keys, back included, get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
