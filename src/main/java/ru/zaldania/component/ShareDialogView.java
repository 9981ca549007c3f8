/*
 * Android layout view holding three social-network checkboxes: prepare presets them from the share
 * state, and getProviders reads whichever are checked into integer provider codes. Both methods
 * look the boxes up by id on every call, so they work only after the layout has been inflated into
 * this view.
 */
package ru.zaldania.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.zaldania.R;
import ru.zaldania.utils.ArrayUtils;

public class ShareDialogView extends RelativeLayout {
	public ShareDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShareDialogView(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Each box starts checked only when the record is not yet shared there. The layout must already
	 * hold all three checkbox ids, or the cast line fails.
	 */
	public void prepare(boolean isVkShared, boolean isFacebookShared, boolean isTwitterShared) {
		CheckBox checkbox_facebook = ((CheckBox) findViewById(R.id.checkbox_facebook));
		checkbox_facebook.setChecked(!isFacebookShared);

		CheckBox checkbox_vkontacte = ((CheckBox) findViewById(R.id.checkbox_vkontacte));
		checkbox_vkontacte.setChecked(!isVkShared);

		CheckBox checkbox_twitter = ((CheckBox) findViewById(R.id.checkbox_twitter));
		checkbox_twitter.setChecked(!isTwitterShared);
	}



	/**
	 * Codes are added in a fixed order: 0 for the Facebook box, 1 for VK, 2 for Twitter, which
	 * differs from prepare's parameter order. Example: only VK and Twitter checked gives codes 1
	 * and 2; nothing checked passes an empty list to arrayListToInts.
	 */
	public int[] getProviders() {
		ArrayList<Integer> providers = new ArrayList<Integer>();
		if(((CheckBox) findViewById(R.id.checkbox_facebook)).isChecked())
			providers.add(0);
		if(((CheckBox) findViewById(R.id.checkbox_vkontacte)).isChecked())
			providers.add(1);
		if(((CheckBox) findViewById(R.id.checkbox_twitter)).isChecked())
			providers.add(2);
		return ArrayUtils.arrayListToInts(providers);
	}
}
