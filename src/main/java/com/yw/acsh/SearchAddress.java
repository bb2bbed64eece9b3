/*
 * Lets the user type a place, shows live suggestions from AddressSearcher, and returns the
 * coordinates it finds to the calling activity. Each text change asks for suggestions, and when a
 * non-null list arrives it replaces the list adapter. Tapping a suggestion or the search button
 * geocodes that text and finishes with RESULT_OK and a YWLatLngList extra. Tapping the background
 * or pressing back finishes without setting a result.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.yw.acsh2.R;
import com.yw.model.YWLatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import location.AddressSearcher;

import app.common.WebServiceClient;

import widget.ToastUtils;

/**
 * 位置搜索
 */
public class SearchAddress extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {
	
	private Activity activity;
	private AddressSearcher addressSearcher;
	private EditText searchInput;
    private ListView listView;
    private ArrayAdapter<String> suggestionAdapter;
	
    /**
     * Request id checked in onResult; replies with any other id are ignored.
     */
    private final int initialFlag = 0;
    
	@Override
	public void onResult(String methodName, int requestId, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (requestId == initialFlag) {
				int code = jsonObject.getInt("Code");
				// Only failures are shown, using the server's Message text; a Code of 1 does
				// nothing here.
				if (code != 1) {
					ToastUtils.makeText(jsonObject.getString("Message")).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_bg:
			finish();
			break;
			
		case R.id.btn_search:
			String key = searchInput.getText().toString().trim();
			// A blank or whitespace-only entry is ignored, so the screen stays open.
			if (!TextUtils.isEmpty(key)) {
				addressSearcher.searchLatLng(key, new AddressSearcher.LatLngListener() {
					
					public void onLatLngList(ArrayList<YWLatLng> list) {
						Intent data = new Intent();
						data.putParcelableArrayListExtra("YWLatLngList", list);
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				});
			}
			break;

		default:
			break;
		}
	}

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_address);
		App.getInstance().addActivity(this);
		activity = this;
		findViewById(R.id.rl_bg).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.et_search);
		listView = (ListView) findViewById(R.id.lv);
		
		addressSearcher = new AddressSearcher(activity);
		
		searchInput.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			public void afterTextChanged(Editable s) {
				// Runs on every edit, including when the field is emptied, and sends the trimmed
				// text as it stands.
				addressSearcher.searchSuggestions(searchInput.getText().toString().trim(), new AddressSearcher.SuggestionListener() {
					
					public void onSuggestionList(final List<String> suggestions) {
						// A null list leaves the previous suggestions and the list's visibility
						// unchanged.
						if (suggestions != null) {
							suggestionAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.search_address_item, R.id.tv, suggestions);
							listView.setAdapter(suggestionAdapter);
							suggestionAdapter.notifyDataSetChanged();
							listView.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the text from suggestionAdapter, which is the adapter the clicked list is
				// showing, since each new suggestion list replaces both together.
				addressSearcher.searchLatLng(suggestionAdapter.getItem(position), new AddressSearcher.LatLngListener() {
					
					public void onLatLngList(ArrayList<YWLatLng> list) {
						Intent data = new Intent();
						data.putParcelableArrayListExtra("YWLatLngList", list);
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				});
			}
		});
		
		applyTitleStyle();
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        	finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	private void applyTitleStyle() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
	}

}
