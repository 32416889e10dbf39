package geso.model;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The number keyboard of the order and stock screens. It lives in a KeyboardView of the screen's
 * own layout, hidden until a registered field gets the focus, and types into whichever registered
 * field has it; the system keyboard is kept away from those fields.
 *
 * Keys: a positive code types that character (48-57 for 0-9), Keyboard.KEYCODE_DELETE (-5) deletes
 * the selection or the character before the cursor, Keyboard.KEYCODE_DONE (-4) and
 * Keyboard.KEYCODE_CANCEL (-3) hide the keyboard.
 */
public class CustomKeyboard
{
	private KeyboardView mKeyboardView;
	private Activity mHostActivity;

	private OnKeyboardActionListener mOnKeyboardActionListener = new OnKeyboardActionListener()
	{
		@Override
		public void onKey(int primaryCode, int[] keyCodes)
		{
			View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
			if (!(focusCurrent instanceof EditText))
				return;

			EditText edittext = (EditText) focusCurrent;
			Editable editable = edittext.getText();
			int start = Math.max(0, edittext.getSelectionStart());
			int end = Math.max(0, edittext.getSelectionEnd());
			if (start > end)
			{
				int t = start;
				start = end;
				end = t;
			}

			if (primaryCode == Keyboard.KEYCODE_DELETE)
			{
				if (end > start)
					editable.delete(start, end);
				else if (start > 0)
					editable.delete(start - 1, start);
			}
			else if (primaryCode == Keyboard.KEYCODE_DONE || primaryCode == Keyboard.KEYCODE_CANCEL)
			{
				hideCustomKeyboard();
			}
			else if (primaryCode > 0)
			{
				editable.replace(start, end, String.valueOf((char) primaryCode));
			}
		}

		@Override
		public void onPress(int primaryCode)
		{
		}

		@Override
		public void onRelease(int primaryCode)
		{
		}

		@Override
		public void onText(CharSequence text)
		{
		}

		@Override
		public void swipeLeft()
		{
		}

		@Override
		public void swipeRight()
		{
		}

		@Override
		public void swipeDown()
		{
		}

		@Override
		public void swipeUp()
		{
		}
	};

	/**
	 * host must already have its content view, which holds the KeyboardView viewid; layoutid is the
	 * keyboard's xml.
	 */
	public CustomKeyboard(Activity host, int viewid, int layoutid)
	{
		mHostActivity = host;
		mKeyboardView = (KeyboardView) mHostActivity.findViewById(viewid);
		if (mKeyboardView == null)
		{
			Log.d("CustomKeyboard", "Không tìm thấy KeyboardView " + viewid);
			return;
		}
		mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
		mKeyboardView.setPreviewEnabled(false);
		mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
		mKeyboardView.setVisibility(View.GONE);
	}

	private void showCustomKeyboard(View v)
	{
		if (mKeyboardView == null)
			return;
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
		if (v != null)
		{
			InputMethodManager imm = (InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	private void hideCustomKeyboard()
	{
		if (mKeyboardView == null)
			return;
		mKeyboardView.setVisibility(View.GONE);
		mKeyboardView.setEnabled(false);
	}

	/**
	 * From now on the field is typed through this keyboard. Its focus and click listeners are
	 * replaced.
	 */
	public void registerEditText(EditText edittext)
	{
		edittext.setShowSoftInputOnFocus(false);

		edittext.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
					showCustomKeyboard(v);
				else
					hideCustomKeyboard();
			}
		});

		edittext.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCustomKeyboard(v);
			}
		});
	}
}
