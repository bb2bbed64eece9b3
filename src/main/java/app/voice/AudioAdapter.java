/*
 * Backs a list of voice messages, inflating a left or right bubble per item whose width grows with
 * the message length. A tap starts the bubble animation and downloads the audio on a worker thread
 * into files/TestRecord. It then posts the file name to completionHandler, which calls playRecord;
 * tapping the playing item again stops it. One MediaPlayer, playingPath and a single animation
 * timer with its AnimHandler are shared by every row, so at most one bubble animates. A long press
 * asks before deleting the item on the server and removes it locally when the result is "1".
 */
package app.voice;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yw.acsh.App;
import com.yw.acsh2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.common.EllipsisUtils;
import app.common.WebServiceClient;

import widget.ConfirmDialog;
import widget.ToastUtils;

/**
 * 语音消息列表适配器
 */
@SuppressWarnings("deprecation")
public class AudioAdapter extends BaseAdapter
{

	private LayoutInflater inflater;

	private List<AudioMessage> items;

	private Activity activity;

	/**
	 * Every row plays through this one player; once release is called it cannot be used again.
	 */
	private MediaPlayer player = new MediaPlayer();

	/**
	 * Delete results are matched against this id.
	 */
	int requestId = 1;

	/**
	 * Path of the file now playing, or "" when none; playRecord compares it to tell a repeat tap
	 * from a new one, and completion clears it.
	 */
	String playingPath = "";
	Timer animTimer = null;
	TimerTask animTask = null;
	/**
	 * Advanced as (animFrame+1)%3, so it cycles 2, 0, 1; it is not reset between taps.
	 */
	int animFrame = 1;
	/**
	 * Bound to the ImageView of the bubble tapped last; startAnimation replaces it on each tap.
	 */
	AnimHandler animHandler = null;

	ConfirmDialog deleteDialog;
	// 播放录音的 Handler 声明
	private Handler completionHandler = new Handler() {
		public void handleMessage(Message msg) {
			// -1 marks a failed download; any other what value is the item id and carries the file
			// name in the bundle, including when the file was already on disk.
			if (msg.what != -1) {
				playRecord(App.getInstance().getContext()
						.getExternalFilesDir("files").getPath()
						+ "/TestRecord/"
						+ msg.getData().getString("name"));
			}
			else
			{
				// No playback follows a failed download, so the animation the tap started ends here.
				stopAnimation();
				// what 3 falls to AnimHandler's default case and restores the resting icon.
				animHandler.sendEmptyMessage(3);
			}
		}
	};

	/**
	 * 构造函数
	 */
	public AudioAdapter(Activity activity, List<AudioMessage> items)
	{
		this.items = items;
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
	}
	private void showDeleteDialog(final int position) {
		// Any earlier dialog is cancelled, so only one confirmation is open at a time.
		if(deleteDialog!= null){
			deleteDialog.cancel();
		}
		deleteDialog = new ConfirmDialog(activity, R.string.sure_del);
		deleteDialog.show();
		deleteDialog.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebServiceClient del = new WebServiceClient(activity, requestId, true, "DelDeviceVoice");
				HashMap<String, Object> dParams = new HashMap<String, Object>();
				// The string id is parsed to an Integer; a non-numeric id throws
				// NumberFormatException here.
				dParams.put("VoiceID", Integer.valueOf(items.get(position).getId()));
				del.addListener(new WebServiceClient.ResultListener() {

					@Override
					public void onResult(String method, int id, String result) {
						// Results carrying another request id are ignored.
						if (id == requestId) {

							if ("1".equals(result)) {
								ToastUtils.makeText(R.string.delete_success).show();
								items.remove(position);
								notifyDataSetChanged();

							} else {
								ToastUtils.makeText(R.string.del_fail).show();
							}
						}
					}
				});

				del.execute(dParams);
				// The dialog closes at once; the server's answer arrives later through the
				// listener.
				deleteDialog.dismiss();
			}
		});
	}
	private void startAnimation(ImageView img, boolean isRight)
	{
		// Cancels any previous timer so only one animation task ticks at a time.
		if (animTimer != null || animTask != null)
		{
			stopAnimation();
		}
		animTimer = new Timer();
		// The previously tapped bubble is reset to its resting icon before its handler is
		// replaced.
		if (animHandler != null)
		{
			Message msg = new Message();
			msg.what = 3;
			animHandler.sendMessage(msg);
		}
		animHandler = new AnimHandler(img, isRight);
		// The task ticks every 500 ms from the start. It keeps running while the player has not
		// yet started, and stops itself only after it has seen playback and then seen it end; a
		// failed download or a tap that stops playback ends it in completionHandler or playRecord.
		animTask = new TimerTask()
		{
			public boolean wasPlaying = false;

			public void run()
			{
				if (player.isPlaying())
				{
					wasPlaying = true;
					// Runs on the timer thread, so drawing goes through the handler. Frames 2, 0,
					// 1 map to icons b, a, a, giving the pattern b, a, a, b, a, a.
					animFrame = (animFrame + 1) % 3;
					Message msg = new Message();
					msg.what = animFrame;
					animHandler.sendMessage(msg);
				}
				else
				{
					Message msg = new Message();
					msg.what = 3;
					animHandler.sendMessage(msg);
					if (wasPlaying)
					{
						stopAnimation();
					}
				}
			}
		};
		// No initial delay, then a tick every 500 ms.
		animTimer.schedule(animTask, 0, 500);
	}

	private void playRecord(String playPath)
	{
		try
		{
			// The same path as before means a repeat tap, which stops instead of restarting; after
			// completion playingPath is "", so a later tap replays.
			if (playingPath.equals(playPath))
			{
				if (player.isPlaying())
				{
					player.stop();
					playingPath = "";
				}
				// Nothing plays now, so the animation the tap started ends here.
				stopAnimation();
				animHandler.sendEmptyMessage(3);
				return;
			}
			else
			{
				// A different file was chosen, so the current one is stopped before reset.
				if (player.isPlaying())
				{
					player.stop();
				}
			}
			// reset returns the player to idle so setDataSource is allowed; prepare is synchronous
			// and blocks this thread until the file is loaded.
			player.reset();
			player.setDataSource(playPath);
			player.prepare();
			player.start();
			// Clearing playingPath on completion makes the next tap on the same item play it again
			// rather than stop it.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					playingPath = "";
				}

			});
			// Set only once start has returned without throwing.
			playingPath = playPath;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void stopAnimation()
	{
		// Both fields are nulled as well as cancelled, so startAnimation's check sees no running
		// timer; the timer task itself also calls this.
		if (animTimer != null)
		{
			animTimer.cancel();
			animTimer = null;
		}
		if (animTask != null)
		{
			animTask.cancel();
			animTask = null;
		}
	}

	/**
	 * A new view and holder are inflated on every call; convertView is not reused.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		final AudioMessage msg = items.get(position);
		boolean isRight = msg.isRight();
		View view = null;
		if (isRight)
		{
			view = inflater.inflate(R.layout.audio_item_right, null);
		}
		else
		{
			view = inflater.inflate(R.layout.audio_item_left, null);
		}
		holder = new ViewHolder();
		holder.sendTime = (TextView) view.findViewById(R.id.tv_sendtime);
		holder.contentImage = (ImageView) view.findViewById(R.id.iv_chatcontent);
		holder.headImage = (ImageView) view.findViewById(R.id.iv_head);
		holder.lengthText = (TextView) view.findViewById(R.id.tv_length);
		holder.nameText = (TextView) view.findViewById(R.id.tv_name);
		holder.row = (RelativeLayout) view.findViewById(R.id.rl);
		holder.isRight = isRight;

		// The name label always shows EllipsisUtils.ellipsize(4, "").
		holder.nameText.setText(EllipsisUtils.ellipsize(4, ""));
		holder.sendTime.setText(msg.getSendTime());
		holder.contentImage.setImageBitmap(null);
		if (holder.isRight)
		{
			holder.contentImage.setImageResource(R.drawable.audio_voice_left_c);
		}
		else
		{
			holder.contentImage.setImageResource(R.drawable.audio_voice_left_c);
		}
		// The length string is parsed as an int; a non-numeric value throws NumberFormatException.
		int len = Integer.valueOf(msg.getLength());
		holder.row.setTag(msg.getPath());
		if (holder.row != null && holder.row.getTag().equals(msg.getPath()))
		{

			ViewGroup.LayoutParams para = holder.row.getLayoutParams();
			// 50 px per length unit, clamped to 200..450: length 3 gives 200, 6 gives 300, 12
			// gives 450.
			int width = len * 50;
			if(width>450)
				para.width = 450;
			else if(width<200)
				para.width = 200;
			else
				para.width =width;
				
			holder.row.setLayoutParams(para);
		}
		holder.contentImage.setTag(msg.getPath());
		holder.row.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The animation starts before the download, so the bubble moves while the file is
				// fetched.
				startAnimation(holder.contentImage, holder.isRight);

				new Thread(new Runnable()
				{
					public void run()
					{
						Message msg2 = new Message();
						
						// The local file takes the last path segment of the URL, e.g.
						// ".../voice/42" is saved as "42".
						String names[] = items.get(
								position).getPath()
								.split("/");
						String name = names[names.length - 1];
						// download returns 0 when written, -2 when the file already exists, and -1
						// on failure. Only -1 is treated as failure, so a stored file plays
						// without a new fetch.
						int success = AudioDownloader.download(items.get(position)
								.getPath(), "TestRecord/", name);

						if (success == -1)
						{
							msg2.what = success;
						}
						else
						{
							msg2.what = Integer.valueOf(items.get(position).getId());
							
							Bundle bd = new Bundle();
							bd.putString("name", name);
							msg2.setData(bd);
						}
						// Posting to completionHandler moves playback onto that handler's looper
						// thread instead of this worker.
						completionHandler.sendMessage(msg2);
					}

				}).start();
			}
		});
		holder.row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showDeleteDialog(position);
				// Returning true consumes the long press, so the row's click does not also play it.
				return true;
			}
		});
		return view;
	}

	class AnimHandler extends Handler
	{
		ImageView image;
		boolean reverse;

		public AnimHandler(ImageView img, boolean isRight)
		{
			image = img;
			reverse = !isRight;
		}

		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Frames 0 and 1 show icon a, frame 2 shows b, and any other value, such as the 3 sent
			// by the stop paths, shows the resting icon c.
			switch (msg.what)
			{
			case 0:
				image.setImageResource(R.drawable.audio_voice_left_a);
				break;
			case 1:
				image.setImageResource(R.drawable.audio_voice_left_a);
				break;
			case 2:
				image.setImageResource(R.drawable.audio_voice_left_b);
				break;
			default:
				image.setImageResource(R.drawable.audio_voice_left_c);
				break;
			}
		}

	}

	public void stopPlaying()
	{
		// The animation is not touched here; its task sees that playback ended on its next tick
		// and stops itself, provided it has already seen playback.
		if (player.isPlaying())
		{
			player.stop();
		}
	}

	public void release()
	{
		player.release();
	}

	public int getCount()
	{
		return items.size();
	}

	public Object getItem(int position)
	{
		return items.get(position);
	}

	public long getItemId(int position)
	{
		// The list position doubles as the item id.
		return position;
	}

	/**
	 * A fresh holder is built in each getView call and is never stored as a view tag.
	 */
	public class ViewHolder
	{
		public TextView nameText;
		public ImageView contentImage;
		public ImageView headImage;
		public TextView lengthText;
		public TextView sendTime;
		public RelativeLayout row;
		public boolean isRight;
	}
}
