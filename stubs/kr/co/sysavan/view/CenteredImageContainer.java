// Stand-in for the maker's view SDK (it can't be had): a full-size frame holding one view centred.
package kr.co.sysavan.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CenteredImageContainer extends FrameLayout {

    public CenteredImageContainer(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public CenteredImageContainer wrap(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        addView(view, new FrameLayout.LayoutParams(lp.width, lp.height, Gravity.CENTER));
        return this;
    }
}
