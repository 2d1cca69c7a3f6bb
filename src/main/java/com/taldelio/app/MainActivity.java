/*
 * Hosts a native game engine behind a launcher screen built entirely in code. At start a worker
 * thread extracts bundled assets into app storage and checks whether a game folder copied earlier
 * still matches its copy manifest. A folder picked through the storage access framework is
 * validated, copied file by file through temporary names with a size manifest written last, and
 * only then does PLAY become enabled. Once started, the engine draws on a SurfaceView and receives
 * touch, key, gyroscope and typed-text input from this activity. A 250 ms main-thread poller shows
 * or hides the soft keyboard and the floating buttons from engine state, and a watcher thread
 * closes the app when the running game quits.
 */
package com.taldelio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.lorvolin.port135565.Entry;

/**
 * Activity that doubles as the SurfaceHolder callback, so surface creation, resize and destruction
 * drive the engine directly. Its fields are shared between the UI thread and several worker
 * threads: asset preparation, folder copy, log export and the quit watcher.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "TaldeLio";
    /**
     * Request code for the folder picker; onActivityResult acts only on results carrying this
     * value.
     */
    private static final int REQUEST_SELECT_GAME_FOLDER = 2001;
    /**
     * Request code passed with the runtime storage permission request made in onCreate.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 1002;
    /**
     * Becomes part of the marker file name ".installed_" + value in the files directory, so
     * changing it makes prepareAssetsAndStart find no marker and run a full re-extraction on the
     * next start.
     */
    private static final String ASSET_VERSION = "v22_perm_on_start";
    /**
     * Private preferences file; the only key shown holds the renderer choice written by
     * setRendererBackend and read back in onCreate.
     */
    private static final String PREFS_NAME = "projectigi_prefs";
    private static final String PREF_RENDERER_BACKEND = "renderer_backend";
    // Sidecar copy manifest inside Project IGI 2/ listing every file the picker
    // copy produced as <relative path TAB expected byte size>; consulted by
    // checkExistingGameFolder so truncated copies are never treated as valid.
    private static final String COPY_MANIFEST_NAME = ".projectigi_copy_manifest";
    /**
     * Suffix for in-progress writes: game files and the manifest are first written as name +
     * suffix and then renamed, so an interrupted copy never leaves a partial file under a name
     * listed in the manifest.
     */
    private static final String COPY_TMP_SUFFIX = ".tmpcopy";
    /**
     * Opened through openSocialUrl by the floating repository button, which appears only on the
     * credits screen.
     */
    private static final String GITHUB_URL = "https://code.example/sample-dev/port-repo";
    /**
     * Used by the first entry of the socials dialog built in showSocialsPopup.
     */
    private static final String DISCORD_URL = "https://chat.example/invite/abc123";
    /**
     * Used by the second entry of the socials dialog.
     */
    private static final String REDDIT_URL = "https://forum.example/user/sample_dev";

    /**
     * Views are created in onCreate and stacked in rootLayout in this order: game surface, hidden
     * text field, splash panel, then the floating buttons; a FrameLayout draws later children on
     * top, so the buttons stay above both panel and game.
     */
    private FrameLayout rootLayout;
    private SurfaceView surfaceView;
    private FrameLayout splashLayout;
    private ProgressBar progressBar;
    private TextView statusText;
    private Button selectFolderBtn;
    private Button playBtn;
    private Button vulkanBtn;
    private Button webGpuBtn;
    /**
     * Holds either "vulkan" or "webgpu" and nothing else, because both onCreate and
     * setRendererBackend normalize the value; startGameWithHolder passes it to the engine as a
     * flag, e.g. "-webgpu".
     */
    private String rendererBackend = "vulkan";

    private boolean isExtracted = false;
    /**
     * Written by updatePlayButtonState on the calling thread and read by onPlayButtonClicked, so
     * the click guard follows the latest verification result even before the button restyle has
     * run.
     */
    private boolean isGameFolderVerified = false;
    /**
     * Set under the lock in startGameWithHolder and cleared there when the native start fails; it
     * gates input forwarding, the gyro listener, keyboard handling and the floating-button probes.
     */
    private boolean isGameStarted = false;
    /**
     * Latest holder from surfaceCreated, cleared in surfaceDestroyed; launchGameNow can start the
     * engine only while it is non-null.
     */
    private SurfaceHolder pendingHolder = null;
    // Copy-progress accounting for the game folder copy: total bytes come from
    // DocumentFile.length() before copying starts, done-bytes accumulate in the
    // stream-copy loop, and the progress bar is updated at most every 150 ms.
    private long copyTotalBytes = 0;
    private long copyDoneBytes = 0;
    /**
     * One "relative path TAB size" line per source file, e.g. "missions/a.res\t4096", appended by
     * copyDocumentTree in traversal order; it is replaced with a new builder before each copy and
     * persisted only by writeCopyManifest.
     */
    private StringBuilder copyManifest = new StringBuilder();
    /**
     * Uptime of the last progress push; reset to 0 before a copy so the first report is not
     * throttled.
     */
    private long lastProgressUiMs = 0;

    private SensorManager sensorManager;
    private Sensor gyroSensor;
    private SensorEventListener gyroListener;
    /**
     * Timestamp of the previous gyro event; 0 means no baseline yet, and onPause resets it so the
     * first event after a resume only sets a new baseline.
     */
    private long lastGyroTimestampNs = 0;
    /**
     * Counters reported once per second by the gyro listener: events received versus events passed
     * on to the engine.
     */
    private long gyroEventCount = 0;
    private long gyroForwardedCount = 0;
    private long lastGyroLogMs = 0;

    private EditText hiddenInput;
    // The field's text that the engine has already received; the watcher and hideSoftKeyboard use it.
    private final String[] lastText = {""};
    /**
     * Main-looper handler that reruns imePoller every 250 ms until onDestroy removes it.
     */
    private Handler imeHandler;
    private Runnable imePoller;
    /**
     * Records whether this activity last asked for the keyboard, not whether an IME is really on
     * screen; updateImeVisibility acts only when the wanted state differs from it.
     */
    private boolean imeShown = false;
    private ImageButton socialsButton;
    private AlertDialog socialsDialog;
    /**
     * Each "Shown" flag mirrors the current visibility of its button, so the poller calls
     * setVisibility only when the wanted state changes.
     */
    private boolean socialsButtonShown = false;
    private Button githubButton;
    private boolean githubButtonShown = false;
    private Button loadGameButton;
    private boolean loadGameButtonShown = false;
    /**
     * True between onResume and onPause; the quit watcher closes the app only while this is set.
     */
    private boolean isResumed = false;
    /**
     * Volatile because the quit watcher thread reads these flags while the UI thread writes them;
     * gameQuitRequested is set by the watcher and read in onDestroy.
     */
    private volatile boolean quitWatcherStopped = false;
    private Thread quitWatcherThread = null;
    private volatile boolean gameQuitRequested = false;

    /**
     * Builds the whole launcher UI in code, then hands asset extraction to a worker thread so the
     * UI shows at once. The views must exist before that thread calls runOnUiThread on statusText
     * and playBtn, which is why the thread is started last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Entry.show(this);

        // The engine size is also forced to width >= height in startGameWithHolder and
        // surfaceChanged, so the orientation lock and the size math agree.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        
        // Keeps the display awake and requests sustained performance for the lifetime of this
        // window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSustainedPerformanceMode(true);

        String gameDir = getFilesDir().getAbsolutePath();

        if (savedInstanceState != null) {
            try {
                savedInstanceState.getString("engine_mode");
            } catch (Throwable t) {
                Log.w(TAG, "Safe savedInstanceState extra read bypassed.");
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String mapName = extras.getString("map_name");
                    if (mapName == null) {
                        Log.d(TAG, "map_name intent string is null, using fallback game directory: " + gameDir);
                    }
                    extras.getString("game_dir");
                } else {
                    Log.w(TAG, "Intent bundle is null, explicitly falling back to default string.");
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failed to parse intent bundle safely.", t);
            }
        }

        // Permission dialogs are asynchronous, so the rest of onCreate continues while the request
        // is pending.
        requestStoragePermissionsOnStart();
        // Any stored value other than "webgpu", including a missing one, falls back to "vulkan".
        rendererBackend = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(PREF_RENDERER_BACKEND, "vulkan");
        if (!"webgpu".equals(rendererBackend)) rendererBackend = "vulkan";

        // Root container
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        // 1. Full screen SurfaceView at the bottom for the game
        surfaceView = new SurfaceView(this);
        // Requests a 32-bit RGBA surface; registering this activity as callback ties surface
        // lifetime to the engine calls below.
        surfaceView.getHolder().setFormat(android.graphics.PixelFormat.RGBA_8888);
        surfaceView.getHolder().addCallback(this);
        // Touches on the surface go through the activity's own onTouchEvent, which returns false
        // and forwards nothing until the game has started.
        surfaceView.setOnTouchListener((v, event) -> {
            return onTouchEvent(event);
        });

        FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.addView(surfaceView, surfaceParams);

        // Wire gyro listener, IME controller, and hidden text field
        setupGyroAndKeyboard();

        // 2. Setup the main Launcher Control Panel overlay
        splashLayout = new FrameLayout(this);
        splashLayout.setBackgroundColor(Color.rgb(8, 16, 30)); // Dark blue background under background images

        // Load the launcher background image from assets safely
        String[] bgPaths = {
            "public/Assets/menu_images/igi2-loading.png"
        };
        // Tries each candidate path in order and keeps the first that decodes; a missing or
        // undecodable asset is skipped, and with none found the panel sits on the plain background
        // colour.
        Bitmap bgBitmap = null;
        for (String path : bgPaths) {
            try (InputStream is = getAssets().open(path)) {
                bgBitmap = BitmapFactory.decodeStream(is);
                if (bgBitmap != null) {
                    Log.i(TAG, "Loaded launcher background from: " + path);
                    break;
                }
            } catch (Exception ignored) {}
        }

        if (bgBitmap != null) {
            ImageView bgImageView = new ImageView(this);
            bgImageView.setImageBitmap(bgBitmap);
            bgImageView.setScaleType(ImageView.ScaleType.FIT_XY); // Stretch limits to edges
            FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            splashLayout.addView(bgImageView, bgParams);
        }

        // Factor from dp to pixels used for every size below; e.g. 32 dp at density 2.75 becomes
        // (int)88.0 = 88 px.
        float density = getResources().getDisplayMetrics().density;

        LinearLayout panelLayout = new LinearLayout(this);
        panelLayout.setOrientation(LinearLayout.VERTICAL);
        panelLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        panelLayout.setPadding((int)(32*density), (int)(16*density), (int)(32*density), (int)(16*density));

        // Panel background with a hairline border
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.rgb(8, 16, 30));
        panelBg.setStroke((int)(1*density), Color.rgb(80, 160, 255));
        panelBg.setCornerRadius(10*density);
        panelLayout.setBackground(panelBg);

        // Fixed panel width centered on the screen, scaled for mobile phone screens
        float screenWidthDp = getResources().getDisplayMetrics().widthPixels / density;
        // Width is the smaller of 540 dp and the screen width minus 32 dp: a 2400 px wide screen
        // at density 3 is 800 dp, so 540 dp = 1620 px; a 360 dp screen gives 328 dp.
        int panelWidthDp = (int)Math.min(540, screenWidthDp - 32);
        int panelWidthPx = (int)(panelWidthDp * density);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                panelWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.CENTER;

        // Title
        TextView titleText = new TextView(this);
        titleText.setTextColor(Color.rgb(80, 160, 255));
        titleText.setTextSize(18);
        titleText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        titleText.setLetterSpacing(0.12f);
        titleText.setGravity(Gravity.CENTER);
        titleText.setText("I.G.I. 2: COVERT STRIKE");
        panelLayout.addView(titleText);

        // Subtitle
        TextView subtitleText = new TextView(this);
        subtitleText.setTextColor(Color.rgb(170, 195, 225));
        subtitleText.setTextSize(12);
        subtitleText.setTypeface(Typeface.MONOSPACE);
        subtitleText.setGravity(Gravity.CENTER);
        subtitleText.setPadding(0, (int)(4*density), 0, (int)(8*density));
        subtitleText.setText("AUTHENTIC GAME FILES REQUIRED");
        panelLayout.addView(subtitleText);

        panelLayout.addView(makeHairline(density));

        // Two-column control row: game folder actions left, renderer choice right
        LinearLayout controlRow = new LinearLayout(this);
        controlRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams controlRowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        controlRowParams.bottomMargin = (int)(4*density);
        panelLayout.addView(controlRow, controlRowParams);

        LinearLayout folderColumn = new LinearLayout(this);
        folderColumn.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 on both columns splits the row evenly; the 16 dp right margin
        // separates the folder column from the renderer column.
        LinearLayout.LayoutParams folderParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        folderParams.rightMargin = (int)(16*density);
        controlRow.addView(folderColumn, folderParams);

        folderColumn.addView(makeSectionHeader("GAME FOLDER", density, 0));

        // Starts indeterminate; processAndCopyGameFolder switches it to a 0–100 scale once the
        // total byte count is known.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(80, 160, 255)));
        // On Q and later the indeterminate drawable also gets the accent colour through a blend
        // filter; older versions only get the progress tint set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressBar.getIndeterminateDrawable().setColorFilter(
                new BlendModeColorFilter(Color.rgb(80, 160, 255), BlendMode.SRC_IN));
        }
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(5 * density));
        pbParams.bottomMargin = (int)(6 * density);
        folderColumn.addView(progressBar, pbParams);

        statusText = new TextView(this);
        statusText.setTextColor(Color.rgb(110, 160, 210));
        statusText.setTextSize(12);
        statusText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        statusText.setGravity(Gravity.START);
        statusText.setPadding(0, 0, 0, (int)(6*density));
        statusText.setText("INITIALIZING SYSTEM ASSEMBLIES...");
        folderColumn.addView(statusText);

        selectFolderBtn = new Button(this);
        selectFolderBtn.setText("SELECT GAME FOLDER");
        selectFolderBtn.setTextSize(12);
        selectFolderBtn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        selectFolderBtn.setTextColor(Color.WHITE);
        GradientDrawable selBg = new GradientDrawable();
        selBg.setColor(Color.rgb(20, 35, 60));
        selBg.setStroke((int)(1.5f*density), Color.rgb(80, 160, 255));
        selBg.setCornerRadius(6*density);
        selectFolderBtn.setBackground(selBg);
        LinearLayout.LayoutParams selParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(48 * density));
        // Opens the system tree picker; the chosen folder comes back through onActivityResult.
        selectFolderBtn.setOnClickListener(v -> openGameFolderPicker());
        folderColumn.addView(selectFolderBtn, selParams);

        LinearLayout rendererColumn = new LinearLayout(this);
        rendererColumn.setOrientation(LinearLayout.VERTICAL);
        controlRow.addView(rendererColumn, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        rendererColumn.addView(makeSectionHeader("RENDERER", density, 0));

        vulkanBtn = new Button(this);
        vulkanBtn.setText("VULKAN");
        vulkanBtn.setTextSize(12);
        vulkanBtn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        LinearLayout.LayoutParams vulkanParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(48 * density));
        vulkanParams.bottomMargin = (int)(8 * density);
        // Each renderer button stores and restyles the choice; a running engine keeps the backend
        // it was started with, since the value is read only in startGameWithHolder.
        vulkanBtn.setOnClickListener(v -> setRendererBackend("vulkan"));
        rendererColumn.addView(vulkanBtn, vulkanParams);

        webGpuBtn = new Button(this);
        webGpuBtn.setText("WEBGPU");
        webGpuBtn.setTextSize(12);
        webGpuBtn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        LinearLayout.LayoutParams webGpuParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(48 * density));
        webGpuBtn.setOnClickListener(v -> setRendererBackend("webgpu"));
        rendererColumn.addView(webGpuBtn, webGpuParams);
        // Run only after both renderer buttons exist, since updateRendererButtons returns early
        // while either is null.
        updateRendererButtons();

        panelLayout.addView(makeSectionHeader("PLAY", density, 12));

        // PLAY button — starts disabled because a copied game folder is mandatory.
        playBtn = new Button(this);
        playBtn.setText("PLAY");
        playBtn.setTextSize(13);
        playBtn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        LinearLayout.LayoutParams playBtnParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (int)(48 * density));
        // The click is routed through onPlayButtonClicked, which rechecks isGameFolderVerified
        // rather than trusting the enabled state.
        playBtn.setOnClickListener(v -> onPlayButtonClicked());
        panelLayout.addView(playBtn, playBtnParams);

        splashLayout.addView(panelLayout, panelParams);

        FrameLayout.LayoutParams splashParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.addView(splashLayout, splashParams);

        // Added after the splash panel so these buttons draw above it; the repository and
        // load-game buttons start hidden and are shown only by the poller.
        setupSocialsButton();
        setupGithubButton();
        setupLoadGameButton();

        setContentView(rootLayout);
        // PLAY starts disabled; only a passing check in prepareAssetsAndStart or a completed
        // folder copy enables it.
        updatePlayButtonState(false);
        applyImmersiveMode();

        // Run asset setup in a background thread
        new Thread(this::prepareAssetsAndStart).start();
    }

    /**
     * From API 33 (TIRAMISU) on, returns without asking. Below that, both permissions are
     * requested together as soon as either one is missing, e.g. read granted but write denied
     * still requests both.
     */
    private void requestStoragePermissionsOnStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        };

        boolean needsRequest = false;
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                needsRequest = true;
                break;
            }
        }

        if (needsRequest) {
            requestPermissions(permissions, REQUEST_STORAGE_PERMISSIONS);
        }
    }

    // One gate for the PLAY button: it is enabled only once a
    // copy-manifest-verified game folder is present.
    private void updatePlayButtonState(boolean ready) {
        // Sets the flag on the calling thread and posts the restyle to the UI thread; the copy
        // failure path calls this from a worker thread.
        isGameFolderVerified = ready;
        float density = getResources().getDisplayMetrics().density;
        runOnUiThread(() -> {
            playBtn.setEnabled(ready);
            GradientDrawable playBg = new GradientDrawable();
            playBg.setCornerRadius(6*density);
            if (ready) {
                playBg.setColor(Color.rgb(80, 160, 255));
                playBg.setStroke((int)(2*density), Color.rgb(190, 215, 255));
                playBtn.setTextColor(Color.BLACK);
            } else {
                playBg.setColor(Color.rgb(38, 44, 56));
                playBg.setStroke((int)(1*density), Color.rgb(65, 75, 95));
                playBtn.setTextColor(Color.rgb(150, 165, 190));
            }
            playBtn.setBackground(playBg);
        });
    }

    /**
     * Normalizes the argument, persists it with apply (an asynchronous write) and restyles both
     * buttons.
     */
    private void setRendererBackend(String backend) {
        rendererBackend = "webgpu".equals(backend) ? "webgpu" : "vulkan";
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(PREF_RENDERER_BACKEND, rendererBackend)
                .apply();
        updateRendererButtons();
    }

    private void updateRendererButtons() {
        if (vulkanBtn == null || webGpuBtn == null) return;
        float density = getResources().getDisplayMetrics().density;
        // Exactly one of the two buttons gets the selected style, because rendererBackend holds
        // one of just these two values.
        styleRendererButton(vulkanBtn, "vulkan".equals(rendererBackend), density);
        styleRendererButton(webGpuBtn, "webgpu".equals(rendererBackend), density);
    }

    /**
     * The selected style uses the bright fill and black text; unselected uses the dark fill, a
     * thin grey stroke and muted text.
     */
    private void styleRendererButton(Button btn, boolean selected, float density) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(6*density);
        if (selected) {
            bg.setColor(Color.rgb(80, 160, 255));
            bg.setStroke((int)(2*density), Color.rgb(190, 215, 255));
            btn.setTextColor(Color.BLACK);
        } else {
            bg.setColor(Color.rgb(20, 35, 60));
            bg.setStroke((int)(1*density), Color.rgb(65, 75, 95));
            btn.setTextColor(Color.rgb(150, 175, 190));
        }
        btn.setBackground(bg);
    }

    /**
     * Runs on a worker thread. A missing version marker triggers a clean extraction of bundled
     * assets into the files directory; an existing marker only resyncs. It then checks for a
     * verified game folder and updates PLAY. An extraction failure returns before that check, so
     * PLAY stays disabled until a later start succeeds.
     */
    private void prepareAssetsAndStart() {
        File baseDir = getFilesDir();
        // With the current constant this gives ".installed_" + ASSET_VERSION, one marker per asset
        // version.
        String markerName = ".installed_" + ASSET_VERSION;
        File marker = new File(baseDir, markerName);

        if (!marker.exists()) {
            runOnUiThread(() -> statusText.setText("Extracting system assemblies..."));
            Log.i(TAG, "Extracting managed assets to " + baseDir.getAbsolutePath());
            
            try {
                // Clear previously extracted folders
                deleteRecursively(new File(baseDir, "managed"));
                deleteRecursively(new File(baseDir, "Assets"));

                AssetManager assetManager = getAssets();
                File managedRoot = new File(baseDir, "managed");
                
                // Copy managed assemblies out of APK
                copyAssetFolder(assetManager, "managed", managedRoot);
                
                // Copy engine UI image assets out of APK
                File assetsRoot = new File(baseDir, "Assets");
                copyAssetFolder(assetManager, "public/Assets", assetsRoot);
                
                // Copy engine UI image assets inside managed dir too
                File managedAssetsDir = new File(managedRoot, "Assets");
                copyAssetFolder(assetManager, "public/Assets", managedAssetsDir);
                
                // The same library file is placed in four directories; copySingleAssetSafe ignores
                // any failure, so a missing copy does not abort extraction.
                File[] targets = new File[]{baseDir, assetsRoot, managedRoot, managedAssetsDir};
                for (File target : targets) {
                    copySingleAssetSafe("managed/libopenal.so", new File(target, "libopenal.so"));
                }
                
                // The marker is written only after every copy succeeded, so a failed or
                // interrupted extraction runs in full again on the next start.
                marker.createNewFile();
                Log.i(TAG, "Managed assemblies extraction completed.");
            } catch (Exception e) {
                Log.e(TAG, "Managed extraction error", e);
                runOnUiThread(() -> statusText.setText("Extraction error: " + e.getMessage()));
                return;
            }
        } else {
            // Perform a fast sync in case someone wiped data partially
            try {
                // The managed tree is copied over every start, overwriting files in place; the two
                // Assets trees are copied only when their directory is missing entirely.
                File managedRoot = new File(baseDir, "managed");
                copyAssetFolder(getAssets(), "managed", managedRoot);
                File assetsRoot = new File(baseDir, "Assets");
                File managedAssetsDir = new File(managedRoot, "Assets");
                if (!assetsRoot.exists()) copyAssetFolder(getAssets(), "public/Assets", assetsRoot);
                if (!managedAssetsDir.exists()) copyAssetFolder(getAssets(), "public/Assets", managedAssetsDir);
            } catch (Exception e) {
                Log.w(TAG, "Managed sync error", e);
            }
        }

        // Ensure Splash Background image is present in assets
        copySingleAssetSafe("public/Assets/menu_images/igi2-loading-title.jpg", new File(new File(baseDir, "Assets"), "menu_images/igi2-loading-title.jpg"));

        // Reached after either branch unless the first-extraction branch failed and returned.
        isExtracted = true;
        // Evaluated on this worker thread because it lists the folder and reads the manifest and
        // archive headers from disk.
        boolean gameReady = checkExistingGameFolder();
        runOnUiThread(() -> {
            if (gameReady) {
                statusText.setText("GAME FILES VERIFIED & READY!");
                updatePlayButtonState(true);
            } else {
                statusText.setText("SELECT GAME FOLDER TO CONTINUE");
                updatePlayButtonState(false);
            }
        });
    }

    /**
     * Counts top-level entries whose lower-cased name equals one of the five expected names; each
     * entry counts at most once. E.g. entries "Common", "MISSIONS" and "readme.txt" give 2, enough
     * to go on to the manifest check.
     */
    private boolean checkExistingGameFolder() {
        File baseDir = getFilesDir();
        File existingGameFolder = new File(baseDir, "Project IGI 2");
        if (existingGameFolder.exists() && existingGameFolder.isDirectory()) {
            String[] requiredSubfolders = {"common", "missions", "menusystem", "language", "igi2.exe"};
            int matchesCount = 0;
            File[] children = existingGameFolder.listFiles();
            // listFiles returns null when the directory cannot be listed; that counts as not
            // ready.
            if (children == null) return false;
            for (File child : children) {
                String childName = child.getName().toLowerCase();
                for (String sub : requiredSubfolders) {
                    if (childName.equals(sub)) {
                        matchesCount++;
                        break;
                    }
                }
            }
            // At least 2 of the expected entries, as the picker asks, plus a matching copy manifest
            if (matchesCount >= 2 && copyManifestMatches(existingGameFolder)) {
                return true;
            }
        }
        return false;
    }

    // Re-checks every file the picker copy produced against the sidecar copy
    // manifest. Any expected-size mismatch or a .res/.mef/.fnt archive whose
    // header declares more bytes than the file holds means the folder must be
    // run through the picker again rather than trusted. A folder with no
    // manifest is also rejected.
    private boolean copyManifestMatches(File gameFolder) {
        // The rules below make the check fail closed: a missing manifest, a malformed line, a
        // wrong size, a detected truncation or a read error all return false at once.
        File manifestFile = new File(gameFolder, COPY_MANIFEST_NAME);
        if (!manifestFile.isFile()) {
            Log.i(TAG, "No copy manifest; game folder predates verification and must be re-selected.");
            return false;
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(manifestFile), StandardCharsets.UTF_8))) {
            String line;
            int verifiedFiles = 0;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                // Splits on the last tab, so the size is whatever follows it; a tab at index 0
                // (empty path) or no tab at all rejects the manifest.
                int tab = line.lastIndexOf('\t');
                if (tab <= 0) {
                    return false;
                }

                String relativePath = line.substring(0, tab);
                long expectedSize;
                try {
                    // E.g. "missions/a.res\t4096" gives path "missions/a.res" and size 4096; a
                    // non-numeric size rejects the manifest.
                    expectedSize = Long.parseLong(line.substring(tab + 1));
                } catch (NumberFormatException notSizeNumber) {
                    return false;
                }

                File targetFile = new File(gameFolder, relativePath);
                // The file must still exist as a regular file with exactly the recorded length; a
                // later deletion or change of size therefore disables PLAY on the next start.
                if (!targetFile.isFile() || targetFile.length() != expectedSize) {
                    Log.w(TAG, "Copy manifest mismatch: " + relativePath + " is not "
                            + expectedSize + " bytes.");
                    return false;
                }

                String truncationError = findTruncationError(targetFile, relativePath);
                if (truncationError != null) {
                    Log.w(TAG, "Copy manifest rejected: " + truncationError);
                    return false;
                }
                verifiedFiles++;
            }
            // A manifest with no usable lines yields 0 verified files and counts as not ready.
            return verifiedFiles > 0;
        } catch (IOException e) {
            Log.w(TAG, "Copy manifest could not be read.", e);
            return false;
        }
    }

    /**
     * Asks the system picker for a folder tree, with read and persistable grant flags; if no
     * activity can handle it a toast is shown instead.
     */
    private void openGameFolderPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_SELECT_GAME_FOLDER);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open folder picker", e);
            Toast.makeText(this, "Failed to open storage folder picker", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with data proceeds; a cancelled picker leaves the status text and
        // PLAY state unchanged.
        if (requestCode == REQUEST_SELECT_GAME_FOLDER && resultCode == Activity.RESULT_OK && data != null) {
            Uri treeUri = data.getData();
            if (treeUri != null) {
                try {
                    // Keeps read access to the tree beyond this session; if that fails, the copy
                    // still runs under the grant that came with the result.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {}
                statusText.setText("VERIFYING GAME FOLDER STRUCTURE...");
                progressBar.setVisibility(View.VISIBLE);
                // Copying can take minutes, so it runs on a worker thread that reports back
                // through runOnUiThread.
                new Thread(() -> processAndCopyGameFolder(treeUri)).start();
            }
        }
    }

    /**
     * Worker-thread pipeline: validate the picked tree with the same name rule as
     * checkExistingGameFolder, count its bytes, copy it into the fixed folder under getFilesDir(),
     * then write the manifest. Only a complete run enables PLAY; any exception deletes the
     * manifest and disables it.
     */
    private void processAndCopyGameFolder(Uri sourceTreeUri) {
        DocumentFile sourceDir = DocumentFile.fromTreeUri(this, sourceTreeUri);
        if (sourceDir == null || !sourceDir.exists() || !sourceDir.isDirectory()) {
            runOnUiThread(() -> {
                statusText.setText("INVALID FOLDER SELECTED");
                Toast.makeText(this, "Could not access selected folder", Toast.LENGTH_SHORT).show();
            });
            return;
        }

        DocumentFile[] files = sourceDir.listFiles();
        String[] requiredSubfolders = {"common", "missions", "menusystem", "language", "igi2.exe"};
        int matchesCount = 0;
        // Entries with a null name are skipped; otherwise matching is the same case-insensitive,
        // at-most-once-per-entry count used for the stored folder.
        for (DocumentFile file : files) {
            if (file.getName() != null) {
                String name = file.getName().toLowerCase();
                for (String sub : requiredSubfolders) {
                    if (name.equals(sub)) {
                        matchesCount++;
                        break;
                    }
                }
            }
        }

        if (matchesCount < 2) {
            runOnUiThread(() -> {
                statusText.setText("INVALID GAME FOLDER");
                Toast.makeText(this, "Missing authentic I.G.I. 2 game files in selected folder", Toast.LENGTH_LONG).show();
            });
            return;
        }

        runOnUiThread(() -> statusText.setText("COUNTING GAME FILES..."));
        // A full pass over the source tree before copying gives the denominator for the progress
        // percentage.
        copyTotalBytes = countTreeBytes(sourceDir);
        copyDoneBytes = 0;
        lastProgressUiMs = 0;
        runOnUiThread(() -> {
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            statusText.setText("INSTALLING GAME FILES... 0%");
        });

        File destDir = new File(getFilesDir(), "Project IGI 2");
        try {
            // An existing destination is reused: copyDocumentTree keeps files whose size already
            // matches and replaces the rest.
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // Starting from an empty builder means the manifest describes only this copy, not
            // lines left from an earlier failed attempt.
            copyManifest = new StringBuilder();
            copyDocumentTree(sourceDir, destDir, "");
            // Reached only when copyDocumentTree returned without throwing, so a manifest on disk
            // implies every listed file was installed.
            writeCopyManifest(destDir);
            Log.i(TAG, "Game files successfully copied and verified.");
            runOnUiThread(() -> {
                progressBar.setProgress(100);
                statusText.setText("GAME FILES VERIFIED & READY!");
                updatePlayButtonState(true);
                Toast.makeText(this, "I.G.I. 2 game files installed successfully!", Toast.LENGTH_LONG).show();
            });
        } catch (Exception e) {
            // Leaving no manifest keeps the partial copy out of the verified set, and PLAY goes off.
            new File(destDir, COPY_MANIFEST_NAME).delete();
            // Runs on this worker thread; updatePlayButtonState posts its own restyle to the UI
            // thread.
            updatePlayButtonState(false);
            Log.e(TAG, "Failed to copy game files", e);
            runOnUiThread(() -> {
                statusText.setText("COPY ERROR: " + e.getMessage());
                Toast.makeText(this, "Failed to copy game files: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Sums the lengths of all files under dir recursively; Math.max clamps any negative length to
     * 0 so it cannot reduce the total.
     */
    private long countTreeBytes(DocumentFile dir) {
        long total = 0;
        DocumentFile[] children = dir.listFiles();
        for (DocumentFile child : children) {
            if (child.isDirectory()) {
                total += countTreeBytes(child);
            } else if (child.isFile()) {
                total += Math.max(0, child.length());
            }
        }
        return total;
    }

    // Rate-limited progress push: the UI is touched at most every 150 ms,
    // except for the final 100% update.
    private void reportCopyProgress() {
        // With a total of 0, e.g. a tree of empty files, no percentage is computed, which also
        // avoids dividing by zero.
        if (copyTotalBytes <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Capped at 100 in case done bytes exceed the counted total; e.g. 300 MiB done of 1200 MiB
        // gives 25.
        int percent = (int) Math.min(100, (copyDoneBytes * 100) / copyTotalBytes);
        // Updates closer than 150 ms apart are dropped unless they report 100%.
        if (percent < 100 && now - lastProgressUiMs < 150) {
            return;
        }
        lastProgressUiMs = now;
        // Snapshots for the posted lambda, since the copy loop keeps changing the fields after the
        // post.
        final long done = copyDoneBytes;
        final long total = copyTotalBytes;
        runOnUiThread(() -> {
            progressBar.setProgress(percent);
            statusText.setText("INSTALLING GAME FILES... " + percent + "% ("
                    + formatMb(done) + " / " + formatMb(total) + ")");
        });
    }

    /**
     * Whole mebibytes rounded by the formatter, e.g. 524288000 bytes gives "500 MB"; Locale.US
     * keeps the output independent of the device locale.
     */
    private static String formatMb(long bytes) {
        return String.format(Locale.US, "%.0f MB", bytes / (1024.0 * 1024.0));
    }

    // Reads the 20-byte header of a .res/.mef/.fnt archive: bytes 4-7 hold the
    // declared size (little-endian). Returns a description of the truncation
    // when the file is shorter than that, otherwise null (also for files that
    // are not such archives or cannot be read).
    private static String findTruncationError(File file, String relativePath) {
        // Lower-cased with Locale.ROOT so "DATA.RES" is checked too, whatever the device language.
        String name = relativePath.toLowerCase(Locale.ROOT);
        if (!name.endsWith(".res") && !name.endsWith(".mef") && !name.endsWith(".fnt")) {
            return null;
        }

        long fileSize = file.length();
        byte[] header = new byte[20];
        int read = 0;
        try (InputStream headerStream = new FileInputStream(file)) {
            // A single read may return fewer bytes than asked, so it loops until 20 bytes are in
            // or the stream ends.
            while (read < header.length) {
                int bytesIn = headerStream.read(header, read, header.length - read);
                if (bytesIn == -1) {
                    break;
                }
                read += bytesIn;
            }
        } catch (IOException unreadable) {
            return null;
        }
        // A file shorter than 20 bytes is not judged here.
        if (read < header.length) {
            return null;
        }
        // Only the ILFF container has a header we can parse; any other magic
        // is left for the native loader to accept or reject on its own terms.
        if (header[0] != 'I' || header[1] != 'L' || header[2] != 'F' || header[3] != 'F') {
            return null;
        }

        // Little-endian unsigned 32-bit read; the 0xFFL masks stop sign extension, so bytes 00 10
        // 00 00 give 4096 and a byte 0x80 adds 128, not -128.
        long declaredBody = (header[4] & 0xFFL)
                | ((header[5] & 0xFFL) << 8)
                | ((header[6] & 0xFFL) << 16)
                | ((header[7] & 0xFFL) << 24);
        // E.g. a declared 4096 in a 4096-byte or larger file passes; a declared 4096 in a
        // 3000-byte file produces the message below.
        if (declaredBody <= fileSize) {
            return null;
        }
        return relativePath + " claims " + declaredBody + " bytes but only " + fileSize
                + " are present in the picked folder; re-copy the game folder from the PC and pick it again.";
    }

    /**
     * Recursively copies one document directory into destDir, with relativePath as the prefix for
     * manifest entries ("" at the root, then e.g. "missions/"). It records every file in the
     * manifest, reuses matching files and installs the rest through a temp file; the first failure
     * throws and ends the whole copy.
     */
    private void copyDocumentTree(DocumentFile sourceDir, File destDir, String relativePath) throws IOException {
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        for (DocumentFile child : sourceDir.listFiles()) {
            if (child.isDirectory()) {
                // The subdirectory name is used both for the destination directory and for
                // extending the manifest prefix, e.g. "missions/" + "sub/".
                copyDocumentTree(child, new File(destDir, child.getName()), relativePath + child.getName() + "/");
            } else if (child.isFile()) {
                String childPath = relativePath + child.getName();
                File destFile = new File(destDir, child.getName());
                long expectedSize = Math.max(0, child.length());
                // The entry is recorded before the copy is tried; if the copy fails the exception
                // skips writeCopyManifest, so the entry never reaches disk.
                copyManifest.append(childPath).append('\t').append(expectedSize).append('\n');
                // Drop any file whose name differs from this one only by case.
                removeCaseTwins(destDir, child.getName());
                // A pre-existing destFile is kept only if its size already
                // matches the source and its archive header is consistent.
                if (destFile.exists() && destFile.length() == expectedSize) {
                    String truncationError = findTruncationError(destFile, childPath);
                    if (truncationError != null) {
                        throw new IOException(
                                "Incomplete file in the picked folder: " + truncationError);
                    }
                    // Reused bytes still count toward progress, so the percentage matches the byte
                    // total counted earlier.
                    copyDoneBytes += expectedSize;
                    reportCopyProgress();
                    continue;
                }
                File tmpFile = new File(destDir, child.getName() + COPY_TMP_SUFFIX);
                // Removes a leftover temp file from an interrupted earlier run before writing a
                // new one.
                tmpFile.delete();
                try (InputStream is = getContentResolver().openInputStream(child.getUri());
                     OutputStream os = new FileOutputStream(tmpFile)) {
                    // openInputStream may return null; that is turned into an IOException so the
                    // caller's cleanup runs.
                    if (is == null) {
                        throw new IOException("Could not open " + childPath);
                    }
                    // 256 KiB chunks; every chunk updates the byte counter and offers a progress
                    // report, which reportCopyProgress throttles.
                    byte[] buffer = new byte[256 * 1024];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                        copyDoneBytes += bytesRead;
                        reportCopyProgress();
                    }
                } catch (IOException ioe) {
                    // The partial temp file is removed before the error goes up to
                    // processAndCopyGameFolder.
                    tmpFile.delete();
                    throw ioe;
                }
                // Never let a file that did not copy fully reach its real
                // name: the manifest promises the engine exactly these bytes.
                long copiedSize = tmpFile.length();
                if (copiedSize != expectedSize) {
                    tmpFile.delete();
                    throw new IOException("Short copy of " + childPath
                            + ": got " + copiedSize + " of " + expectedSize + " bytes");
                }
                // An archive whose header declares more bytes than it holds is
                // rejected before the file lands.
                String truncationError = findTruncationError(tmpFile, childPath);
                if (truncationError != null) {
                    tmpFile.delete();
                    throw new IOException("Incomplete file in the picked folder: " + truncationError);
                }
                // Only a temp file that passed both the size and the header check gets its real
                // name; if the rename fails the temp is removed and the copy aborts.
                if (!tmpFile.renameTo(destFile)) {
                    tmpFile.delete();
                    throw new IOException("Could not install " + childPath);
                }
            }
        }
    }

    // Deletes any file in destDir whose name differs from keepName only by case.
    private void removeCaseTwins(File destDir, String keepName) {
        // Returns without deleting anything when the directory cannot be listed.
        File[] siblings = destDir.listFiles();
        if (siblings == null) {
            return;
        }
        // Only regular files are removed, e.g. keepName "Data.res" deletes an existing "data.res"
        // but leaves "Data.res" itself and any directory named "data.res".
        for (File sibling : siblings) {
            if (sibling.isFile()
                    && !sibling.getName().equals(keepName)
                    && sibling.getName().equalsIgnoreCase(keepName)) {
                sibling.delete();
            }
        }
    }

    /**
     * Writes the collected lines as UTF-8 to the temp name, then renames it over the real manifest
     * name; a failure at either step deletes the temp and throws, which the caller turns into a
     * disabled PLAY.
     */
    private void writeCopyManifest(File destDir) throws IOException {
        // The manifest is the verification authority, so it is written last
        // and atomically: never at all for an incomplete copy, and never half
        // of itself on disk.
        File manifestTmp = new File(destDir, COPY_MANIFEST_NAME + COPY_TMP_SUFFIX);
        File manifestFile = new File(destDir, COPY_MANIFEST_NAME);
        try (OutputStream os = new FileOutputStream(manifestTmp)) {
            os.write(copyManifest.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ioe) {
            manifestTmp.delete();
            throw ioe;
        }
        if (!manifestTmp.renameTo(manifestFile)) {
            manifestTmp.delete();
            throw new IOException("Could not write copy manifest");
        }
    }

    private void onPlayButtonClicked() {
        // PLAY only proceeds once the game folder is verified.
        if (!isGameFolderVerified) {
            Toast.makeText(this, "Please select a valid I.G.I. 2 game folder first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only while the flag set by updatePlayButtonState is true.
        launchGameNow();
    }

    /**
     * Starts the engine only when a surface holder is known and the game is not already running;
     * the status text changes and the log export starts in either case.
     */
    private void launchGameNow() {
        statusText.setText("STARTING " + ("webgpu".equals(rendererBackend) ? "WEBGPU" : "VULKAN") + " RENDERER...");
        if (pendingHolder != null && !isGameStarted) {
            startGameWithHolder(pendingHolder);
        }
        exportLogcatToDownloads();
    }

    // Exports Android logcat to the system Downloads directory
    private void exportLogcatToDownloads() {
        // Runs off the UI thread because it sleeps and then reads the whole log buffer.
        new Thread(() -> {
            try {
                // Wait 2 seconds before dumping logcat
                Thread.sleep(2000);

                // "-d" dumps the current log buffer and exits, so the read loop ends; "-v time"
                // adds timestamps to each line.
                Process process = Runtime.getRuntime().exec("logcat -d -v time");
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuilder log = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    log.append(line).append("\n");
                }

                String logString = log.toString();
                boolean success = false;

                // On Q and later the file goes through the Downloads collection; any exception
                // falls through to the direct file path below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Downloads.DISPLAY_NAME, "projectigi_logs.txt");
                        values.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        // Remove an earlier export of the same name first
                        try {
                            // Deleting an earlier entry with this display name first lets the new
                            // insert reuse the same name; a failed delete is ignored.
                            getContentResolver().delete(collection, "_display_name=?",
                                    new String[]{"projectigi_logs.txt"});
                        } catch (Exception ignored) {}

                        Uri uri = getContentResolver().insert(collection, values);
                        if (uri != null) {
                            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                                if (os != null) {
                                    os.write(logString.getBytes(StandardCharsets.UTF_8));
                                    success = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "MediaStore export failed, trying direct file fallback", e);
                    }
                }

                // Used below Q or when the MediaStore path did not write; an existing file is
                // deleted and written again from scratch.
                if (!success) {
                    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!downloads.exists()) {
                        downloads.mkdirs();
                    }
                    File logFile = new File(downloads, "projectigi_logs.txt");
                    if (logFile.exists()) {
                        logFile.delete();
                    }
                    try (FileOutputStream fos = new FileOutputStream(logFile, false)) {
                        fos.write(logString.getBytes(StandardCharsets.UTF_8));
                    }
                }

                Log.i(TAG, "Logcat exported successfully!");
                runOnUiThread(() -> {
                    Toast.makeText(this, "Logs saved to Downloads/projectigi_logs.txt", Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                Log.e(TAG, "Logcat export error", e);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Failed to export logs: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Depth-first: children are deleted before their directory, since a non-empty directory cannot
     * be deleted; a missing path does nothing.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Treats an asset path with no listed children as a file and copies it; otherwise creates the
     * directory and recurses per entry. A path that lists nothing and also cannot be opened
     * throws, which aborts first-time extraction.
     */
    private void copyAssetFolder(AssetManager assetManager, String assetFolder, File targetFolder) throws IOException {
        String[] files = assetManager.list(assetFolder);
        if (files == null || files.length == 0) {
            if (targetFolder.getParentFile() != null) {
                targetFolder.getParentFile().mkdirs();
            }
            try (InputStream is = assetManager.open(assetFolder);
                 OutputStream os = new FileOutputStream(targetFolder)) {
                byte[] buffer = new byte[65536];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            }
        } else {
            if (!targetFolder.exists()) targetFolder.mkdirs();
            for (String fileName : files) {
                // An empty folder name produces child paths without a leading slash, e.g. "" + "x"
                // gives "x", while "managed" + "x" gives "managed/x".
                String subAssetPath = assetFolder.isEmpty() ? fileName : assetFolder + "/" + fileName;
                File subTargetFile = new File(targetFolder, fileName);
                copyAssetFolder(assetManager, subAssetPath, subTargetFile);
            }
        }
    }

    /**
     * Copies one asset and overwrites the target, trying the path as given and then with the
     * "public/" prefix toggled: "managed/libopenal.so" falls back to
     * "public/managed/libopenal.so", and "public/Assets/a.png" to "Assets/a.png" (substring(7)
     * drops the seven characters of "public/"). Every failure is swallowed.
     */
    private void copySingleAssetSafe(String assetPath, File targetFile) {
        try {
            if (targetFile.getParentFile() != null) targetFile.getParentFile().mkdirs();
            InputStream is = null;
            try {
                is = getAssets().open(assetPath);
            } catch (Exception e) {
                // Try with the "public/" prefix toggled if the path doesn't exist
                String altPath = assetPath.startsWith("public/") ? assetPath.substring(7) : "public/" + assetPath;
                try {
                    is = getAssets().open(altPath);
                } catch (Exception ignored) {}
            }

            if (is == null) return; // File doesn't exist in APK

            // Both streams are closed by try-with-resources, including the one opened through the
            // fallback path.
            try (InputStream in = is;
                 OutputStream out = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[65536];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        } catch (Exception e) {
            // Ignore, it's optional
        }
    }

    /**
     * Synchronized so the check and set of isGameStarted cannot interleave; a second caller
     * returns at once instead of starting the engine twice.
     */
    private synchronized void startGameWithHolder(SurfaceHolder holder) {
        if (isGameStarted) return;
        isGameStarted = true;

        // Hide splash overlay
        runOnUiThread(() -> {
            if (splashLayout != null) {
                splashLayout.setVisibility(View.GONE);
            }
        });

        // Before layout the view reports 0, so the display size stands in for either dimension.
        int w = surfaceView.getWidth();
        int h = surfaceView.getHeight();
        if (w <= 0) w = getResources().getDisplayMetrics().widthPixels;
        if (h <= 0) h = getResources().getDisplayMetrics().heightPixels;

        // Game rendering forced horizontally
        int finalW = Math.max(w, h);
        // E.g. a portrait-measured 1080 x 2400 becomes 2400 x 1080.
        int finalH = Math.min(w, h);

        String gameDir = getFilesDir().getAbsolutePath();
        String libDir = getApplicationInfo().nativeLibraryDir;

        Log.i(TAG, "Calling nativeStartGame: " + finalW + "x" + finalH);
        // Passes the surface, landscape size, files directory, native library directory and the
        // backend flag, e.g. "-vulkan"; a false return means the engine did not start.
        boolean started = NativeEngine.nativeStartGame(holder.getSurface(), finalW, finalH,
            gameDir, libDir, "-" + rendererBackend);
        if (started) {
            // The watcher starts only after a successful start, so it never closes the app over a
            // game that never ran.
            startQuitWatcher();
        } else {
            // A failed start clears the flag and shows the panel again, so PLAY can try again.
            isGameStarted = false;
            runOnUiThread(() -> splashLayout.setVisibility(View.VISIBLE));
        }
    }

    // Polls nativeIsGameRunning every 500 ms; once the game has been running
    // and then stops while the activity is in the foreground, the app closes.
    private void startQuitWatcher() {
        // Returns if a watcher is still alive, so only one ever polls the engine.
        if (quitWatcherThread != null && quitWatcherThread.isAlive()) return;
        quitWatcherStopped = false;
        quitWatcherThread = new Thread(() -> {
            boolean wasRunning = false;
            // wasRunning stops the app from closing before the engine has reported running at
            // least once; e.g. running, running, stopped while resumed closes the app, but stopped
            // from the first poll does nothing.
            while (!quitWatcherStopped) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                if (NativeEngine.nativeIsGameRunning()) {
                    wasRunning = true;
                } else if (wasRunning && isResumed && isGameStarted) {
                    Log.i(TAG, "Game exited in the foreground (Quit): closing the app");
                    // onDestroy kills the process when this is set.
                    gameQuitRequested = true;
                    // finishAffinity must run on the UI thread, so it is posted; the watcher then
                    // returns and ends.
                    runOnUiThread(() -> finishAffinity());
                    return;
                }
            }
        });
        quitWatcherThread.start();
    }

    /**
     * Records the new holder for a later launch; for a running game the size comes from the
     * surface frame, falling back to the view size when the frame is empty.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) { 
        Log.i(TAG, "surfaceCreated");
        pendingHolder = holder;
        // If the engine is already running, rebind its renderer to the new
        // surface instead of leaving it drawing to a destroyed one.
        if (isGameStarted) {
            Rect frame = holder.getSurfaceFrame();
            int w = frame.width() > 0 ? frame.width() : surfaceView.getWidth();
            int h = frame.height() > 0 ? frame.height() : surfaceView.getHeight();
            Log.i(TAG, "surfaceCreated: rebinding live engine to new surface " + w + "x" + h);
            NativeEngine.nativeOnSurfaceRecreated(holder.getSurface(), w, h);
        }
    }

    /**
     * Forwards every size change, before and after the game starts, normalized to landscape: 1080
     * x 2400 becomes 2400 x 1080.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        int finalW = Math.max(width, height);
        int finalH = Math.min(width, height);
        Log.i(TAG, "surfaceChanged: " + finalW + "x" + finalH);
        NativeEngine.nativeOnSurfaceChanged(finalW, finalH);
    }

    /**
     * The engine is told before the holder is dropped, so a later launchGameNow cannot start on a
     * destroyed surface.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { 
        Log.i(TAG, "surfaceDestroyed");
        NativeEngine.nativeOnSurfaceDestroyed(); 
        pendingHolder = null;
    }

    /**
     * Returns false before the game starts, so launcher views keep their touches. A move event
     * reports all active pointers, so each one's position is sent; down, up and pointer events
     * concern only the pointer at the action index.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isGameStarted) {
            // Allow touch only when the game engine is up
            return false;
        }

        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        if (action == MotionEvent.ACTION_MOVE) {
            int count = event.getPointerCount();
            for (int i = 0; i < count; i++) {
                int movedPointerId = event.getPointerId(i);
                float px = event.getX(i);
                float py = event.getY(i);
                NativeEngine.nativeOnTouch(MotionEvent.ACTION_MOVE, movedPointerId, px, py);
            }
        } else {
            NativeEngine.nativeOnTouch(action, pointerId, x, y);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isGameStarted) {
            return super.onKeyDown(keyCode, event);
        }
        // Back is swallowed here; every other key is forwarded to the engine.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // The grave key is consumed here, so the framework never processes it further.
        if (keyCode == KeyEvent.KEYCODE_GRAVE) {
            NativeEngine.nativeOnKey(keyCode, true);
            return true;
        }
        // Other keys reach the engine and still go to the default handling, whose result is
        // returned.
        NativeEngine.nativeOnKey(keyCode, true);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * No back-key case here, so back key-ups reach the engine while the game runs; the grave key
     * is again consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isGameStarted) {
            return super.onKeyUp(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_GRAVE) {
            NativeEngine.nativeOnKey(keyCode, false);
            return true;
        }
        NativeEngine.nativeOnKey(keyCode, false);
        return super.onKeyUp(keyCode, event);
    }

    // Back gesture: dismiss the soft keyboard first when shown, otherwise
    // forward a back key press to the engine while the game runs.
    @Override
    public void onBackPressed() {
        if (isGameStarted && imeShown) {
            hideSoftKeyboard();
            NativeEngine.nativeSetKeyboardRequested(false);
            return;
        }
        if (isGameStarted) {
            NativeEngine.nativeOnKey(KeyEvent.KEYCODE_BACK, true);
            // The release is posted 50 ms after the press so the engine sees a short tap rather
            // than both events at once.
            surfaceView.postDelayed(() -> NativeEngine.nativeOnKey(KeyEvent.KEYCODE_BACK, false), 50);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Immersive flags can be lost after rotation or resize, so they are set again after the
     * framework has applied the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-flag immersive across configuration changes.
        applyImmersiveMode();
    }

    /**
     * Stops gyro delivery and clears the baseline so the first event after resume only reseeds it.
     * The keyboard is hidden, the engine is told no keyboard is wanted, and a running game gets a
     * back tap (press, then release 50 ms later).
     */
    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        if (sensorManager != null && gyroListener != null) {
            sensorManager.unregisterListener(gyroListener);
        }
        lastGyroTimestampNs = 0;
        hideSoftKeyboard();
        NativeEngine.nativeSetKeyboardRequested(false);
        if (hiddenInput != null) hiddenInput.clearFocus();
        if (isGameStarted) {
            NativeEngine.nativeOnKey(KeyEvent.KEYCODE_BACK, true);
            surfaceView.postDelayed(() -> NativeEngine.nativeOnKey(KeyEvent.KEYCODE_BACK, false), 50);
        }
    }

    /**
     * Listening resumes at the game sample rate only when a gyroscope exists; the baseline was
     * cleared in onPause, so the first new event is not turned into motion.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (sensorManager != null && gyroSensor != null && gyroListener != null) {
            sensorManager.registerListener(gyroListener, gyroSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    // --- Gyroscope aim and fullscreen on-screen keyboard -----

    private void setupGyroAndKeyboard() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        // Without a gyroscope the listener is still built but never registered, because onResume
        // requires gyroSensor.
        if (gyroSensor == null) {
            Log.w(TAG, "Gyro: no TYPE_GYROSCOPE sensor on this device; gyroscope aim cannot work.");
        } else {
            Log.i(TAG, "Gyro: sensor present: " + gyroSensor.getName());
        }

        gyroListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Events before the game starts are dropped without being counted.
                if (!isGameStarted || gyroSensor == null) return;
                gyroEventCount++;
                long nowMs = SystemClock.elapsedRealtime();
                // Logs at most once per second using the elapsed-realtime clock.
                if (nowMs - lastGyroLogMs >= 1000) {
                    lastGyroLogMs = nowMs;
                    Log.i(TAG, "Gyro: events=" + gyroEventCount + " forwarded=" + gyroForwardedCount);
                }
                if (lastGyroTimestampNs == 0) {
                    lastGyroTimestampNs = event.timestamp;
                    return;
                }
                // Sensor timestamps are nanoseconds, so dt is in seconds; e.g. two events
                // 5,000,000 ns apart give dt = 0.005, and a rate of 2 rad/s becomes an angle of
                // -0.01 rad after negation.
                float dt = (event.timestamp - lastGyroTimestampNs) / 1_000_000_000f;
                lastGyroTimestampNs = event.timestamp;
                // Gaps over 100 ms, e.g. after a pause, and zero or backward timestamps send
                // nothing; the newer timestamp is already kept as the next baseline.
                if (dt <= 0f || dt > 0.1f) return; // drop gaps (pause/resume)

                float yawAngle = -event.values[0] * dt;      // device x-axis rotation
                float pitchAngle = -event.values[1] * dt;    // device y-axis rotation
                gyroForwardedCount++;
                NativeEngine.nativeOnGyro(yawAngle, pitchAngle);
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };

        // A 1 x 1 pixel field that stays visible and focusable so it can take focus and receive
        // IME input, with no background and no cursor to show.
        hiddenInput = new EditText(this);
        hiddenInput.setVisibility(View.VISIBLE);
        hiddenInput.setCursorVisible(false);
        hiddenInput.setFocusable(true);
        hiddenInput.setFocusableInTouchMode(true);
        // Plain text without suggestions; the field only anchors the IME.
        hiddenInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hiddenInput.setBackground(null);
        rootLayout.addView(hiddenInput, new FrameLayout.LayoutParams(1, 1));

        // Route typed characters to the engine: text appended to the previous
        // content is sent verbatim, and a shortened text becomes one backspace
        // per removed character.
        hiddenInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String current = s.toString();
                String last = lastText[0];
                // E.g. from "ab" to "abc" sends "c"; from "ab" to "a" sends one DEL press and
                // release; from "ab" to "xy" sends nothing.
                boolean pureInsert = current.length() > last.length() && current.startsWith(last);

                if (pureInsert) {
                    // Appended text: send only the new characters.
                    NativeEngine.nativeOnText(current.substring(last.length()));
                } else {
                    // Send backspaces equal to the deleted count; other edits
                    // of the same or greater length send nothing.
                    int deleteCount = Math.max(0, last.length() - current.length());
                    for (int i = 0; i < deleteCount; i++) {
                        NativeEngine.nativeOnKey(KeyEvent.KEYCODE_DEL, true);
                        NativeEngine.nativeOnKey(KeyEvent.KEYCODE_DEL, false);
                    }
                }

                // Updated after every change, so the next diff is taken against the text the
                // engine has already been sent.
                lastText[0] = current;
            }
        });

        // Runs on the main thread, so the poller can change views directly; it reschedules itself
        // every 250 ms until onDestroy removes it.
        imeHandler = new Handler(Looper.getMainLooper());
        imePoller = new Runnable() {
            @Override public void run() {
                updateImeVisibility();
                updateSocialsButtonVisibility();
                updateGithubButtonVisibility();
                updateLoadGameButtonVisibility();
                if (imeHandler != null) imeHandler.postDelayed(this, 250);
            }
        };
        imeHandler.post(imePoller);
    }

    private void updateImeVisibility() {
        // Show the keyboard while the running game asks for it or has a
        // focused text field; hide it otherwise.
        boolean wantKeyboard = isGameStarted
                && (NativeEngine.nativeIsKeyboardRequested() || NativeEngine.nativeIsTextFieldFocused());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Acts only on transitions, so the poller does not call showSoftInput every 250 ms while
        // the keyboard is wanted.
        if (wantKeyboard && !imeShown) {
            if (hiddenInput != null && imm != null) {
                hiddenInput.requestFocus();
                imm.showSoftInput(hiddenInput, 0);
            }
            imeShown = true;
        } else if (!wantKeyboard && imeShown) {
            hideSoftKeyboard();
        }
    }

    private void hideSoftKeyboard() {
        // Returns when the keyboard was not requested, so the frequent calls from onPause and the
        // poller cost nothing.
        if (!imeShown) return;
        imeShown = false;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (hiddenInput != null && imm != null) {
            imm.hideSoftInputFromWindow(hiddenInput.getWindowToken(), 0);
            // The watcher's last text is emptied first, so clearing the field sends no DEL taps and
            // the engine keeps the text that it already received.
            lastText[0] = "";
            hiddenInput.setText("");
        }
    }

    // Re-applies the fullscreen flags whenever the window regains focus.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersiveMode();
    }

    @Override
    protected void onDestroy() {
        // Setting the flag and interrupting wakes a sleeping watcher, which returns through its
        // InterruptedException path.
        quitWatcherStopped = true;
        if (quitWatcherThread != null) quitWatcherThread.interrupt();
        if (imeHandler != null && imePoller != null) imeHandler.removeCallbacks(imePoller);
        if (socialsDialog != null && socialsDialog.isShowing()) socialsDialog.dismiss();
        if (sensorManager != null && gyroListener != null) sensorManager.unregisterListener(gyroListener);
        super.onDestroy();
        // The engine is shut down after the activity's own teardown; the process is killed only
        // when the watcher saw the game quit.
        NativeEngine.nativeShutdown();
        if (gameQuitRequested) {
            Log.i(TAG, "Game quit: terminating process so the next launch is fresh");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // Floating Socials button at the top-left, drawn over the game surface.
    private void setupSocialsButton() {
        // A 48 dp square share-icon button, shown at start because the splash panel is visible
        // then.
        float density = getResources().getDisplayMetrics().density;
        int sizePx = (int) (48 * density);

        socialsButton = new ImageButton(this);
        socialsButton.setImageResource(android.R.drawable.ic_menu_share);
        socialsButton.setColorFilter(Color.rgb(190, 215, 255));
        socialsButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        socialsButton.setPadding((int)(10*density), (int)(10*density), (int)(10*density), (int)(10*density));
        socialsButton.setContentDescription("Socials");

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(20, 35, 60));
        bg.setStroke((int)(1.5f*density), Color.rgb(80, 160, 255));
        bg.setCornerRadius(8*density);
        socialsButton.setBackground(bg);

        // Placed 28% down the screen height.
        int heightPx = getResources().getDisplayMetrics().heightPixels;
        // E.g. a 1080 px tall display gives a top margin of (int)(1080 * 0.28) = 302 px.
        int topOffset = (int) (heightPx * 0.28);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
        params.gravity = Gravity.TOP | Gravity.START;
        params.topMargin = topOffset;
        params.leftMargin = (int) (12 * density);

        socialsButton.setOnClickListener(v -> showSocialsPopup());
        rootLayout.addView(socialsButton, params);
        socialsButton.setVisibility(View.VISIBLE);
        socialsButtonShown = true;
    }

    // Shows the Socials button while the setup screen is visible and, once the
    // game has started, on the game's main menu. A failing probe hides it.
    private void updateSocialsButtonVisibility() {
        if (socialsButton == null) return;
        // A null or visible splash panel means show; otherwise the engine's main-menu probe
        // decides once the game has started.
        boolean shouldShow = (splashLayout == null) || (splashLayout.getVisibility() == View.VISIBLE);
        if (!shouldShow && isGameStarted) {
            try { shouldShow = NativeEngine.nativeIsMainMenu(); } catch (Throwable ignored) {}
        }
        if (shouldShow != socialsButtonShown) {
            socialsButtonShown = shouldShow;
            socialsButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    // Floating button that opens the project repository. Shown only while the
    // game's credits screen is active. Mirrors the Socials floating-button styling.
    private void setupGithubButton() {
        float density = getResources().getDisplayMetrics().density;

        githubButton = new Button(this);
        githubButton.setText("GITHUB\nport-repo");
        githubButton.setTextSize(12);
        githubButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        githubButton.setTextColor(Color.rgb(190, 215, 255));
        githubButton.setGravity(Gravity.CENTER);
        githubButton.setMinimumHeight((int) (48 * density));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(20, 35, 60));
        bg.setStroke((int)(1.5f*density), Color.rgb(80, 160, 255));
        bg.setCornerRadius(6*density);
        githubButton.setBackground(bg);
        githubButton.setPadding((int)(16*density), (int)(8*density), (int)(16*density), (int)(8*density));

        // Bottom-left corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.bottomMargin = (int) (16 * density);
        params.leftMargin = (int) (12 * density);

        githubButton.setOnClickListener(v -> openSocialUrl(GITHUB_URL));
        rootLayout.addView(githubButton, params);
        githubButton.setVisibility(View.GONE);
        githubButtonShown = false;
    }

    /**
     * Hidden unless the game has started and the engine reports the credits screen; any Throwable
     * from the probe, such as a missing native symbol, keeps it hidden.
     */
    private void updateGithubButtonVisibility() {
        if (githubButton == null) return;
        boolean shouldShow = false;
        if (isGameStarted) {
            try {
                shouldShow = NativeEngine.nativeIsCreditsScreen();
            } catch (Throwable t) { /* stay hidden */ }
        }
        if (shouldShow != githubButtonShown) {
            githubButtonShown = shouldShow;
            githubButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    // Floating button on the main menu that calls nativeOpenLoadGame().
    // Mirrors the Socials/GitHub floating-button styling.
    private void setupLoadGameButton() {
        float density = getResources().getDisplayMetrics().density;

        loadGameButton = new Button(this);
        loadGameButton.setText("LOAD GAME");
        loadGameButton.setTextSize(12);
        loadGameButton.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        loadGameButton.setTextColor(Color.rgb(190, 215, 255));
        loadGameButton.setGravity(Gravity.CENTER);
        loadGameButton.setMinimumHeight((int) (48 * density));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(20, 35, 60));
        bg.setStroke((int)(1.5f*density), Color.rgb(80, 160, 255));
        bg.setCornerRadius(6*density);
        loadGameButton.setBackground(bg);
        loadGameButton.setPadding((int)(16*density), (int)(8*density), (int)(16*density), (int)(8*density));

        // Bottom-left corner, same spot as the GitHub floater.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.START;
        params.bottomMargin = (int) (16 * density);
        params.leftMargin = (int) (12 * density);

        // Errors from the native call are ignored so a tap cannot crash the activity.
        loadGameButton.setOnClickListener(v -> {
            try { NativeEngine.nativeOpenLoadGame(); } catch (Throwable ignored) {}
        });
        rootLayout.addView(loadGameButton, params);
        loadGameButton.setVisibility(View.GONE);
        loadGameButtonShown = false;
    }

    /**
     * Shares the bottom-left spot with the repository button; requiring "not credits" keeps the
     * two from showing together when both probes return true.
     */
    private void updateLoadGameButtonVisibility() {
        if (loadGameButton == null) return;
        // Show only on the game's main menu and not on the credits screen.
        boolean shouldShow = false;
        if (isGameStarted) {
            try {
                shouldShow = NativeEngine.nativeIsMainMenu()
                        && !NativeEngine.nativeIsCreditsScreen();
            } catch (Throwable t) { /* stay hidden */ }
        }
        if (shouldShow != loadGameButtonShown) {
            loadGameButtonShown = shouldShow;
            loadGameButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Top margin comes from the caller in dp, e.g. 12 dp at density 2 gives 24 px; the bottom
     * margin is fixed at 4 dp.
     */
    private TextView makeSectionHeader(String title, float density, int topDp) {
        TextView header = new TextView(this);
        header.setText(title);
        header.setTextColor(Color.rgb(80, 160, 255));
        header.setTextSize(12);
        header.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        header.setLetterSpacing(0.12f);
        header.setGravity(Gravity.START);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int)(topDp * density);
        params.bottomMargin = (int)(4 * density);
        header.setLayoutParams(params);
        return header;
    }

    /**
     * A 1 dp accent line spanning the panel width, with 8 dp below it.
     */
    private View makeHairline(float density) {
        View line = new View(this);
        line.setBackgroundColor(Color.rgb(80, 160, 255));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(1 * density));
        params.bottomMargin = (int)(8 * density);
        line.setLayoutParams(params);
        return line;
    }

    /**
     * Returns if a dialog is already showing; otherwise builds a new dialog each time. The window
     * background is made transparent so only the rounded panel shows.
     */
    private void showSocialsPopup() {
        if (socialsDialog != null && socialsDialog.isShowing()) return;
        float density = getResources().getDisplayMetrics().density;

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding((int)(20*density), (int)(16*density), (int)(20*density), (int)(16*density));

        // Background matching the main panel
        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setColor(Color.rgb(8, 16, 30));
        panelBg.setStroke((int)(1*density), Color.rgb(80, 160, 255));
        panelBg.setCornerRadius(10*density);
        panel.setBackground(panelBg);

        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("SOCIALS");
        title.setTextColor(Color.rgb(80, 160, 255));
        title.setTextSize(16);
        title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        title.setLetterSpacing(0.12f);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView closeBtn = new TextView(this);
        closeBtn.setText("✕");
        closeBtn.setTextColor(Color.rgb(190, 215, 255));
        closeBtn.setTextSize(18);
        closeBtn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        closeBtn.setPadding((int)(12*density), (int)(12*density), (int)(12*density), (int)(12*density));
        closeBtn.setMinimumWidth((int)(48 * density));
        closeBtn.setMinimumHeight((int)(48 * density));
        closeBtn.setOnClickListener(v -> {
            if (socialsDialog != null) socialsDialog.dismiss();
        });
        titleRow.addView(closeBtn);
        LinearLayout.LayoutParams titleRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleRowLp.bottomMargin = (int)(16 * density);
        panel.addView(titleRow, titleRowLp);

        panel.addView(makeSocialButton("DISCORD", "chat.example/invite/abc123", DISCORD_URL, density));
        panel.addView(makeSocialButton("REDDIT", "u/sample_dev", REDDIT_URL, density));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(panel);
        builder.setCancelable(true);
        socialsDialog = builder.create();
        if (socialsDialog.getWindow() != null) {
            socialsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        socialsDialog.show();
    }

    /**
     * Fixed 280 dp wide, two-line label (name, then subtitle); a tap opens the given address
     * through openSocialUrl.
     */
    private Button makeSocialButton(String label, String subtitle, String url, float density) {
        Button btn = new Button(this);
        btn.setText(label + "\n" + subtitle);
        btn.setTextSize(12);
        btn.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        btn.setTextColor(Color.rgb(190, 215, 255));
        btn.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(20, 35, 60));
        bg.setStroke((int)(1.5f*density), Color.rgb(80, 160, 255));
        bg.setCornerRadius(6*density);
        btn.setBackground(bg);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(280 * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int)(10 * density);
        btn.setOnClickListener(v -> openSocialUrl(url));
        btn.setLayoutParams(params);
        return btn;
    }

    /**
     * Closes the socials dialog first, then hands the address to any app that handles ACTION_VIEW;
     * with no such app a toast is shown instead.
     */
    private void openSocialUrl(String url) {
        if (socialsDialog != null && socialsDialog.isShowing()) socialsDialog.dismiss();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app can open " + url, e);
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from onCreate, onConfigurationChanged and on regaining window focus. On R and later
     * it hides status and navigation bars through the insets controller, with bars returning
     * briefly on swipe; older versions use the sticky immersive flags. Errors from the controller
     * path are ignored.
     */
    private void applyImmersiveMode() {
        View decor = getWindow().getDecorView();
        if (decor == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsetsController controller = decor.getWindowInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } catch (Throwable ignored) {
            }
        } else {
            decor.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
