/*
 * Loads whatever is typed in the owner's URL field when Enter is pressed, and offers a static
 * decoder that turns a Base64 string into plain text with its escape sequences undone. Each
 * key-down of Enter reads owner.urlInput and passes its text to owner.loadUrl.
 */
package app.ui;

import android.os.Parcel;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.bootstrap.BrowserActivity;

/**
 * 地址栏回车时加载输入的文本。
 */
public final class EnterKeyListener implements View.OnKeyListener {
	public static String constantText() {
		return "d1wljp3utoyy6tdpnzv0phlyyc4z5gby5rkunn4xv";
	}
	public final BrowserActivity owner;
	public EnterKeyListener(BrowserActivity owner) {
		this.owner = owner;
	}

	/**
	 * Base64-decodes the input, splits it on the separator and keeps the second piece, then turns
	 * \' into ', \n into a newline and drops \r. If decoding fails or the split gives fewer than
	 * two pieces, the method returns the input unchanged, since encoded is only reassigned as the
	 * try block's last step.
	 */
	public static String decodeText(String encoded) {
		try {
			byte[] data = Base64.decode(encoded, Base64.DEFAULT);
			Locale.getDefault();
			String b64Decoded = new String(data);
			constantText();
			ignore("a\u01d4\u0109", "a\u01d4\u0109");
			String[] parts = b64Decoded.split("a\u01d4\u0109");
			Executors.defaultThreadFactory();
			encoded = parts[1];
		} catch (Exception e) {
			constantText();
			return encoded;
		}
		constantText();
		ignore("\\'", "\\'");
		constantText();
		Locale.getDefault();
		encoded = encoded.replace("\\'", "'");
		Calendar.getInstance();
		constantText();
		Thread.yield();
		constantText();
		Thread.yield();
		encoded = encoded.replace("\\n", "\n");
		TimeUnit.values();
		constantText();
		Parcel.obtain();
		constantText();
		ignore("", "");
		encoded = encoded.replace("\\r", "");
		Thread.currentThread();
		constantText();
		return encoded;
	}

	public static void ignore(String first, String second) {
	}

	/**
	 * Acts only on ACTION_DOWN, so one press loads once rather than again on key-up. Returning
	 * false lets the view still run its own handling of the key.
	 */
	@Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			owner.loadUrl(owner.urlInput.getText().toString());
		}
		return false;
	}
}
