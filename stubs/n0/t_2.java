// Stand-in for Flutter's FlutterView.
package n0;

import android.content.Context;
import android.view.View;

public class t_2 extends View {
    public t_2(Context context) {
        super(context);
    }
}
