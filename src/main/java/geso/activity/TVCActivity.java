/*
 * Plays the Video held in the static field video, downloading its file on first use. onCreate sets
 * savePath to the external storage root, restores video after recreation and calls TaiFile. The
 * worker thread there checks for the file, downloads and saves it if it is absent, and signals
 * uiLoadVideoCallback. The callback plays the file from that same directory or reports an error,
 * and fileExist and bytes carry the worker's result to it.
 */
package geso.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import geso.best.pdabibica.R;
import geso.model.Video;

import java.io.File;

public class TVCActivity extends RootActivity
{
	Button backBtn;
	VideoView videoView;
	/**
	 * Static, so it outlives the activity instance. On a fresh start with no saved state, onCreate
	 * keeps whatever value the field already holds.
	 */
	public static Video video = null;
	public File savePath = null;
	public byte[] bytes = null;
	public boolean fileExist = false;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.tvc);
		
		File rootPath = Environment.getExternalStorageDirectory();
		savePath = new File(rootPath + "");
		savePath.mkdirs();
		
		backBtn = (Button)findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();				
			}
		});
		
		// Runs only after recreation. A missing saved value becomes an empty Video rather than
		// null.
		if(icicle != null)
		{
			video = (Video) icicle.getSerializable("video");
			if(video == null) {
				video = new Video();
			}
		}
		
		
		TaiFile();
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("video", video);
	}
	
    private void TaiFile() 
    {
    	// Reset first so that the handler's length check reflects this load, not an earlier one.
    	// With video null nothing further runs and no dialog opens.
    	bytes = new byte[0];
    	
    	if(video != null)
    	{
    		showDialog("Xử lý...", "Đang tải video từ server, vui lòng đợi...");
			Thread thrd = new Thread() 
			{
				public void run() 
				{
					File file = new File(savePath, video.tenfile);
					fileExist = file.exists();
					if(!fileExist) 
					{
						// Downloads only when the file is absent. A zero-length result is not
						// saved, and the handler treats it as a failure.
						bytes = video.getVideoContentFromServer(info);
						if(bytes.length > 0)
						{
							Video.saveFileToDevice(bytes, savePath, video.tenfile);
						}
					}
					uiLoadVideoCallback.sendEmptyMessage(0);
				}
			};
			thrd.start();
    	}
    }
	
	private Handler uiLoadVideoCallback = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			closeDialog();
			// Reports an error only if the file was missing and nothing was downloaded. An
			// existing file or a non-empty download is played.
			if(!fileExist && bytes.length <= 0)
			{
				ThongBao("Thông báo", "Lỗi tải video, vui lòng tải lại !");
			}
			else
			{
				videoView = (VideoView) findViewById(R.id.videoView);
				// The path is the external storage root, the same directory as savePath, joined
				// with the file name.
				videoView.setVideoPath(Environment.getExternalStorageDirectory().getPath() + "/" + video.tenfile);
		
				videoView.setMediaController(new MediaController(activity));
				
				videoView.start();
				videoView.requestFocus();
			}
		}
	};
}
