package geso.view;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A button background made from one image that shows its own press state: the image darkens while
 * the button is pressed and fades while it is disabled, so image buttons need no second picture.
 */
public class AutoButtonBackground extends LayerDrawable
{
	private static final int MAU_NHAN = Color.argb(90, 0, 0, 0);
	private static final int ALPHA_BINH_THUONG = 255;
	private static final int ALPHA_VO_HIEU = 100;

	public AutoButtonBackground(Drawable d)
	{
		super(new Drawable[] { d });
	}

	@Override
	protected boolean onStateChange(int[] states)
	{
		boolean enabled = false;
		boolean pressed = false;

		for (int state : states)
		{
			if (state == android.R.attr.state_enabled)
				enabled = true;
			else if (state == android.R.attr.state_pressed)
				pressed = true;
		}

		mutate();
		if (enabled && pressed)
		{
			setColorFilter(MAU_NHAN, PorterDuff.Mode.SRC_ATOP);
			setAlpha(ALPHA_BINH_THUONG);
		}
		else if (!enabled)
		{
			setColorFilter(null);
			setAlpha(ALPHA_VO_HIEU);
		}
		else
		{
			setColorFilter(null);
			setAlpha(ALPHA_BINH_THUONG);
		}

		invalidateSelf();

		return super.onStateChange(states);
	}

	@Override
	public boolean isStateful()
	{
		return true;
	}
}
