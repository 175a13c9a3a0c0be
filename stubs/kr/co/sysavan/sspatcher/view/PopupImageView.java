// Stand-in for the maker's sspatcher SDK (it can't be had): a popup image whose areas take taps.
package kr.co.sysavan.sspatcher.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;

public class PopupImageView extends ImageView {

    private final Map<Rect, View.OnClickListener> areas = new LinkedHashMap<>();

    public PopupImageView(Context context) {
        super(context);
    }

    public void setAreaClickListener(Rect area, View.OnClickListener listener) {
        areas.put(area, listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (Map.Entry<Rect, View.OnClickListener> area : areas.entrySet()) {
                if (area.getKey().contains((int) event.getX(), (int) event.getY())) {
                    area.getValue().onClick(this);
                    break;
                }
            }
        }
        return true;
    }
}
