/*
 * Shows a captured result and offers to share it. onCreate reads the intent extras to decide
 * between video and photo and fills sharePath. share later sends that file through a system
 * chooser and logs the action.
 */
package com.velvitra.app.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.velvitra.stats.Analytics;
import com.sweet.snowcamera.b612camera.beautyselfie.R;

import java.io.File;

/** Shows the saved photo or plays the video and shares the saved file; back returns 1001. */
public class ShareActivity extends BaseActivity {
    /**
     * The file handed to other apps: the separate gallery copy for a video, or the displayed file
     * itself for a photo.
     */
    private String sharePath;
    private boolean isVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        Intent intent = getIntent();
        String playPath = intent.getStringExtra("video_play_path");
        // Only a video has a separate gallery copy, which may still be copying now.
        sharePath = intent.getStringExtra("actual_file_path");
        // The presence of actual_file_path alone marks a video; with only video_play_path, that
        // same path is decoded as a photo and shared.
        isVideo = sharePath != null;
        if (isVideo) {
            VideoView videoView = findViewById(R.id.vv_share);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(playPath);
            videoView.start();
            // The watermark overlay shows unless the caller passes rm_watermark as true; a missing
            // extra counts as false.
            if (!intent.getBooleanExtra("rm_watermark", false)) {
                findViewById(R.id.img_share_watermark).setVisibility(View.VISIBLE);
            }
        } else {
            sharePath = playPath;
            ((ImageView) findViewById(R.id.img_share_photo)).setImageBitmap(BitmapFactory.decodeFile(playPath));
        }

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        findViewById(R.id.btn_share_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void share() {
        // A file:// Uri is shared; the empty VM policy lifts the FileUriExposedException check.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(isVideo ? "video/mp4" : "image/jpeg");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(sharePath)));
        startActivity(Intent.createChooser(send, getString(R.string.share_send)));
        // With ext_from 2 and ext_sticker "cat" the label is FROM-2|STICKER-cat; when both extras
        // are absent it becomes FROM-0|STICKER-null.
        Analytics.logWithLabel("Operation", "Action_Share", "FROM-" + getIntent().getIntExtra("ext_from", 0)
            + "|STICKER-" + getIntent().getStringExtra("ext_sticker"));
    }

    @Override
    public void onBackPressed() {
        // The on-screen back button also goes through here, so both ways out finish with result
        // 1001.
        setResult(1001);
        finish();
    }
}
