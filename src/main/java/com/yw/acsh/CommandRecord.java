/*
 * Shows one device's command history as a pull-to-refresh list that grows in pages of 30.
 * requestRecords posts GetSendCommands. When maxCommandId is zero, the reply is tagged nextKind
 * and its records are appended as an older page. Otherwise it is tagged firstKind and its records
 * go on top as newer ones. onResult parses each reply into the shared records list, which is kept
 * highest CommandID first, and updates maxCommandId, pageNo and the load-more switch. It then
 * calls refreshHeader to stop the spinners, and the inner adapter draws every row straight from
 * records.
 */
package com.yw.acsh;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yw.acsh2.R;
import com.yw.views.LJListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import model.CommandRecordInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.AppPreferences;
import app.common.TimeUtils;
import app.common.WebServiceClient;

import widget.ToastUtils;

/**
 * Receives its own GetSendCommands replies through onResult and the title-bar clicks through
 * onClick.
 */
public class CommandRecord extends BaseActivity implements View.OnClickListener, WebServiceClient.ResultListener {
    /**
     * 指令记录
     */
    private int deviceId;
    /**
     * Pull-to-refresh list; onResult turns its load-more switch on or off depending on whether a
     * reply held a full page.
     */
    private LJListView listView;
    private CommandRecordAdapter adapter;
    /**
     * Shared by onResult and the adapter; index 0 holds the highest CommandID and the last entry
     * the lowest, which both the duplicate check and the maxCommandId update rely on.
     */
    private List<CommandRecordInfo> records = new ArrayList<CommandRecordInfo>();
    private Activity activity;
    /**
     * Number of older pages loaded so far; load-more and the reload button ask for pageNo + 1, and
     * each Code 1 older-page reply adds one.
     */
    private int pageNo = 0;
    /**
     * Reply tags: firstKind marks a refresh for newer records, nextKind a page of older ones.
     * requestRecords picks the tag from maxCommandId, not from which gesture started the call.
     */
    private final int firstKind = 0;
    private final int nextKind = 1;
    /**
     * New records brought by the last refresh; refreshHeader shows it and onResult sets it back to
     * 0 right after, so an older-page reply shows 0.
     */
    int recordCount = 0;
    // 续传时接口的参数
    private int maxCommandId;

    /**
     * A nonzero maxCommandId is sent for a refresh and the reply is handled as newer records; zero
     * is handled as an older page. Example: onRefresh after records up to ID 500 sends
     * maxCommandId 500 with pageNo 1 and the firstKind tag, while the reload button sends 0 with
     * pageNo 1 and the nextKind tag. Login name, password and mode come from AppPreferences, and
     * the language is the default locale's string form.
     */
    private void requestRecords(int maxCommandId, int pageNo) {
        WebServiceClient wsc;
        if (maxCommandId == 0) {
            wsc = new WebServiceClient(activity, nextKind, true, "GetSendCommands");
        } else {
            wsc = new WebServiceClient(activity, firstKind, true, "GetSendCommands");
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("loginName", AppPreferences.getInstance().getString("LoginName"));
        map.put("password", AppPreferences.getInstance().getString("LoginPwd"));
        map.put("deviceId", deviceId);
        map.put("loginType", AppPreferences.getInstance().getInt("LoginMode"));
        map.put("pageNo", pageNo);
        map.put("pageSize", 30);
        map.put("maxCommandId", maxCommandId);
        map.put("language", Locale.getDefault().toString());
        wsc.addListener(this);// 注册监听
        wsc.execute(map);
    }

    private void applyTheme() {
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTopBarDrawable());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getBackgroundColor());
    }

    /**
     * Called after every reply, good or bad, so both spinners stop. The time shown is the one last
     * stored by a refresh reply with Code 1 or 2; on the first call, with none stored yet, the
     * current time is saved and shown.
     */
    private void refreshHeader() {
        // 底部显示数目
        listView.setCount(String.valueOf(recordCount));

        listView.stopRefresh();
        listView.stopLoadMore();
        if (TextUtils.isEmpty(AppPreferences.getInstance().getString("CommandRecordRefreshTime"))) {
            AppPreferences.getInstance().putString("CommandRecordRefreshTime", TimeUtils.getCurrentTime());
        }
        listView.setRefreshTime(TimeUtils.format(AppPreferences.getInstance().getString("CommandRecordRefreshTime"),
                ""));
    }

    @Override
    public void onResult(String action, int flag, String content) {
        JSONObject json;
        CommandRecordInfo recordInfo;
        try {
            json = new JSONObject(content);
            // Refresh reply: Code 1 carries records, Code 2 only updates the refresh time, and any
            // other code shows a failure toast.
            if (flag == firstKind) {
                int code = json.getInt("Code");
                if (code == 1) {
                    AppPreferences.getInstance().putString("CommandRecordRefreshTime",
                            TimeUtils.getCurrentTime());
                    JSONArray array = json.getJSONArray("CmdQueueList");
                    // Walking backwards and inserting each record at index 0 keeps the reply's own
                    // order on top: a reply [a, b, c] over the list [d] puts c, then b, then a at
                    // the front, so the list reads [a, b, c, d].
                    for (int i = array.length() - 1; i >= 0; i--) {
                        JSONObject record = array.getJSONObject(i);
                        recordInfo = new CommandRecordInfo();
                        recordInfo.setCommandId(record.getInt("CommandID"));
                        recordInfo.setCommandName(record.getString("CommandName"));
                        recordInfo.setSendResult(record.getString("SendResult"));
                        recordInfo.setSendTime(record.getString("SendTime"));
                        recordInfo.setResultState(record.getString("ResultState"));
                        recordInfo.setResponseTime(record.getString("ResponseTime"));
                        records.add(0, recordInfo);
                    }
                    recordCount = array.length();
                    // A refresh brings only newer records, so a short one says nothing of older
                    // pages and leaves load-more as it is; a full page of 30 switches it on.
                    if (array.length() >= 30) {
                        listView.setLoadMoreEnabled(true, "");
                    }
                    // 续传保存最大值ID
                    if (maxCommandId < records.get(0).getCommandId()) {
                        maxCommandId = records.get(0).getCommandId();
                    }
                    adapter.notifyDataSetChanged();
                } else if (code == 2) {
                    AppPreferences.getInstance().putString("CommandRecordRefreshTime",
                            TimeUtils.getCurrentTime());
                } else {
                    ToastUtils.makeText(R.string.get_data_fail).show();
                }
                // The header shows this refresh's count, then the count is cleared so a later
                // older-page reply does not repeat it.
                refreshHeader();
                recordCount = 0;
            } else if (flag == nextKind) {
                int code = json.getInt("Code");
                if (code == 1) {
                    JSONArray array = json.getJSONArray("CmdQueueList");
                    for (int i = 0; i < array.length(); i++) {
                        // For example, with the list ending at ID 120, a page of IDs 125, 120 and
                        // 118 appends only 118.
                        JSONObject record = array.getJSONObject(i);
                        // Records a refresh added move the server's pages down, so a page can
                        // start with records already shown; those are skipped.
                        if (!records.isEmpty() && record.getInt("CommandID") >= records.get(records.size() - 1).getCommandId())
                            continue;
                        recordInfo = new CommandRecordInfo();
                        recordInfo.setCommandId(record.getInt("CommandID"));
                        recordInfo.setCommandName(record.getString("CommandName"));
                        recordInfo.setSendResult(record.getString("SendResult"));
                        recordInfo.setSendTime(record.getString("SendTime"));
                        recordInfo.setResultState(record.getString("ResultState"));
                        recordInfo.setResponseTime(record.getString("ResponseTime"));
                        records.add(recordInfo);
                    }
                    // A page shorter than 30 is taken as the last page, so load-more is turned
                    // off; a full page keeps it on.
                    if (array.length() < 30) {
                        listView.setLoadMoreEnabled(false, "");
                    } else {
                        listView.setLoadMoreEnabled(true, "");
                    }
                    // 续传保存最大值ID
                    if (maxCommandId < records.get(0).getCommandId()) {
                        maxCommandId = records.get(0).getCommandId();
                    }
                    // Advanced even when every record of the page was skipped, so the next
                    // load-more asks for the following page.
                    pageNo++;
                    adapter.notifyDataSetChanged();
                } else if (code != 2) {
                    ToastUtils.makeText(R.string.get_data_fail).show();
                }
                refreshHeader();
            }
        } catch (JSONException | NullPointerException e) {
            // A malformed reply, or none when the request failed, shows the failure and still
            // calls refreshHeader so the spinners stop and the list can be pulled again. Records
            // read before the fault stay, and the newest of them counts as seen.
            e.printStackTrace();
            if (!records.isEmpty() && maxCommandId < records.get(0).getCommandId()) {
                maxCommandId = records.get(0).getCommandId();
            }
            adapter.notifyDataSetChanged();
            ToastUtils.makeText(R.string.get_data_fail).show();
            refreshHeader();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
                break;
            // Reload: empties the list and requests page 1 as an older-page call with maxCommandId
            // 0, so the list is rebuilt from page 1; the field maxCommandId keeps its old value.
            case R.id.btn_right:
                records.clear();
                adapter.notifyDataSetChanged();
                pageNo = 0;
                requestRecords(0, pageNo + 1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.command_record);
        App.getInstance().addActivity(this);
        activity = this;
        // A missing DeviceID extra gives -1, which falls back to the ID saved as SelectDeviceID in
        // AppPreferences.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1) {
            deviceId = AppPreferences.getInstance().getInt("SelectDeviceID");
        }
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        // onResult, which handles this reply, uses listView and adapter, both assigned further
        // down in this method.
        requestRecords(0, pageNo + 1);
        listView = (LJListView) findViewById(R.id.lv);
        // Load-more stays off until a reply returns a full page of 30.
        listView.setLoadMoreEnabled(false, "");
        listView.setPullRefreshEnable(true);
        listView.setIsAnimation(true);
        listView.setXListViewListener(new LJListView.LoadMoreListener() {

            @Override
            public void onRefresh() {
                // Pull-down sends the highest ID seen; while that is still 0, before any record
                // has arrived, the call becomes an older-page request for page 1.
                requestRecords(maxCommandId, 1);
            }

            @Override
            public void onLoadMore() {
                requestRecords(0, pageNo + 1);
            }
        });
        adapter = new CommandRecordAdapter(activity);
        listView.setAdapter(adapter);
        // Tapping a row does nothing.
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            }
        });
        applyTheme();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key-down so the screen closes with the same slide animation as the
        // left title button; the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishWithAnimation(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private class CommandRecordAdapter extends BaseAdapter {
        private Context context;

        public CommandRecordAdapter(Context con) {
            this.context = con;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the record; getView reads records directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemViewHolder holder;
            // A new row view is inflated once and its five text views are cached in its tag;
            // recycled views get them back from the tag.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.command_record_item, parent, false);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.sendResultView = (TextView) convertView.findViewById(R.id.tv_send_result);
                holder.answerResultView = (TextView) convertView.findViewById(R.id.tv_answer_result);
                holder.sendTimeView = (TextView) convertView.findViewById(R.id.tv_send_time);
                holder.answerTimeView = (TextView) convertView.findViewById(R.id.tv_answer_time);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            holder.nameView.setText(records.get(position).getCommandName());
            holder.sendResultView.setText(records.get(position).getSendResult());
            holder.answerResultView.setText(records.get(position).getResultState());
            // Both time fields are set on every call, blank when missing or empty, so a recycled
            // row never keeps the previous record's time.
            if (records.get(position).getSendTime() != null && records.get(position).getSendTime().length() > 0) {
                holder.sendTimeView.setText(TimeUtils.formatTime(records.get(position).getSendTime()));
            } else {
                holder.sendTimeView.setText("");
            }
            if (records.get(position).getResponseTime() != null && records.get(position).getResponseTime().length() > 0) {
                holder.answerTimeView.setText(TimeUtils.formatTime(records.get(position).getResponseTime()));
            } else {
                holder.answerTimeView.setText("");
            }
            return convertView;
        }
    }

    /**
     * Holds a row's text views so getView does not search the layout on each bind.
     */
    class ItemViewHolder {
        TextView nameView;
        TextView sendResultView;
        TextView answerResultView;
        TextView sendTimeView;
        TextView answerTimeView;
    }
}
