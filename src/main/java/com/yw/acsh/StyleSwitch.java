/*
 * Lets the user pick one of five visual themes from a group of checkboxes that behave like radio
 * buttons. A click on any box clears the others, saves the chosen index (0 to 4) under "StyleType"
 * in AppPreferences, builds a ThemeResources from the saved value and sets it as the App-wide
 * style. The title bar is then repainted from that style. On creation the box matching the saved
 * index is checked and the title bar is painted. The left button and the back key both close the
 * screen with the same slide animation.
 */
package com.yw.acsh;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.yw.acsh2.R;

import app.common.AppPreferences;
import app.common.ThemeResources;

/**
 * 切换皮肤
 */
public class StyleSwitch extends BaseActivity implements View.OnClickListener{

	private Activity activity;
	/**
	 * The five boxes form one exclusive group: onClick keeps exactly one of them checked, and its
	 * position (default, a, b, c, d) is the index stored under "StyleType".
	 */
	private CheckBox defaultStyleBox,styleABox,styleBBox,styleCBox, styleDBox;
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**应用系统样式到顶部**/
	private void applyTitleBackground() {
		// The style is read from App on every call, so calling this right after setStyle paints
		// the title bar in the newly chosen theme.
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_left:
			finishWithAnimation(R.anim.push_right_in,R.anim.push_right_out);
			break;
		case R.id.cb_style:
			// A CheckBox toggles itself before its click listener runs. True here means the user
			// has just checked this box, so the others are cleared. False means the user tapped
			// the box that was already checked, so it is checked again and one box always stays
			// selected.
			if(defaultStyleBox.isChecked()){
				styleABox.setChecked(false);
				styleBBox.setChecked(false);
				styleCBox.setChecked(false);
                styleDBox.setChecked(false);
			}else{
				defaultStyleBox.setChecked(true);
			}
			// The index is stored first and then read back to build the theme, so the App style
			// always matches what the preference holds.
			AppPreferences.getInstance().putInt("StyleType", 0);
			App.getInstance().setStyle(new ThemeResources(AppPreferences.getInstance().getInt("StyleType")));
			applyTitleBackground();
			break;
		case R.id.cb_style_a:
			if(styleABox.isChecked()){
				defaultStyleBox.setChecked(false);
				styleBBox.setChecked(false);
				styleCBox.setChecked(false);
                styleDBox.setChecked(false);
			}else{
				styleABox.setChecked(true);
			}
			AppPreferences.getInstance().putInt("StyleType", 1);
			App.getInstance().setStyle(new ThemeResources(AppPreferences.getInstance().getInt("StyleType")));
			applyTitleBackground();
			break;
		case R.id.cb_style_b:
			if(styleBBox.isChecked()){
				defaultStyleBox.setChecked(false);
				styleABox.setChecked(false);
				styleCBox.setChecked(false);
                styleDBox.setChecked(false);
			}else{
				styleBBox.setChecked(true);
			}
			AppPreferences.getInstance().putInt("StyleType", 2);
			App.getInstance().setStyle(new ThemeResources(AppPreferences.getInstance().getInt("StyleType")));
			applyTitleBackground();
			break;
		case R.id.cb_style_c:
			if(styleCBox.isChecked()){
				defaultStyleBox.setChecked(false);
				styleABox.setChecked(false);
				styleBBox.setChecked(false);
                styleDBox.setChecked(false);
			}else{
				styleCBox.setChecked(true);
			}
			AppPreferences.getInstance().putInt("StyleType", 3);
			App.getInstance().setStyle(new ThemeResources(AppPreferences.getInstance().getInt("StyleType")));
			applyTitleBackground();
			break;
        case R.id.cb_style_d:
            if(styleDBox.isChecked()){
                defaultStyleBox.setChecked(false);
                styleABox.setChecked(false);
                styleBBox.setChecked(false);
                styleCBox.setChecked(false);
            }else{
                styleDBox.setChecked(true);
            }
            AppPreferences.getInstance().putInt("StyleType", 4);
            App.getInstance().setStyle(new ThemeResources(AppPreferences.getInstance().getInt("StyleType")));
            applyTitleBackground();
            break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.style_switch);
		App.getInstance().addActivity(this);
		activity = this;
		
		/**按键事件**/
		findViewById(R.id.btn_left).setOnClickListener(this);
        /**界面初始化**/
		defaultStyleBox = (CheckBox) findViewById(R.id.cb_style);
		styleABox = (CheckBox) findViewById(R.id.cb_style_a);
		styleBBox = (CheckBox) findViewById(R.id.cb_style_b);
		styleCBox = (CheckBox) findViewById(R.id.cb_style_c);
        styleDBox = (CheckBox) findViewById(R.id.cb_style_d);
		defaultStyleBox.setOnClickListener(this);
		styleABox.setOnClickListener(this);
		styleBBox.setOnClickListener(this);
		styleCBox.setOnClickListener(this);
        styleDBox.setOnClickListener(this);
		// The default style box has index 0. A stored value outside 0 to 4 leaves every box
		// unchecked.
		switch (AppPreferences.getInstance().getInt("StyleType")) {
		case 0:defaultStyleBox.setChecked(true);break;
		case 1:styleABox.setChecked(true);break;
		case 2:styleBBox.setChecked(true);break;
		case 3:styleCBox.setChecked(true);break;
        case 4:styleDBox.setChecked(true);break;
		default:break;
		}
		// This runs after the boxes are set, so the title bar opens in the current theme.
		applyTitleBackground();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here so that leaving by back uses the same slide animation as
		// the left title button.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
