// Stand-in for the maker's BalloonManager (its SDK can't be had): plays a short raw sound.
package kr.co.sysavan;

import android.content.Context;
import android.media.SoundPool;

public class BalloonManager {

    private static BalloonManager instance;

    private Context context;
    private final SoundPool pool = new SoundPool.Builder().build();

    public static BalloonManager getInstance() {
        if (instance == null) {
            instance = new BalloonManager();
            instance.pool.setOnLoadCompleteListener((pool, id, status) -> pool.play(id, 1f, 1f, 0, 0, 1f));
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void show(int rawRes) {
        pool.load(context, rawRes, 1);
    }
}
