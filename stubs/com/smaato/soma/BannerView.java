// Stand-in for an ad network's banner view (Smaato), an ad service not rebuilt here: the banner
// rotation only tests whether its first child is one of these.
package com.smaato.soma;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
	public BannerView(Context context) {
		super(context);
	}
}
