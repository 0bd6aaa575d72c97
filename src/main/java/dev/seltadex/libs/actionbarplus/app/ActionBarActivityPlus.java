/*
 * Takes over the hardware menu key on devices below Honeycomb where the compat action bar shows an
 * overflow button. There, releasing the menu key opens the options menu directly and reports the
 * key as handled. Every other key, and every key on other devices, goes to the default onKeyUp.
 */
package dev.seltadex.libs.actionbarplus.app;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionBarPolicy;
import android.view.KeyEvent;

public class ActionBarActivityPlus extends ActionBarActivity{

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		if(ActionBarPolicy.get(this).showsOverflowMenuButton() && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			if(event.getAction()==KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_MENU)
			{
				openOptionsMenu();
			}
			else
			{
				handled = super.onKeyUp(keyCode, event);
			}
		}
		else
		{
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}
}
