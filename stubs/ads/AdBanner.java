// Stand-in for the ad network's banner view, which can't be had here: one solid bar with the word "Ad".
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdBanner extends TextView {

    public AdBanner(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(40, 70, 160));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
