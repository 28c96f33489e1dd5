/*
 * Drives a live camera screen where frames flow from the camera controller into a single
 * pending-frame slot, a detection loop turns the newest frame into aligned face data, and a second
 * loop draws a sticker face cover from that data into the GL preview. A third loop keeps the
 * active sticker package prepared, and all three loops start, pause and release together with the
 * camera in resumeCamera, pauseCamera and releaseCamera. Photo capture is split across threads:
 * the record button only raises a flag, and the cover loop grabs the rendered frame and hands it
 * to the UI thread. Results go through a lazily inflated preview layer, then a save step that
 * writes or copies the file and opens the share screen. Ad display after returning from sharing is
 * throttled by a show count and timestamps kept both in fields and in preferences.
 */
package com.velvitra.app.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.velvitra.ads.core.AdEventListener;
import com.velvitra.ads.core.AdError;
import com.velvitra.ads.core.AdManager;
import com.velvitra.ads.core.AdUnit;
import com.velvitra.ads.core.egg.EggAdView;
import com.velvitra.app.AppStorage;
import com.velvitra.app.VelviTraApp;
import com.velvitra.app.activity.feedback.FeedbackManager;
import com.velvitra.app.adapter.CategoryTabAdapter;
import com.velvitra.app.adapter.FilterAdapter;
import com.velvitra.app.adapter.StickerAdapter;
import com.velvitra.app.adapter.StickerCategoryPagerAdapter;
import com.velvitra.app.adapter.StickerIconCache;
import com.velvitra.app.adapter.StickerSelectionHandler;
import com.velvitra.camera.AspectRatio;
import com.velvitra.camera.CameraPreviewController;
import com.velvitra.camera.CameraSession;
import com.velvitra.camera.FaceDetectLoop;
import com.velvitra.camera.FocusIndicator;
import com.velvitra.camera.face.FaceAligner;
import com.velvitra.camera.face.FaceTracker;
import com.velvitra.detect.DetectionResult;
import com.velvitra.detect.FaceDetector;
import com.velvitra.encoder.AudioEncoder;
import com.velvitra.encoder.MediaVideoEncoder;
import com.velvitra.encoder.VideoEncoder;
import com.velvitra.encoder.VideoRecorder;
import com.velvitra.filter.CaptureCallback;
import com.velvitra.filter.effect.FilterFactory;
import com.velvitra.filter.effect.ImageFilter;
import com.velvitra.frame.FrameData;
import com.velvitra.network.NetworkCache;
import com.velvitra.network.client.NetworkManager;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;
import com.velvitra.stats.Analytics;
import com.velvitra.sticker.imageloader.StickerImageLoader;
import com.velvitra.sticker.render.AlignModeListener;
import com.velvitra.sticker.render.StickerManager;
import com.velvitra.sticker.render.StickerRenderer;
import com.velvitra.sticker.view.CameraGLSurfaceView;
import com.velvitra.utils.FileUtils;
import com.velvitra.utils.ImageSaver;
import com.velvitra.utils.JsonUtils;
import com.velvitra.utils.PackageUtils;
import com.velvitra.utils.Prefs;
import com.velvitra.utils.ScreenUtils;
import com.velvitra.utils.StickerUtils;
import com.velvitra.utils.TaskExecutor;
import com.velvitra.utils.Toaster;
import com.velvitra.view.HorizontalListView;
import com.velvitra.view.LightImageButton;
import com.velvitra.view.RecordButton2;
import com.velvitra.watermark.CongratulationsDialog;
import com.velvitra.watermark.WatermarkState;
import com.velvitra.watermark.WatermarkTaskDialog;
import com.google.gson.reflect.TypeToken;
import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.zig.SdkInit;
import com.zig.ZikZak;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import pl.droidsonroids.gif.GifImageView;

/**
 * Main camera screen: live preview with face detection, stickers, filters and beauty, photo and
 * video capture, the result preview and save flow, and the ad and watermark dialogs. Three
 * detection loops run next to the camera: this activity's detectFaces finds faces, faceCoverLoop
 * draws the face cover and completes photo capture, and stickerRefreshLoop prepares sticker packages.
 */
public class MainActivity extends BaseActivity implements AdEventListener,
    StickerSelectionHandler.StickerSelectionListener, CameraSession.CameraFrameListener,
    CameraSession.CameraSessionListener, FaceDetectLoop.FaceDetectCallback, CaptureCallback,
    CameraGLSurfaceView.SurfaceListener, RecordButton2.RecordListener {
    /**
     * Category panel opened by the "more" button in the main app; while it is shown,
     * dispatchTouchEvent closes it on any touch above its top edge.
     */
    @BindView(R.id.layout_category)
    RelativeLayout layoutCategory;

    /**
     * Holds one page per entry of stickerCategories, in the same order as the tabs in
     * hlvStickerCategory, so a page index and a tab index always name the same category.
     */
    @BindView(R.id.vp_category)
    ViewPager vpCategory;

    @BindView(R.id.hlv_sticker_category)
    HorizontalListView hlvStickerCategory;

    /**
     * Written by detectFaces on the detection loop while holding this activity's lock, and read
     * without that lock by the face cover loop; null whenever no face is known, for example right
     * after clearFaces.
     */
    private FaceInfo[] faces;
    /**
     * Created lazily once the preview size is known, from either onCameraReady or the face cover
     * loop thread; volatile so the double-checked creation in initStickerRenderer is seen by every
     * thread, and null-checked by most UI handlers.
     */
    private volatile StickerRenderer stickerRenderer;
    /**
     * Output file of the last recording that lasted long enough; the save button passes it to
     * ShareActivity and copies it into the save directory.
     */
    private String recordedVideoPath;
    private EggAdView eggAdView;

    private AdUnit homeInterstitialAd;
    /**
     * Built on the first tap of the ad button and reused for later taps.
     */
    private WatermarkTaskDialog homeAdDialog;

    @BindView(R.id.eggads)
    ViewGroup eggAdsLayout;

    @BindView(R.id.ad)
    GifImageView mBtnAd;

    @BindView(R.id.top_toolbar)
    ViewGroup mTopToolbar;

    @BindView(R.id.filter_listview)
    RecyclerView mFilterListView;

    @BindView(R.id.sticker_listview)
    HorizontalListView mStickerListView;

    @BindView(R.id.sticker_more)
    ImageView mStickerMore;

    @BindView(R.id.ib_sticker_store)
    ImageButton mBtnStickerStore;

    @BindView(R.id.ib_sticker_store_top)
    ImageButton mStickerStore;

    @BindView(R.id.btn_aspect_ratio)
    ImageButton mBtnAspectRatio;

    @BindView(R.id.ib_filter)
    ImageButton mBtnFilter;

    @BindView(R.id.ib_camera_switch)
    ImageButton mBtnCameraSwitch;

    @BindView(R.id.btnBack)
    ImageButton mBtnBack;

    @BindView(R.id.tv_red_dot)
    ImageView mRedDot;

    @BindView(R.id.bottom_toolbar)
    ViewGroup mBottomToolbar;

    @BindView(R.id.shot_mode)
    CheckBox shotModeCb;

    @BindView(R.id.btn_record)
    RecordButton2 mBtnRecord;

    @BindView(R.id.filter_name_tips)
    TextView filterNameTipsTxt;

    @BindView(R.id.cancel_shot_iv)
    LightImageButton cancelShotBtn;

    @BindView(R.id.sticker_list_container)
    View stickerListContainer;

    @BindView(R.id.filter_container)
    View filterContainer;

    @BindView(R.id.ib_beauty)
    ImageButton mBtnBeauty;

    /**
     * Built by initStickers: the built-in stickers first when this is the main app, then one item
     * per entry of the sticker_icon array; list positions equal adapter positions, and item 0 is
     * the renderer's first sticker.
     */
    private List<StickerAdapter.StickerItem> stickerItems;
    /**
     * Filtered copy of the parsed categories plus one entry per installed sticker package; both
     * the pager and the tab adapter are built from this same list.
     */
    private List<StickerCategoryEntity> stickerCategories;
    private StickerCategoryPagerAdapter categoryPagerAdapter;
    private CategoryTabAdapter categoryTabAdapter;
    private StickerSelectionHandler stickerSelectionHandler;

    private FilterAdapter filterAdapter;

    private StickerAdapter stickerAdapter;

    private FocusIndicator focusIndicator;

    /**
     * Latest delayed focus task; focusAt removes the previous one before posting a new one, so
     * only the last touch inside a 100 ms window actually focuses.
     */
    private Runnable pendingTouchTask;

    /**
     * Watermark task dialog, built once the watermark ad has loaded; onStart dismisses it when
     * watermark removal is first seen.
     */
    private WatermarkTaskDialog watermarkDialog;

    private AlertDialog mainPackDialog;
    private AlertDialog guideDialog;

    private ImageView guideGotoButton;

    private View guideCloseView;

    /**
     * Root of the result preview inflated from a ViewStub; it and the photo, video and button
     * fields below stay null until initPreviewViews runs, which every caller guards with a null
     * check on this field.
     */
    private View previewLayout;

    private ImageView photoPreview;

    private ImageView watermarkButton;

    private ImageView cancelPreviewButton;
    private ImageView saveResultButton;

    private VideoView videoPreview;

    /**
     * Starts with cameraPaused true, so onResume does not reopen the camera until onCameraRetry
     * has cleared it; the two loop callbacks are built here so they exist before onCreate hands
     * them to their loops.
     */
    public MainActivity() {
        ratioIndex = 0;
        cameraPaused = true;
        // Runs on faceCoverLoop. Each tick it redraws the face cover for the current faces and hands
        // it to the GL view. It also completes photo capture: onPhotoTaken only sets
        // takePhotoPending, and the next tick here grabs the rendered frame and shows the preview.
        faceCoverCallback = new FaceDetectLoop.FaceDetectCallback() {
            @Override
            public void detectFaces(FaceDetectLoop loop) {
                // 预览尺寸未确定时不进行处理
                if (previewHeight == 0) {
                    return;
                }
                // 此时渲染器可能还未创建
                initStickerRenderer();
                // A fresh ARGB_8888 bitmap of the preview size is allocated on each tick, at 4
                // bytes per pixel; a 1280 x 720 preview needs 1280 * 720 * 4 = 3,686,400 bytes
                // twelve times a second.
                faceCoverBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
                // faces may be null here when nothing was detected or the faces were just cleared;
                // the renderer receives the value as it stands.
                stickerRenderer.drawFaceCover(faces, faceCoverBitmap, previewWidth, previewHeight, true);

                // takePhotoPending is cleared before capturing, so one shutter press yields
                // exactly one preview even if the next tick arrives quickly.
                if (takePhotoPending) {
                    takePhotoPending = false;
                    // The frame is grabbed on the loop thread, but the preview views may only be
                    // touched on the main thread, hence runOnUiThread; on this tick no new cover
                    // is pushed and no render is requested.
                    final Bitmap bitmap = cameraView.captureFrame();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPhotoPreview(bitmap);
                        }
                    });
                } else {
                    if (faceCoverBitmap != null) {
                        cameraView.setFaceCoverBitmap(faceCoverBitmap);
                    }
                    // The face list and the cover bitmap are pushed together and a render is
                    // requested, so the GL view redraws at the 12 ticks per second set for this
                    // loop.
                    cameraView.setFaceInfos(faces);
                    cameraView.requestRender();
                }
            }
        };
        // Runs on stickerRefreshLoop and keeps the active sticker's package prepared in StickerManager.
        // It does nothing before the preview size is known, before the renderer exists, or while
        // the renderer is disabled.
        stickerRefreshCallback = new FaceDetectLoop.FaceDetectCallback() {
            @Override
            public void detectFaces(FaceDetectLoop loop) {
                if (previewHeight == 0) {
                    return;
                }

                if (stickerRenderer == null || stickerRenderer.isDisabled()) {
                    return;
                }

                // getPackageName may be null for stickers of the main package, which the analytics
                // tags below report as PACKAGE-MAIN; the package is prepared again on every tick.
                StickerManager.getInstance().preparePackage(stickerRenderer.getPackageName());
            }
        };
    }

    /**
     * False until the first onCameraReady and again after each aspect ratio switch; while false,
     * focusAt ignores touches, and the next onCameraReady reapplies the layout and sets it back to
     * true.
     */
    private boolean cameraReady = false;
    /**
     * Set on the UI thread by onPhotoTaken and consumed on the face cover loop thread.
     */
    private boolean takePhotoPending = false;

    /**
     * Beauty starts on; switchBeautyFilter flips it, passes it to the GL view and updates the
     * icon.
     */
    private boolean beautyEnabled = true;
    /**
     * Refreshed from WatermarkState in onStart; while false, saved photos get the watermark image
     * and the watermark ad may be offered.
     */
    private boolean watermarkRemoved = true;

    /**
     * Filled in onCameraReady and null before it, which is why switchAspectRatio returns early;
     * analytics tags index it with ratioIndex modulo its length.
     */
    private String[] aspectRatioNames;
    /**
     * Only ever incremented; the current name is taken modulo the array length, so with three
     * names an index of 4 selects name 1.
     */
    private int ratioIndex;
    private AspectRatio currentRatio;

    private CameraGLSurfaceView cameraView;
    private CameraPreviewController cameraController;
    private FaceDetectLoop detectLoop;
    private FaceTracker faceTracker;

    /**
     * Cleared only by onCameraRetry; onResume reopens the camera only when it is false.
     */
    private boolean cameraPaused;

    /**
     * Non-null from onRecordStart until the recording is stopped, cancelled, abandoned by back or
     * dropped by a ratio switch; callers null it after stopping so a later stop does nothing.
     */
    private VideoRecorder videoRecorder;

    /**
     * Shared by the camera frame callback, the detection pass and clearFacesTask on the UI thread,
     * hence swapped atomically.
     */
    private final AtomicReference<FrameData> pendingFrame = new AtomicReference<>();

    /**
     * Set from the session in onCameraReady; a height of 0 tells both loop callbacks that no
     * camera session has reported its size yet.
     */
    private int previewWidth, previewHeight;
    private int cameraOrientation, cameraFacing;

    /**
     * Replaced by the align mode listener while holding this activity's lock, and used by
     * detectFaces inside the same lock, so an aligner is never swapped in the middle of an
     * alignment.
     */
    private FaceAligner faceAligner;

    private Bitmap faceCoverBitmap;

    /**
     * Both run at 12 ticks per second, set in onCreate, and are started, paused and released
     * together with detectLoop.
     */
    private FaceDetectLoop faceCoverLoop, stickerRefreshLoop;

    private FaceDetectLoop.FaceDetectCallback faceCoverCallback;
    private FaceDetectLoop.FaceDetectCallback stickerRefreshCallback;

    /**
     * Created here and reconfigured for each camera session in onCameraReady, which only recreates
     * it if it is null.
     */
    private FaceDetector faceDetector = new FaceDetector();

    /**
     * Double-checked creation locked on the class object, called from the cover loop and from
     * onCameraReady, both after the preview size is set; stickerItems must hold at least one item,
     * because item 0 supplies the starting sticker name and installed flag.
     */
    private void initStickerRenderer() {
        if (stickerRenderer == null) {
            synchronized (MainActivity.class) {
                if (stickerRenderer != null) {
                    return;
                }
                StickerAdapter.StickerItem item = stickerItems.get(0);
                stickerRenderer = new StickerRenderer(getApplicationContext(), null, previewWidth, item.name,
                    cameraView, previewHeight, previewWidth, item.installed);
                // Each sticker can ask for a different face alignment; the listener swaps between
                // SDM_7PTS and CDNN aligners under the activity lock that detectFaces also holds.
                stickerRenderer.setAlignModeListener(new AlignModeListener() {
                    @Override
                    public void onAlignModeChanged(boolean useSdmAlign) {
                        synchronized (MainActivity.this) {
                            // 根据贴纸选择人脸对齐方式
                            if (useSdmAlign) {
                                faceAligner = FaceAligner.create(getApplicationContext(),
                                    FaceSDK.AlignMethodType.SDM_7PTS);
                            } else {
                                faceAligner = FaceAligner.create(getApplicationContext(),
                                    FaceSDK.AlignMethodType.CDNN);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Order matters: the layout is bound before initStickers uses the views, cameraView is found
     * before initStickers sets the default filter on it, and the controller and loops exist before
     * onResume can call resumeCamera.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ZikZak.init(this);
        SdkInit.init(this);

        setContentView(R.layout.activity_main);
        // Keeps the display awake while this window is visible, so the preview does not sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ButterKnife.bind(this);

        cameraView = findViewById(R.id.face_camera_preview);
        initStickers();
        cameraController = new CameraPreviewController(this, cameraView);
        cameraController.setSessionListener(this);
        cameraController.setFrameListener(this);

        detectLoop = new FaceDetectLoop(this);
        faceCoverLoop = new FaceDetectLoop(faceCoverCallback);
        faceCoverLoop.setFrameRate(12);

        stickerRefreshLoop = new FaceDetectLoop(stickerRefreshCallback);
        stickerRefreshLoop.setFrameRate(12);

        faceAligner = new FaceAligner(getApplicationContext());

        cameraView.initRenderer();
        cameraView.setSurfaceListener(this);
        cameraView.setFilterChangeListener(this);

        // 对焦处理
        focusIndicator = new FocusIndicator(findViewById(R.id.focus_iv));
        // Every touch event asks for focus, with y shifted by the view's top to match parent
        // coordinates; returning false lets the touch continue, and the 100 ms debounce in focusAt
        // means a drag focuses near its last reported point.
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                focusAt(event.getX(), event.getY() + cameraView.getTop());
                return false;
            }
        });

        faceTracker = FaceTracker.getInstance();

        // The back button is hidden unless VelviTraApp reports the main app.
        if (!VelviTraApp.isMainApp()) {
            mBtnBack.setVisibility(View.GONE);
        }

        // 初始化鸡蛋广告
        eggAdView = new EggAdView(this, eggAdsLayout);
        // 初始化结果页面退出广告
        resultQuitAd = AdManager.getInstance().getAd(138951);
        // This activity listens to all three ad units and tells them apart in onAdLoaded and
        // onAdClicked by comparing object identity.
        resultQuitAd.setListener(this);

        // 初始化首页插屏广告
        homeInterstitialAd = AdManager.getInstance().getAd(138548);
        homeInterstitialAd.setListener(this);

        // 首页插屏广告的点击弹框事件
        mBtnAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.log("Operation", "Action_Ad_HomeIntersti_EntryClick");
                if (homeAdDialog == null) {
                    homeAdDialog = new WatermarkTaskDialog(MainActivity.this, false, homeInterstitialAd);
                }
                homeAdDialog.show();
                Analytics.log("Operation", "Action_Ad_HomeIntersti_Show");
                homeInterstitialAd.load();
            }
        });

        // 去水印广告
        watermarkAd = AdManager.getInstance().getAd(138558);
        watermarkAd.setListener(this);
        // Preloaded once at creation and loaded again on every onResume; watermarkAdReady turns
        // true only through onAdLoaded.
        watermarkAd.preload();
    }

    /**
     * Face tracking is enabled and stale faces and frames are cleared before super.onResume; the
     * camera reopens here only once onCameraRetry has cleared cameraPaused, and the ads reload on
     * every resume.
     */
    @Override
    protected void onResume() {
        faceTracker.enable();
        clearFaces();
        super.onResume();

        if (stickerRenderer != null) {
            stickerRenderer.resume();
        }

        if (!cameraPaused) {
            resumeCamera();
        }

        // 加载首页广告
        homeInterstitialAd.load();
        if (eggAdView != null) {
            eggAdView.resume();
        }
        if (watermarkAd != null) {
            watermarkAd.load();
        }
    }

    @Override
    protected void onStart() {
        // Runs on every start, so returning from the watermark task screen picks up a changed
        // removal state at once.
        super.onStart();
        // wasRemoved keeps the value from before this check. watermarkRemoved starts true, so the
        // congratulations dialog appears only when the state changes from not removed to removed
        // while this activity exists, never on its first start.
        boolean wasRemoved = watermarkRemoved;
        //如果当前已经不是第一次去水印成功，说明不是恭喜弹窗显示的时候，只处理隐藏水印图标的事件
        watermarkRemoved = WatermarkState.isRemoved();
        if (watermarkRemoved && watermarkButton != null) {
            watermarkButton.setVisibility(View.INVISIBLE);
        }

        if (!wasRemoved && watermarkRemoved) {
            if (watermarkDialog != null) {
                watermarkDialog.dismiss();
            }

            // 首次去水印成功弹恭喜
            CongratulationsDialog dialog = new CongratulationsDialog(this);
            dialog.show();
        }
    }

    /**
     * cancelShot(null) stops a recording that was running when the screen was left and discards it
     * without showing a preview.
     */
    @Override
    protected void onPause() {
        super.onPause();
        faceTracker.disable();
        pauseCamera();

        cancelShot(null);
    }

    /**
     * releaseCamera pauses first and then releases the camera, loops and renderer; network
     * requests and ad units are torn down afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();

        NetworkManager.getInstance().cancelAll();

        if (homeInterstitialAd != null) {
            homeInterstitialAd.destroy();
        }
        if (resultQuitAd != null)
            resultQuitAd.destroy();
        if (eggAdView != null) {
            eggAdView.destroy();
        }
        if (watermarkAd != null) {
            watermarkAd.destroy();
        }
        StickerIconCache.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the photo save path starts ShareActivity with request code 1000, so only a 1001
        // result from that path runs the result-quit ad check.
        if (requestCode == 1000 && resultCode == 1001) {
            Analytics.log("Operation", "Action_ResultBack");
            checkResultAdDisplay();
        }
    }

    /**
     * Reopens the camera with the controller's current id, so a front or back choice made earlier
     * survives a pause; the loops do nothing useful until onCameraReady has set the preview size.
     */
    public void resumeCamera() {
        cameraController.openCamera(cameraController.getCameraId());
        detectLoop.start();
        faceCoverLoop.start();
        stickerRefreshLoop.start();
    }

    /**
     * The loops are paused first so no callback touches the renderer or camera while they stop;
     * then the GL view is marked closed, the preview stops, sticker caches are cleared and the
     * faces are dropped.
     */
    public void pauseCamera() {
        detectLoop.pause();
        faceCoverLoop.pause();
        stickerRefreshLoop.pause();

        cameraView.setCameraOpenStatus(false);
        if (stickerRenderer != null) {
            stickerRenderer.pause();
        }

        cameraController.stopPreview();

        StickerManager.getInstance().clear();
        StickerImageLoader.get(VelviTraApp.getAppContext()).clearCache();

        clearFaces();
    }

    /**
     * faces is cleared on the calling thread at once, while the pending frame is dropped on the UI
     * thread; runOnUiThread runs the task immediately when already on the main thread.
     */
    private void clearFaces() {
        faces = null;
        runOnUiThread(clearFacesTask);
    }

    /**
     * pauseCamera must run first so the loops stop before the camera and renderer they use are
     * released.
     */
    public void releaseCamera() {
        pauseCamera();

        cameraController.release();
        detectLoop.release();
        faceCoverLoop.release();
        stickerRefreshLoop.release();
        if (stickerRenderer != null) {
            stickerRenderer.release();
        }

        StickerManager.getInstance().clear();
    }

    /**
     * Called for each camera session: the first open, a camera switch and each ratio change; it
     * stores the session's size, facing and orientation, reconfigures the detector and sets the GL
     * preview size before anything is drawn.
     */
    @Override
    public void onCameraReady(final CameraSession session) {
        previewHeight = session.getPreviewHeight();
        previewWidth = session.getPreviewWidth();

        cameraFacing = session.getCameraFacing();
        cameraOrientation = session.getCameraOrientation();

        // 更改显示比例
        aspectRatioNames = AspectRatio.supportedRatioNames();
        if (aspectRatioNames != null && aspectRatioNames.length > 0) {
            // The modulo keeps the saved index inside the current list; with three ratio names and
            // ratioIndex 5 the name at index 2 is used.
            currentRatio = AspectRatio.fromName(aspectRatioNames[ratioIndex % aspectRatioNames.length]);
        }

        if (faceDetector == null) {
            faceDetector = new FaceDetector();
        }

        // The last argument is true only when the session's camera id equals CAMERA_FACING_BACK.
        faceDetector.configure(previewHeight, previewWidth, cameraOrientation, cameraFacing,
            session.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK);
        cameraView.setPreviewSize(previewWidth, previewHeight);

        // Runs once per reset of cameraReady, on the first session and after each ratio switch; a
        // camera switch leaves cameraReady true, so the layout is not reapplied then.
        if (!cameraReady) {
            cameraReady = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyAspectRatioLayout(session.getAspectRatio());
                    // The ratio button is shown only when there is a ratio to switch to.
                    if (aspectRatioNames.length > 1) {
                        mBtnAspectRatio.setVisibility(View.VISIBLE);
                    }
                }
            });
            // On the first session the renderer usually does not exist yet; initStickerRenderer
            // below then creates it with the new size directly.
            if (stickerRenderer != null) {
                stickerRenderer.onPreviewSizeChanged(previewHeight, previewWidth);
            }
        }

        // After 150 ms the ratio button disabled by switchAspectRatio is enabled again and the GL
        // view is told the camera is open, undoing the flag pauseCamera cleared.
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBtnAspectRatio.setEnabled(true);
                    }
                });
                cameraView.setCameraOpenStatus(true);
            }
        }, 150);

        initStickerRenderer();

        // 激活自动对焦
        cameraView.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusAt(cameraView.getWidth() / 2, cameraView.getHeight() / 2 + cameraView.getTop());
            }
        }, 800);

        // The shutter accepts touches only while a session is open; onCameraClosed turns this off
        // again.
        mBtnRecord.setTouchable(true);
    }

    @Override
    public void onCameraClosed(CameraSession session, int camera, Object data) {
        mBtnRecord.setTouchable(false);
    }

    /**
     * Only the newest frame is kept: if frames A and B arrive before a detection tick, B replaces
     * A, A is released here, and detectFaces later receives B.
     */
    @Override
    public void onFrameAvailable(FrameData frameData, int orientation, int fmt, CameraSession session) {
        FrameData olderFrame = pendingFrame.getAndSet(frameData);
        if (olderFrame != null) {
            olderFrame.release();
        }
    }

    /**
     * Reached through the GL view's filter change listener set in onCreate; position indexes
     * filter_tips_name, so it must stay within that array.
     */
    @Override
    public void onFilterSelected(int position) {
        filterAdapter.setSelection(position);
        filterAdapter.notifyDataSetChanged();
        String[] tipsNames = getResources().getStringArray(R.array.filter_tips_name);
        showFilterName(tipsNames[position]);
    }

    /**
     * Every choice is logged, but the renderer applies a sticker only when its download status is
     * 3; other statuses change nothing on screen.
     */
    @Override
    public void onStickerSelected(View v, StickerDetailEntity entity) {
        if (entity.isNone()) {
            // 不显示贴纸
            if (stickerRenderer != null) {
                stickerRenderer.clearSticker();
                Analytics.logWithLabel("Operation", "Action_Sticker_Menu_Sticker", "NONE");
            }
        } else {
            Analytics.logWithLabel("Operation", "Action_Sticker_Menu_Sticker", entity.getN());
            if (entity.getDownStatus() == 3) {
                // 下载完成了
                if (stickerRenderer != null) {
                    stickerRenderer.setSticker(entity.getN());
                }
            }
        }
    }

    @Override
    public void onCategorySelected(View v, String category) {
        // do nothing
    }

    /**
     * The theme sticker's name goes through StickerUtils.toStickerName before being paired with
     * its package name.
     */
    @Override
    public void onThemeStickerSelected(View v, ThemeStickerEntity entity) {
        if (entity.isNone()) {
            if (stickerRenderer != null)
                stickerRenderer.clearSticker();
        } else if (stickerRenderer != null) {
            stickerRenderer.setPackageSticker(entity.getPkgName(), StickerUtils.toStickerName(entity.getStickerName()));
        }
    }

    /**
     * Built on first use and reshown afterwards; the positive button opens or downloads the
     * hard-coded package with a referrer built from the app name.
     */
    private void showMainPackDialog() {
        // 已安装主包，提示打开
        if (mainPackDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_open_main_pack_msg));
            builder.setNegativeButton(getString(R.string.dialog_btn_no), null);
            builder.setPositiveButton(getString(R.string.dialog_btn_yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PackageUtils.openOrDownload("com.camera.snapfliter",
                        PackageUtils.buildReferrer(getString(R.string.app_name)));

                }
            });
            mainPackDialog = builder.show();
        } else {
            mainPackDialog.show();
        }
    }

    /**
     * Built once and reshown afterwards; the dialog fills the screen width, and the image and
     * button heights are derived from their drawables' bounds.
     */
    private void showGuideDialog() {
        if (guideDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setView(R.layout.dialog_guide_down_mainpack);
            guideDialog = builder.show();
            guideCloseView = guideDialog.findViewById(R.id.view_close);

            // modify dialog to fit screen size
            WindowManager.LayoutParams params = guideDialog.getWindow().getAttributes();
            // The window attributes are changed after builder.show, since the dialog's window is
            // read from the shown dialog.
            int dialogWidth = ScreenUtils.getScreenWidth();
            params.width = dialogWidth;
            guideDialog.getWindow().setAttributes(params);

            // 设置背景图片的高度
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled in and no pixels are
            // decoded.
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.theme_gift, bitmapOptions);

            // 计算图片高度
            // The image is scaled to the dialog width with its aspect kept; multiplying before
            // dividing keeps integer precision. Example: a width of 1080 and a 720 x 480 image
            // give 1080 * 480 / 720 = 720.
            int imgHeight = dialogWidth * bitmapOptions.outHeight / bitmapOptions.outWidth;

            guideGotoButton = guideDialog.findViewById(R.id.imgbtn_gotogp);

            ImageView imageView = guideDialog.findViewById(R.id.img_bg);
            ViewGroup.LayoutParams imgLayoutParams = imageView.getLayoutParams();
            imgLayoutParams.height = imgHeight;
            imgLayoutParams.width = dialogWidth;
            imageView.setLayoutParams(imgLayoutParams);

            // 设置goto按钮的图片
            ViewGroup.LayoutParams btnParams = guideGotoButton.getLayoutParams();
            // The same options object is reused; the second bounds decode overwrites outWidth and
            // outHeight with the button drawable's size.
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.main_pack_hover, bitmapOptions);
            // 按钮宽度为对话框宽度的0.7倍
            int btnWidth = (int) (dialogWidth * 0.7f);
            int btnHeight = bitmapOptions.outHeight * btnWidth / bitmapOptions.outWidth;
            btnParams.width = btnWidth;
            btnParams.height = btnHeight;
            guideGotoButton.setLayoutParams(btnParams);

            guideGotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainPackApp(v);
                }
            });

            guideCloseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissGuideDialog(v);
                }
            });
        } else {
            guideDialog.show();
        }
    }

    private void openMainPackApp(View view) {
        PackageUtils.openOrDownload("com.camera.snapfliter", PackageUtils.buildReferrer(getString(R.string.app_name)));
    }

    private void dismissGuideDialog(View view) {
        if (guideDialog != null) {
            guideDialog.dismiss();
        }
    }

    /**
     * Runs on detectLoop: takes the newest frame, detects faces in its bytes, aligns them, stores
     * the result in faces and hands it back to the detector with setLastFaces; any exception is
     * printed so the loop keeps ticking.
     */
    @Override
    public void detectFaces(FaceDetectLoop loop) {
        try {
            // 取出当前帧后清空待处理帧
            // In one step, so a newer frame never releases the frame in use.
            FrameData frameData = pendingFrame.getAndSet(null);
            if (frameData != null) {
                byte[] image = frameData.getData();
                DetectionResult result = faceDetector.detect(image, VelviTraApp.isMainApp());
                // The same lock the align mode listener takes, so faceAligner cannot change
                // between reading it and finishing the alignment.
                synchronized (MainActivity.this) {
                    faces = faceAligner.align(result.getPixels(), result.getWidth(), result.getHeight());
                    faceDetector.setLastFaces(faces);
                }
                // 释放帧数据
                frameData.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始化贴纸列表、滤镜列表和拍摄模式
    private void initStickers() {
        stickerSelectionHandler = new StickerSelectionHandler();
        // 贴纸的图片
        TypedArray icons = getResources().obtainTypedArray(R.array.sticker_icon);
        // Resource ids are copied out first because a TypedArray must not be read after recycle.
        int len = icons.length();
        int[] iconIds = new int[len];

        for (int i = 0; i < len; i++) {
            iconIds[i] = icons.getResourceId(i, 0);
        }

        icons.recycle();

        // sticker_name must have at least as many entries as sticker_icon, since the loop below
        // indexes both with the same i.
        String[] stickerNames = getResources().getStringArray(R.array.sticker_name);

        stickerItems = new ArrayList<StickerAdapter.StickerItem>();

        // 主包先加入内置贴纸
        if (VelviTraApp.isMainApp()) {
            StickerAdapter.addBuiltInStickers(stickerItems);
        }

        for (int i = 0; i < len; i++) {
            StickerAdapter.StickerItem item = new StickerAdapter.StickerItem();
            item.installed = false;
            item.iconRes = iconIds[i];
            item.name = stickerNames[i];
            stickerItems.add(item);
        }

        stickerAdapter = new StickerAdapter(this.getApplicationContext(), stickerItems, R.layout.face_item);
        mStickerListView.setAdapter(stickerAdapter);
        // Tapping the active sticker clears it and selects none; tapping an installed sticker
        // applies it; tapping an uninstalled one only shows its preview through setPackageSticker
        // with a null package; with no renderer only the list refreshes.
        mStickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (stickerRenderer != null) {
                    // Comparing with the renderer's current sticker name is what makes a second
                    // tap on the same item deselect it.
                    if (stickerItems.get(position).name.equals(stickerRenderer.getStickerName())) {
                        stickerRenderer.clearSticker();
                        stickerAdapter.setSelection(-1);
                        stickerRenderer.setPackageSticker(null, getString(R.string.sticker_none));
                        stickerSelectionHandler.onStickerClick(view, getString(R.string.sticker_none));

                    } else {
                        if (stickerItems.get(position).installed) {
                            // 设置贴纸
                            stickerRenderer.setSticker(stickerItems.get(position).name);
                        } else {
                            // 只是显示这贴纸的预览图，但并着未安装，暂时把它当做未选中
                            stickerRenderer.setPackageSticker(null, stickerItems.get(position).name);
                        }

                        stickerAdapter.setSelection(position);
                        stickerSelectionHandler.onStickerClick(view, stickerItems.get(position).name);
                        Analytics.logWithLabel("Operation", "Action_Sticker_List", stickerRenderer.getStickerName());
                    }
                }
                stickerAdapter.notifyDataSetChanged();
            }
        });

        // The main app swaps the bottom toolbar for the category panel with 200 ms fades; other
        // builds show one of two dialogs depending on whether the hard-coded package is installed.
        mStickerMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VelviTraApp.isMainApp()) {
                    mBottomToolbar.setVisibility(View.GONE);
                    stickerListContainer.setVisibility(View.INVISIBLE);
                    layoutCategory.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(mBottomToolbar, "alpha", 1.0f, 0.0f).setDuration(200L).start();
                    ObjectAnimator.ofFloat(layoutCategory, "alpha", 0.0f, 1.0f).setDuration(200L).start();
                    Analytics.log("Operation", "Action_Sticker_More");
                } else {
                    if (PackageUtils.isInstalled("com.camera.snapfliter")) {
                        showMainPackDialog();
                    } else {
                        showGuideDialog();
                    }
                }
            }
        });

        stickerSelectionHandler.setStickerAdapter(stickerAdapter);
        stickerSelectionHandler.setSelectionListener(this);

        // 初始化滤镜
        final String[] filterNames = getResources().getStringArray(R.array.filter_name);
        final String[] filterTips = getResources().getStringArray(R.array.filter_tips_name);
        filterAdapter = new FilterAdapter(this);
        filterAdapter.setOnItemClickListener(new FilterAdapter.FilterItemClickListener() {
            @Override
            public void onFilterItemClick(View view, int position) {
                // A position of -1 is ignored and leaves the current filter in place.
                if (position != -1) {
                    filterAdapter.setSelection(position);
                    filterAdapter.notifyDataSetChanged();
                    Analytics.logWithLabel("Operation", "Action_Filter_Item_Click", filterTips[position]);

                    showFilterName(filterTips[position]);
                    ImageFilter filter = FilterFactory.create(getApplicationContext(), filterNames[position]);
                    cameraView.setFilter(filter);
                }
            }
        });

        filterAdapter.setSelection(0);
        mFilterListView.setAdapter(filterAdapter);
        mFilterListView.addItemDecoration(new FilterAdapter.FilterSpacingDecoration());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mFilterListView.setLayoutManager(layoutManager);

        // 默认选中第二个滤镜
        if (filterNames != null && filterNames.length > 1) {
            VelviTraApp.filterIndex = 1;
            filterAdapter.setSelection(1);
            ImageFilter filter = FilterFactory.create(getApplicationContext(), filterNames[1]);
            cameraView.setFilter(filter);
        }

        // 模式切换事件处理
        mBtnRecord.setListener(this);
        // The shutter's mode follows the checkbox: checked means video recording, unchecked means
        // photos.
        mBtnRecord.setRecordable(shotModeCb.isChecked());
        shotModeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mBtnRecord.setRecordable(isChecked);
                if (isChecked) {
                    Analytics.log("Operation", "Action_Shot_Video_Mode");
                } else {
                    Analytics.log("Operation", "Action_Shot_Photo_Mode");
                }
            }
        });


        if (VelviTraApp.isMainApp()) {
            // 设置红点
            if (Prefs.getBoolean("key_show_red_dot", true)) {
                mRedDot.setVisibility(View.VISIBLE);
            } else {
                mRedDot.setVisibility(View.INVISIBLE);
            }

            // 加载贴纸商店列表，缓存无效时加载assets中的
            String data = Prefs.getString("key_sticker_category", "");
            if (!NetworkCache.getInstance().isValid(data)) {
                data = FileUtils.readAsset(getApplicationContext(), "list.json");
            }
            loadStickerCategories(data);
        }
    }

    /**
     * Parses the category JSON, drops gift categories whose package is empty or already installed,
     * drops stickers outside their version range, appends one category per installed sticker
     * package, and then builds the pager and tab adapters; unparseable JSON yields an empty list.
     */
    private void loadStickerCategories(String jsonString) {
        Type type = new TypeToken<List<StickerCategoryEntity>>() {
        }.getType();

        // 加载分类数据
        List<StickerCategoryEntity> categories = JsonUtils.fromJson(jsonString, type);
        if (categories == null) {
            categories = new ArrayList<StickerCategoryEntity>();
        }

        int versionCode = PackageUtils.getVersionCode(getApplicationContext());
        Iterator<StickerCategoryEntity> iterator = categories.iterator();
        while (iterator.hasNext()) {
            StickerCategoryEntity category = iterator.next();
            // Type 2 categories are removed when their package is empty or already installed; the
            // removed category's stickers are never checked.
            if (category.getT() == 2) {
                if (TextUtils.isEmpty(category.getPkg()) || PackageUtils.isInstalled(category.getPkg())) {
                    // 已安装对应的包的礼包分类删除
                    iterator.remove();
                    continue;
                }
            }

            // 过滤版本不符合限制的贴纸
            if (category.getD() == null || category.getD().isEmpty()) {
                continue;
            }

            Iterator<StickerDetailEntity> detailIterator = category.getD().iterator();
            while (detailIterator.hasNext()) {
                StickerDetailEntity detail = detailIterator.next();
                String versionLimit = detail.getV();
                // ",100" 表示 versionCode <= 100
                // "100," 表示 versionCode >= 100
                // "100,200" 表示 100 <= versionCode <= 200
                if (!TextUtils.isEmpty(versionLimit) && versionLimit.matches("\\d*,\\d*")) {
                    if ((versionLimit.startsWith(",") && versionCode > Integer.valueOf(versionLimit.replace(",", "")))
                        || (versionLimit.endsWith(",") && versionCode < Integer.valueOf(versionLimit.replace(",", "")))
                        || (!versionLimit.startsWith(",") && !versionLimit.endsWith(",")
                        && (versionCode < Integer.valueOf(versionLimit.split(",")[0]) || versionCode > Integer
                        .valueOf(versionLimit.split(",")[1])))) {
                        detailIterator.remove();
                    }
                }
            }
        }

        // 填充已安装的贴纸商店的分类
        List<String> packageNames = StickerUtils.getInstalledPackages();
        if (packageNames != null && !packageNames.isEmpty()) {
            for (String packageName : packageNames) {
                StickerCategoryEntity category = new StickerCategoryEntity();
                category.setIc(StickerUtils.getCategoryIcon());
                category.setPkg(packageName);
                category.setT(3);
                categories.add(category);
            }
        }

        stickerCategories = new ArrayList<StickerCategoryEntity>(categories.size());
        stickerCategories.addAll(categories);

        categoryPagerAdapter = new StickerCategoryPagerAdapter(stickerCategories, stickerSelectionHandler);
        vpCategory.setAdapter(categoryPagerAdapter);

        categoryTabAdapter = new CategoryTabAdapter(getApplicationContext(), stickerCategories);
        hlvStickerCategory.setAdapter(categoryTabAdapter);

        // Keeps up to three pages on each side of the current one alive, so nearby categories are
        // not rebuilt on swipe.
        vpCategory.setOffscreenPageLimit(3);
        vpCategory.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Analytics.logWithLabel("Operation", "Action_Sticker_Menu", "MENU" + (position + 1));
                categoryTabAdapter.setSelection(position);
                // 如果是安装礼包的分类，则跳转二方商店
                StickerCategoryEntity category = stickerCategories.get(position);
                if (category.getT() == 2 && PackageUtils.isInstalled(category.getPkg())) {
                    PackageUtils.openOrDownload(category.getPkg(), PackageUtils.defaultReferrer());
                    hideCategoryPanel();
                    vpCategory.setCurrentItem(0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        hlvStickerCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tab tap only moves the pager; onPageSelected then moves the tab selection to
                // match.
                vpCategory.setCurrentItem(position, true);
            }
        });
    }

    /**
     * Runs on the UI thread from clearFaces and drops the pending frame reference, so detectLoop
     * does not process a frame taken before the clear.
     */
    Runnable clearFacesTask = new Runnable() {
        @Override
        public void run() {
            pendingFrame.set(null);
        }
    };

    /**
     * Both store buttons lead to the same action.
     */
    @OnClick(R.id.ib_sticker_store)
    public void gotoStickerStore(View v) {
        gotoStickerStore();
    }

    @OnClick(R.id.ib_sticker_store_top)
    public void gotoStickerStore() {
        // The red dot is turned off for good once the store has been opened.
        Prefs.putBoolean("key_show_red_dot", false);
        mRedDot.setVisibility(View.INVISIBLE);
        startActivity(new Intent(getApplicationContext(), StickerStoreActivity.class));
        overridePendingTransition(R.anim.slide_right, R.anim.fade_out);
        Analytics.log("Operation", "Action_View_Store_From_Shot");
    }

    /**
     * Flips the beauty state, passes it to the GL view, then refreshes the icon.
     */
    @OnClick(R.id.ib_beauty)
    public void switchBeautyFilter(ImageButton view) {
        beautyEnabled = !beautyEnabled;
        cameraView.setIsBeauty(beautyEnabled);
        updateBeautyIcon();
    }

    /**
     * The off icon is white for 16:9 and black for the other ratios; applyAspectRatioLayout calls
     * this after each layout change.
     */
    private void updateBeautyIcon() {
        if (beautyEnabled) {
            mBtnBeauty.setImageResource(R.drawable.beauty_on);
        } else {
            if (cameraController.getAspectRatio() == AspectRatio.RATIO_16_9) {
                mBtnBeauty.setImageResource(R.drawable.beauty_off_white);
            } else {
                mBtnBeauty.setImageResource(R.drawable.beauty_off_black);
            }
        }
    }

    @OnClick(value = {
        R.id.btnBack
    })
    public void exit(View view) {
        finish();
    }

    /**
     * Advances to the next ratio, wrapping around: with three names and ratioIndex 2 the increment
     * gives 3, so name 0 is used; the camera is restarted, and cameraReady false makes the next
     * onCameraReady reapply the layout.
     */
    @OnClick(value = {
        R.id.btn_aspect_ratio
    })
    public void switchAspectRatio(View view) {
        if (aspectRatioNames == null) {
            return;
        }
        currentRatio = AspectRatio.fromName(aspectRatioNames[(++ratioIndex) % aspectRatioNames.length]);
        // Disabled until the delayed task in onCameraReady enables it again, so the ratio cannot
        // change twice before the new session is ready.
        mBtnAspectRatio.setEnabled(false);
        cameraController.setAspectRatio(currentRatio);
        // 重新预览相机
        cameraReady = false;
        pauseCamera();

        // The old cover bitmap matches the old preview size, so it is removed before the camera
        // restarts.
        cameraView.setFaceCoverBitmap(null);

        clearFaces();

        resumeCamera();

        // A recorder prepared for the old preview size is released and dropped.
        if (videoRecorder != null) {
            videoRecorder.release();
            videoRecorder = null;
        }
    }

    /**
     * Also called with a null view from onPause; it logs a cancel only when a recording had
     * started, then stops and drops the recorder without showing any preview and restores the
     * controls.
     */
    @OnClick(value = {
        R.id.cancel_shot_iv
    })
    public void cancelShot(View view) {
        mBtnRecord.reset();
        if (videoRecorder != null && videoRecorder.isStarted()) {
            Analytics.log("Operation", "Action_Cancel_Video");
        }

        if (videoRecorder != null) {
            videoRecorder.stopRecording();
            videoRecorder = null;
        }

        cancelShotBtn.setVisibility(View.INVISIBLE);
        setShotControlsVisible(true);
        mBtnAspectRatio.setEnabled(true);
    }

    /**
     * 根据比例调整视图的位置和大小
     */
    private void applyAspectRatioLayout(AspectRatio ratio) {
        boolean hasNavBar = ScreenUtils.hasNavigationBar();
        int navBarHeight = ScreenUtils.getNavigationBarHeight();
        // Scales the preview to the view width while keeping its proportions: previewHeight 1280,
        // previewWidth 720 and a 1080 px view give 1280 * 1080 / 720 = 1920 px.
        int height = previewHeight * cameraView.getWidth() / previewWidth;
        RelativeLayout.LayoutParams filterNameTipsLayoutParams =
            (RelativeLayout.LayoutParams) filterNameTipsTxt.getLayoutParams();
        RelativeLayout.LayoutParams previewLayoutParams =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        RelativeLayout.LayoutParams filterListParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        filterListParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout.LayoutParams stickerLayoutParams =
            (RelativeLayout.LayoutParams) stickerListContainer.getLayoutParams();
        // 16:9 puts the preview at the very top and aligns the sticker list with the bottom of the
        // filter list.
        if (ratio == AspectRatio.RATIO_16_9) {
            previewLayoutParams.topMargin = 0;
            mBtnBack.setImageResource(R.drawable.back_white);
            mBtnCameraSwitch.setImageResource(R.drawable.btn_switch_camera_white);
            mBtnFilter.setImageResource(R.drawable.btn_filter_white);
            mBtnAspectRatio.setImageResource(R.drawable.ratio9_16_white);
            mBtnRecord.setTakePhotoDrawable(getResources().getDrawable(R.drawable.btn_take_photo_white));
            shotModeCb.setBackgroundResource(R.drawable.shot_mode_selector_white);

            filterNameTipsLayoutParams.topMargin = ScreenUtils.dp2px(68);
            filterListParams.bottomMargin = ScreenUtils.dp2px(120);
            filterListParams.width = ScreenUtils.getScreenWidth();
            filterAdapter.setWhiteStyle(false);
            stickerAdapter.setWhiteStyle(false);
            mStickerMore.setImageResource(R.drawable.more_icon);
            stickerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.filter_listview);
            stickerLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);
            stickerLayoutParams.topMargin = 0;
        } else {
            // 4:3 starts the preview 48 dp down; 1:1 starts it 80 dp down, uses the white adapter
            // style and aligns the sticker list 2 dp below the top of the filter list.
            if (ratio == AspectRatio.RATIO_4_3) {
                mBtnAspectRatio.setImageResource(R.drawable.ratio3_4_black);
                previewLayoutParams.topMargin = (int) ScreenUtils.dp2pxFloat(48);
                filterNameTipsLayoutParams.topMargin = ScreenUtils.dp2px(20);
                filterListParams.bottomMargin = ScreenUtils.dp2px(120);
                filterAdapter.setWhiteStyle(false);
                stickerAdapter.setWhiteStyle(false);
                mStickerMore.setImageResource(R.drawable.more_icon);
                stickerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.filter_listview);
                stickerLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);
                stickerLayoutParams.topMargin = 0;
            } else {
                mBtnAspectRatio.setImageResource(R.drawable.ratio1_1_black);
                previewLayoutParams.topMargin = ScreenUtils.dp2px(80);
                filterNameTipsLayoutParams.topMargin = ScreenUtils.dp2px(16);
                filterListParams.bottomMargin = ScreenUtils.dp2px(108);
                filterAdapter.setWhiteStyle(true);
                stickerAdapter.setWhiteStyle(true);
                mStickerMore.setImageResource(R.drawable.more_icon_white);

                // 修改贴纸列表的位置
                stickerLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.filter_listview);
                stickerLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
                stickerLayoutParams.topMargin = ScreenUtils.dp2px(2);
            }

            // With a navigation bar, 4:3 and 1:1 move the preview back to the top and push the
            // filter list up by the bar height; for 1:1 its bottom margin becomes 108 dp plus the
            // bar height in pixels.
            if (hasNavBar) {
                previewLayoutParams.topMargin = 0;
                filterListParams.bottomMargin += navBarHeight;
                filterNameTipsLayoutParams.topMargin = ScreenUtils.dp2px(20) + navBarHeight;
                if (ratio == AspectRatio.RATIO_4_3) {
                    mBtnAspectRatio.setImageResource(R.drawable.ratio3_4_white);
                } else {
                    mBtnAspectRatio.setImageResource(R.drawable.ratio1_1_white);
                }

            }
        }

        // Icon colors follow the final top margin: 0 selects the white set, anything else the
        // black set; the shutter gets the blue drawable in both cases.
        if (previewLayoutParams.topMargin == 0) {
            mBtnBack.setImageResource(R.drawable.back_white);
            mBtnCameraSwitch.setImageResource(R.drawable.btn_switch_camera_white);
            mBtnFilter.setImageResource(R.drawable.btn_filter_white);
            mBtnRecord.setTakePhotoDrawable(getResources().getDrawable(R.drawable.btn_take_photo_blue));
            shotModeCb.setBackgroundResource(R.drawable.shot_mode_selector_white);
        } else {
            mBtnBack.setImageResource(R.drawable.back_black);
            mBtnCameraSwitch.setImageResource(R.drawable.btn_switch_camera_black);
            mBtnFilter.setImageResource(R.drawable.btn_filter_black);
            mBtnRecord.setTakePhotoDrawable(getResources().getDrawable(R.drawable.btn_take_photo_blue));
            shotModeCb.setBackgroundResource(R.drawable.shot_mode_selector_black);
        }

        // Refreshed here because the beauty off icon depends on the aspect ratio.
        updateBeautyIcon();

        // 实现预览
        cameraView.setLayoutParams(previewLayoutParams);

        // 下面按钮
        filterContainer.setLayoutParams(filterListParams);

        // 实时预览过程中的文本提示
        filterNameTipsTxt.setLayoutParams(filterNameTipsLayoutParams);

        // 修复拍照后显示状态
        stickerListContainer.setVisibility(View.VISIBLE);

        // 视频预览和照片预览的大图
        if (previewLayout == null) {
            initPreviewViews();
        }
        RelativeLayout.LayoutParams videoPreviewLayoutParams =
            new RelativeLayout.LayoutParams(previewLayoutParams.width, previewLayoutParams.height);
        videoPreviewLayoutParams.topMargin = previewLayoutParams.topMargin;
        videoPreviewLayoutParams.bottomMargin = previewLayoutParams.bottomMargin;
        videoPreview.setLayoutParams(videoPreviewLayoutParams);

        RelativeLayout.LayoutParams imgParams =
            new RelativeLayout.LayoutParams(previewLayoutParams.width, previewLayoutParams.height);
        imgParams.topMargin = previewLayoutParams.topMargin;
        imgParams.bottomMargin = previewLayoutParams.bottomMargin;
        photoPreview.setLayoutParams(imgParams);
    }


    @OnClick(value = {
        R.id.ib_camera_switch
    })
    public void switchCamera(View view) {
        // Toggles between the front and back cameras; any other camera id is left as is, and the
        // switch is logged either way. onCameraSwitched gets true when switching to the back
        // camera.
        if (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraController.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
            cameraView.onCameraSwitched(true);
        } else if (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraController.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
            cameraView.onCameraSwitched(false);
        }
        Analytics.log("Operation", "Action_Camera_Switch");
    }

    @OnClick(value = {
        R.id.ib_filter
    })
    public void switchFilterClick(View view) {
        setFilterVisible(true);
        Analytics.log("Operation", "Action_Filter_Click");
    }

    /**
     * Tracks whether the filter list is open; dispatchTouchEvent uses it to close the list on
     * touches outside it.
     */
    private boolean filterVisible = false;

    /**
     * Does nothing when the state is unchanged; opening slides the filter list up from its own
     * height while the sticker list slides down by the same distance over 300 ms, and closing
     * reverses both.
     */
    private void setFilterVisible(boolean visible) {
        if (filterVisible != visible) {
            filterVisible = visible;
            if (filterVisible) {
                if (currentRatio == AspectRatio.RATIO_16_9) {
                    mBtnFilter.setImageResource(R.drawable.btn_filter_open_16_9);
                } else {
                    mBtnFilter.setImageResource(R.drawable.btn_filter_open_white);
                }

            } else {
                if (currentRatio == AspectRatio.RATIO_16_9) {
                    mBtnFilter.setImageResource(R.drawable.btn_filter_white);
                } else {
                    mBtnFilter.setImageResource(R.drawable.btn_filter_black);
                }
            }

            if (filterVisible) {
                mFilterListView.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(mFilterListView, "translationY", mFilterListView.getHeight(), 0.0f)
                    .setDuration(300L).start();
                ObjectAnimator.ofFloat(stickerListContainer, "translationY", 0.0f, mFilterListView.getHeight())
                    .setDuration(300L).start();
            } else {
                ObjectAnimator.ofFloat(mFilterListView, "translationY", 0.0f, mFilterListView.getHeight())
                    .setDuration(300L).start();
                ObjectAnimator.ofFloat(stickerListContainer, "translationY", mFilterListView.getHeight(), 0.0f)
                    .setDuration(300L).start();
            }
        }
    }

    /**
     * On a touch down, a touch above the open category panel closes it, and a touch above or below
     * the open filter list closes that list; either touch is consumed, so it never reaches the
     * preview's focus handler.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (layoutCategory.isShown()) {
                Rect rect = new Rect();
                layoutCategory.getGlobalVisibleRect(rect);
                if (ev.getY() < rect.top) {
                    hideCategoryPanel();
                    return true;
                }
            } else if (filterVisible) {
                Rect rect = new Rect();
                mFilterListView.getGlobalVisibleRect(rect);
                if (ev.getY() < rect.top || ev.getY() > rect.bottom) {
                    setFilterVisible(false);
                    return true;
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Reverses the panel opening from the "more" button: the bottom toolbar and sticker list are
     * shown again and the panel is hidden.
     */
    private void hideCategoryPanel() {
        mBottomToolbar.setVisibility(View.VISIBLE);
        stickerListContainer.setVisibility(View.VISIBLE);
        layoutCategory.setVisibility(View.GONE);
        ObjectAnimator.ofFloat(mBottomToolbar, "alpha", 0.0f, 1.0f).setDuration(200L).start();
        ObjectAnimator.ofFloat(layoutCategory, "alpha", 1.0f, 0.0f).setDuration(200L).start();
    }

    /**
     * While a MediaVideoEncoder runs, the GL view holds it so rendered frames can go to it;
     * stopping clears it, and other encoder types such as the audio one change nothing here.
     */
    private final VideoEncoder.EncoderListener encoderListener = new VideoEncoder.EncoderListener() {
        @Override
        public void onEncoderStarted(VideoEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                cameraView.setVideoEncoder((MediaVideoEncoder) encoder);
            }
        }

        @Override
        public void onEncoderStopped(VideoEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                cameraView.setVideoEncoder(null);
            }
        }
    };

    /**
     * The camera's preview frame rate is used when it can be read, otherwise 30; both encoders are
     * constructed with the recorder before it is prepared and started, and an IOException is
     * turned into a RuntimeException.
     */
    @Override
    public void onRecordStart() {
        try {
            int frameRate = 30;
            try {
                frameRate = cameraController.getCamera().getParameters().getPreviewFrameRate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoRecorder = new VideoRecorder();
            new MediaVideoEncoder(videoRecorder, encoderListener, previewWidth, previewHeight, frameRate);
            new AudioEncoder(videoRecorder, encoderListener);
            videoRecorder.prepare();
            videoRecorder.startRecording();
            mBtnAspectRatio.setEnabled(false);
            cancelShotBtn.setVisibility(View.VISIBLE);
            setShotControlsVisible(false);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Start Recording Exception");
        }

        // 视频拍摄开始打点
        Analytics.logWithLabel("Operation", "Action_Start_Shot_Video", buildAnalyticsTag());
    }

    /**
     * INVISIBLE rather than GONE keeps each control's space, so the layout does not shift while
     * recording.
     */
    private void setShotControlsVisible(boolean visible) {
        // 拍摄过程中，则隐藏其他的控制按钮
        mTopToolbar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mBtnFilter.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mBtnCameraSwitch.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mBtnStickerStore.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        shotModeCb.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // 隐藏或者显示贴纸列表
        stickerListContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Recordings over 2000 ms are logged and previewed; for example 2500 ms opens the video
     * preview, while 1500 ms only shows a too-short toast and restores the controls.
     */
    @Override
    public void onRecordStop(long duration) {
        mBtnAspectRatio.setEnabled(true);
        if (videoRecorder != null) {
            videoRecorder.stopRecording();
            cancelShotBtn.setVisibility(View.INVISIBLE);
            if (duration > 2000L) {
                if (stickerRenderer != null) {
                    String analyticsTag = (stickerRenderer.getPackageName() == null)
                        ? "PACKAGE-MAIN" : "PACKAGE-" + stickerRenderer.getPackageName();
                    analyticsTag += (stickerRenderer.getStickerName() == null)
                        ? "|STRICKER-NONE" : "|STRICKER-" + stickerRenderer.getStickerName();
                    analyticsTag += "|RATIO-" + aspectRatioNames[ratioIndex % aspectRatioNames.length];
                    if (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        analyticsTag += "|CAMERA-FRONT";
                    } else if (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        analyticsTag += "|CAMERA-BACK";
                    }

                    // 视频拍摄成功，打点
                    Analytics.logWithLabel("Operation", "Action_Camera_Video", analyticsTag
                        + "|FILTER-" + FilterFactory.getCurrentName());
                }

                // The output path is read before the recorder reference is dropped, since the
                // preview and the save button need it.
                recordedVideoPath = videoRecorder.getOutputPath();

                // 显示视频预览
                showVideoPreview(recordedVideoPath);
                videoRecorder = null;
            } else {
                Toaster.showShort(R.string.shooting_time_to_short);
                setShotControlsVisible(true);
            }
        }
    }

    @Override
    public void onPhotoTaken() {
        // Only sets a flag; faceCoverLoop's callback captures the frame on its next tick and shows
        // the preview.
        takePhotoPending = true;
        if (stickerRenderer != null) {
            String analyticsTag = (stickerRenderer.getPackageName() == null)
                ? "PACKAGE-MAIN" : "PACKAGE-" + stickerRenderer.getPackageName();
            analyticsTag += (stickerRenderer.getStickerName() == null)
                ? "|STRICKER-NONE" : "|STRICKER-" + stickerRenderer.getStickerName();
            analyticsTag += "|RATIO-" + aspectRatioNames[ratioIndex % aspectRatioNames.length];
            if (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                analyticsTag += "|CAMERA-FRONT";
            } else if (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                analyticsTag += "|CAMERA-BACK";
            }
            // 照片拍摄成功，打点
            Analytics.logWithLabel("Operation", "Action_Camera_Photo", analyticsTag + "|FILTER-"
                + FilterFactory.getCurrentName());
        }
    }

    /**
     * While the result preview is showing, back closes it and restores the shooting controls;
     * otherwise any recording is stopped and dropped before the activity handles back as usual.
     */
    @Override
    public void onBackPressed() {
        if (previewLayout != null && previewLayout.getVisibility() == View.VISIBLE) {
            setShotControlsVisible(true);
            mBtnRecord.setVisibility(View.VISIBLE);

            previewLayout.setVisibility(View.INVISIBLE);

            if (videoPreview.getVisibility() == View.VISIBLE) {
                videoPreview.setVisibility(View.GONE);
            }
        } else {
            if (videoRecorder != null) {
                videoRecorder.stopRecording();
                videoRecorder = null;
            }
            super.onBackPressed();
        }
    }

    public String buildAnalyticsTag() {
        // PACKAGE-...|STICKER-...|RATIO-...|CAMERA-...|FILTER-...
        StringBuilder builder = new StringBuilder();
        // Returns an empty string while no renderer exists. Any camera other than the front one is
        // logged as back, giving for example "PACKAGE-MAIN|STICKER-NONE|RATIO-…|CAMERA-BACK|FILTER-…".
        if (stickerRenderer != null) {
            if (stickerRenderer.getPackageName() == null) {
                builder.append("PACKAGE-MAIN");
            } else {
                builder.append("PACKAGE-");
                builder.append(stickerRenderer.getPackageName());
            }

            if (stickerRenderer.getStickerName() == null) {
                builder.append("|STICKER-NONE");
            } else {
                builder.append("|STICKER-" + stickerRenderer.getStickerName());
            }

            builder.append("|RATIO-");
            builder.append(aspectRatioNames[ratioIndex % aspectRatioNames.length]);

            if (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                builder.append("|CAMERA-FRONT");
            } else {
                builder.append("|CAMERA-BACK");
            }

            builder.append("|FILTER-");
            builder.append(FilterFactory.getCurrentName());
        }

        return builder.toString();
    }

    /**
     * Ignored before the first camera session or while not previewing; each call cancels the
     * previous pending task and focuses after 100 ms, so rapid touches focus only on the last
     * point, and focus failures are printed.
     */
    private void focusAt(final float x, final float y) {
        if (!cameraReady) {
            return;
        }
        if (cameraController.isPreviewing()) {
            if (pendingTouchTask != null) {
                cameraView.removeCallbacks(pendingTouchTask);
            }

            pendingTouchTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        focusIndicator.showAt(x, y);
                        cameraController.focus(x, y, cameraView.getWidth(), cameraView.getHeight());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            cameraView.postDelayed(pendingTouchTask, 100);
        }
    }

    /**
     * A ViewStub can be inflated only once, which is why every caller checks previewLayout first;
     * this wires the watermark entry, absorbs taps on the photo, resets the UI on video errors and
     * loops playback.
     */
    private void initPreviewViews() {
        previewLayout = ((ViewStub) findViewById(R.id.stub_preview)).inflate();
        watermarkButton = previewLayout.findViewById(R.id.img_watermark);
        watermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWatermarkAd();
                Analytics.log("Operation", "Action_Ad_Watermark_EntryClick");
            }
        });

        photoPreview = previewLayout.findViewById(R.id.img_photo_preview);

        photoPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截点击，不做处理
            }
        });
        cancelPreviewButton = previewLayout.findViewById(R.id.img_cancel_preview);
        saveResultButton = previewLayout.findViewById(R.id.img_save_result);

        // 视频预览
        videoPreview = previewLayout.findViewById(R.id.vv_preview);
        videoPreview.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                setShotControlsVisible(true);
                mBtnRecord.setVisibility(View.VISIBLE);
                previewLayout.setVisibility(View.INVISIBLE);
                if (videoPreview.getVisibility() == View.VISIBLE) {
                    videoPreview.setVisibility(View.GONE);
                }
                Toaster.showShort(R.string.loading_preview_failed);
                return true;
            }
        });
        videoPreview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion makes the video preview loop until it is closed.
                mp.start();
            }
        });

        cancelPreviewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mBtnRecord.setVisibility(View.VISIBLE);
                setShotControlsVisible(true);
                previewLayout.setVisibility(View.INVISIBLE);
                if (videoPreview.getVisibility() == View.VISIBLE) {
                    videoPreview.setVisibility(View.GONE);
                    videoPreview.stopPlayback();
                    Analytics.log("Operation", "Action_Video_Preview_Cancel");
                } else {
                    Analytics.log("Operation", "Action_Photo_Preview_Cancel");
                }
            }
        });

        // Photos are saved at once, with the watermark unless it was removed, and open
        // ShareActivity for a result; videos are copied in the background and open ShareActivity
        // directly; in both cases the preview closes after 300 ms.
        saveResultButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FeedbackManager.getInstance().onResultSaved();
                if (photoPreview.getVisibility() == View.VISIBLE) {

                    if (photoPreview.getDrawable() instanceof BitmapDrawable) {
                        Bitmap src = ((BitmapDrawable) photoPreview.getDrawable()).getBitmap();

                        if (src != null) {
                            // Files are named by the current time in milliseconds inside the app's
                            // save directory.
                            String filePath = AppStorage.getSaveDir() + "/" + System.currentTimeMillis() + ".jpg";
                            // The watermark drawable is drawn onto the bitmap through
                            // ImageSaver.addWatermark with 2 dp and 4 dp as its offset arguments;
                            // once removed, the source bitmap is saved unchanged.
                            Bitmap dst = !watermarkRemoved && photoPreview.getDrawable() != null
                                && src != null ? ImageSaver.addWatermark(src, BitmapFactory.decodeResource(
                                getResources(), R.drawable.watermark),
                                ScreenUtils.dp2px(2), ScreenUtils.dp2px(4)) : src;
                            // Saved on the UI thread before the share screen starts.
                            ImageSaver.save(dst, filePath);

                            Intent intent = new Intent(
                                MainActivity.this, ShareActivity.class);
                            intent.putExtra("video_play_path", filePath);
                            intent.putExtra("ext_from", 0);
                            intent.putExtra("ext_sticker", stickerRenderer.getStickerName());
                            // Only this path starts ShareActivity for a result, so only photo
                            // saves can lead to checkResultAdDisplay.
                            startActivityForResult(intent, 1000);
                            Toast.makeText(MainActivity.this, R.string.photo_saved, Toast.LENGTH_LONG).show();

                            Analytics.logWithLabel("Operation", "Action_Photo_Preview_Saved", buildAnalyticsTag());

                        }
                    }
                } else {
                    String actualFilePath = AppStorage.getSaveDir() + "/" + System.currentTimeMillis() + ".mp4";
                    Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
                    intent.putExtra("video_play_path", recordedVideoPath);
                    intent.putExtra("ext_from", 0);
                    intent.putExtra("ext_sticker", stickerRenderer.getStickerName());
                    intent.putExtra("actual_file_path", actualFilePath);
                    intent.putExtra("rm_watermark", watermarkRemoved);

                    // The copy runs in the background, so ShareActivity gets the original
                    // recording path, the gallery copy path and the watermark flag rather than
                    // waiting for the copy.
                    saveToGallery(recordedVideoPath, actualFilePath);
                    startActivity(intent);
                    Toast.makeText(MainActivity.this, R.string.video_saved, Toast.LENGTH_LONG).show();
                    Analytics.logWithLabel("Operation", "Action_Video_Preview_Saved", buildAnalyticsTag());
                }

                // The preview stays visible for 300 ms after saving before the shooting controls
                // return.
                saveResultButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        previewLayout.setVisibility(View.INVISIBLE);
                        if (videoPreview.getVisibility() == View.VISIBLE) {
                            videoPreview.setVisibility(View.GONE);
                        }
                        mBtnRecord.setVisibility(View.VISIBLE);
                        setShotControlsVisible(true);
                    }
                }, 300);

            }
        });
    }

    /**
     * Copies on a TaskExecutor thread, then scans the new file so the media store lists it.
     */
    private void saveToGallery(final String sourcePath, final String outputPath) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileUtils.copy(sourcePath, outputPath);
                FileUtils.scanFile(getApplicationContext(), outputPath);
            }
        });
    }


    /**
     * Places the buttons for the current ratio: white controls with the watermark button 112 dp
     * above the photo's bottom for 16:9, otherwise grey and red controls with the photo 90 dp down
     * for 1:1, 48 dp for other ratios, or 0 with a navigation bar.
     */
    private void showPhotoPreview(Bitmap bitmap) {
        if (previewLayout == null) {
            initPreviewViews();
        }

        RelativeLayout.LayoutParams watermarkParams = (RelativeLayout.LayoutParams) watermarkButton
            .getLayoutParams();
        if (currentRatio == AspectRatio.RATIO_16_9) {
            cancelPreviewButton.setImageResource(R.drawable.cancel_preview_white);
            saveResultButton.setImageResource(R.drawable.save_result_white);
            watermarkParams.bottomMargin = ScreenUtils.dp2px(112);
            watermarkParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                R.id.img_photo_preview);
            watermarkButton.setLayoutParams(watermarkParams);
        } else {
            // 显示的图片之上，还有去水印的按钮
            RelativeLayout.LayoutParams photoParams = (RelativeLayout.LayoutParams) photoPreview
                .getLayoutParams();
            if (currentRatio == AspectRatio.RATIO_1_1) {
                photoParams.topMargin = ScreenUtils.dp2px(90);
            } else {
                photoParams.topMargin = ScreenUtils.dp2px(48);
            }
            if (ScreenUtils.hasNavigationBar()) {
                photoParams.topMargin = 0;
            }
            photoPreview.setLayoutParams(photoParams);

            cancelPreviewButton.setImageResource(R.drawable.cancel_preview_grey);
            saveResultButton.setImageResource(R.drawable.save_result_red);
            watermarkParams.bottomMargin = ScreenUtils.dp2px(8);
            watermarkParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                R.id.img_photo_preview);
            watermarkButton.setLayoutParams(watermarkParams);
        }

        previewLayout.setVisibility(View.VISIBLE);
        photoPreview.setVisibility(View.VISIBLE);
        videoPreview.setVisibility(View.INVISIBLE);
        photoPreview.setImageBitmap(bitmap);

        Analytics.log("Operation", "Action_Preview_Photo");
    }

    /**
     * Uses the same button styles as the photo preview; the video path is set and playback started
     * 500 ms after the preview becomes visible.
     */
    private void showVideoPreview(final String path) {
        if (previewLayout == null) {
            initPreviewViews();
        }

        RelativeLayout.LayoutParams watermarkParams = (RelativeLayout.LayoutParams) watermarkButton
            .getLayoutParams();
        if (currentRatio == AspectRatio.RATIO_16_9) {
            cancelPreviewButton.setImageResource(R.drawable.cancel_preview_white);
            saveResultButton.setImageResource(R.drawable.save_result_white);
            watermarkParams.bottomMargin = ScreenUtils.dp2px(112);
            watermarkParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                R.id.vv_preview);
            watermarkButton.setLayoutParams(watermarkParams);
        } else {
            cancelPreviewButton.setImageResource(R.drawable.cancel_preview_grey);
            saveResultButton.setImageResource(R.drawable.save_result_red);
            watermarkParams.bottomMargin = ScreenUtils.dp2px(8);
            watermarkParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                R.id.vv_preview);
            watermarkButton.setLayoutParams(watermarkParams);
        }

        previewLayout.setVisibility(View.VISIBLE);
        photoPreview.setVisibility(View.INVISIBLE);
        videoPreview.setVisibility(View.VISIBLE);

        previewLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoPreview.setVideoPath(path);
                videoPreview.start();
            }
        }, 500);

        Analytics.log("Operation", "Action_Preview_Video");
    }

    /**
     * Fades the tip text from alpha 0 to 1 and back to 0 over 2500 ms, reaching full opacity at
     * the 1250 ms midpoint; the text is set again on every animation frame.
     */
    private void showFilterName(final String name) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                filterNameTipsTxt.setText(name);
                filterNameTipsTxt.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        animator.setDuration(2500);
        animator.start();
    }


    /** 结果页返回时展示的广告弹框 */
    private WatermarkTaskDialog resultQuitDialog;

    /** 广告成功获取返回 */
    @Override
    public void onAdLoaded(AdUnit adUnit) {
        // The result-quit ad is shown as soon as it loads, and the show count and show time are
        // saved to preferences; the watermark ad is only marked ready for showWatermarkAd.
        if (adUnit == resultQuitAd) {
            // 结果页返回广告
            if (resultQuitDialog == null) {
                resultQuitDialog = new WatermarkTaskDialog(this, false, resultQuitAd);
            }
            resultQuitDialog.show();

            resultAdShowCount++;
            // currentTime was set by the last checkResultAdDisplay call, so the recorded time is
            // that of the check that led to this load.
            resultAdLastShown = currentTime;// 记录当前显示广告的时间
            // 更新cache中显示广告的次数
            Prefs.putInt("pref_result_quit_ad_count", resultAdShowCount);
            // 更新cache中当前显示广告的时间
            Prefs.putLong("pref_result_quit_ad_time", resultAdLastShown);
            Analytics.log("Operation", "Action_Ad_ResultBack_Show");
        } else if (adUnit == watermarkAd) {
            watermarkAdReady = true;
        }

    }

    /** 广告获取失败 */
    @Override
    public void onAdError(AdUnit adUnit, AdError error) {

    }

    /** 广告被点击 */
    @Override
    public void onAdClicked(AdUnit adUnit) {
        // Clicks are only logged, separately for each ad unit.
        if (adUnit == homeInterstitialAd) {
            Analytics.log("Operation", "Action_Ad_HomeIntersti_Click");
        } else if (adUnit == resultQuitAd) {
            Analytics.log("Operation", "Action_Ad_ResultBack_Click");
        } else if (adUnit == watermarkAd) {
            Analytics.log("Operation", "Action_Ad_Watermark_Click");
        }
    }

    /** 结果退出广告展示的时间间隔 */
    private static final long RESULT_AD_INTERVAL_TIME = 20 * 60 * 1000L;// 20分钟

    /** 24小时的时间跨度 */
    private static final long RESULT_QUITAD_RESET_TIME = 24 * 60 * 60 * 1000L;// 1天

    /** 已显示广告的数量 */
    private int resultAdShowCount = 0;
    /** 上次显示广告的时间戳 */
    private long resultAdLastShown = 0;
    /** 当前的时间戳 */
    private long currentTime = 0;
    /** 结果页退出广告 */
    private AdUnit resultQuitAd;

    /**
     * Worked cases: a saved time 25 hours old, or none at all, resets both counts and loads; a
     * count of 2 with the last show 30 minutes ago loads; a count of 3 within the day does
     * nothing.
     */
    private void checkResultAdDisplay() {
        currentTime = System.currentTimeMillis();
        // 广告展示逻辑如下
        // 1. 距上次展示超过24小时，计数器和展示时间清零，并请求广告。
        // 2. 24小时内，展示计数等于3则什么都不做。
        // 3. 24小时内，展示计数在1到2之间且距上次展示超过20分钟，则请求广告。
        // 4. 否则读取缓存中的计数：为0直接请求广告，小于3且距上次展示超过20分钟也请求广告。
        if (resultAdLastShown == 0) {
            // The last show time is read from preferences only while the field is 0, as in a fresh
            // activity instance.
            resultAdLastShown = Prefs.getLong("pref_result_quit_ad_time", 0L);
        }
        long timeDifference = currentTime - resultAdLastShown;
        if (timeDifference > RESULT_QUITAD_RESET_TIME) {
            // 相差时间超过24小时，重新计数
            resultAdShowCount = 0;
            resultAdLastShown = 0;
            // 清空缓存中的数据
            Prefs.putInt("pref_result_quit_ad_count", 0);
            Prefs.putLong("pref_result_quit_ad_time", 0L);
            resultQuitAd.load();
            return;
        }
        // In-memory count 3 ends the check until a full day has passed since the last show.
        if (resultAdShowCount == 3) {
            // 已显示3次，直接退出
            return;
        }
        if (resultAdShowCount > 0 && resultAdShowCount < 3 && timeDifference > RESULT_AD_INTERVAL_TIME) {
            resultQuitAd.load();
        } else {
            // Also reached when the count is 1 or 2 but 20 minutes have not passed; re-reading the
            // saved count then loads only if that count is 0, or below 3 with more than 20 minutes
            // elapsed.
            resultAdShowCount = Prefs.getInt("pref_result_quit_ad_count", 0);// 查看缓存中是否有展示的信息
            if (resultAdShowCount == 0) {
                // 缓存中没有展示过广告的记录，直接拉取广告
                resultQuitAd.load();
            } else if (resultAdShowCount < 3 && timeDifference > RESULT_AD_INTERVAL_TIME) {
                // 如果 < 3次，和 > 20分钟之后，则加载广告
                resultQuitAd.load();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When FeedbackManager takes the back key, super.onKeyDown is skipped and false is
        // returned.
        if (keyCode == KeyEvent.KEYCODE_BACK && FeedbackManager.getInstance().handleBackKey(this)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 去水印
    private boolean watermarkAdReady;
    private AdUnit watermarkAd;

    /**
     * Does nothing once the watermark is removed; shows the task dialog, built once, if the ad has
     * loaded, otherwise shows the network unavailable toast.
     */
    private void showWatermarkAd() {
        if (watermarkRemoved) {
            return;
        }

        if (watermarkAdReady) {
            if (watermarkDialog == null) {
                watermarkDialog = new WatermarkTaskDialog(this, watermarkAd);
            }
            watermarkDialog.show();
            Analytics.log("Operation", "Action_Ad_Watermark_Show");
        } else {
            Toaster.showLong(R.string.network_unavailable);
        }
    }

    /**
     * Clears cameraPaused so later onResume calls also reopen the camera, then opens it now.
     */
    @Override
    public void onCameraRetry() {
        cameraPaused = false;
        resumeCamera();
    }

}
