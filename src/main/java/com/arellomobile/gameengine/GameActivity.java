/*
 * Hosts the game: once startup is allowed, it loads the native library, builds a full-screen GL
 * view inside an absolute layout, registers the engine services and starts the native side. An
 * optional event sink, created by an Application that implements IGameApplication, can hold back
 * startup on create and on each resume, and it receives the lifecycle callbacks. Until startup
 * completes, the view, renderer and services stay null, and the pause, resume and focus handlers
 * skip the native and sink work. Stopped and focused flags kept in private shared preferences
 * decide when onStart and a focus regain call resume on the music service to balance an earlier
 * pause.
 */
package com.arellomobile.gameengine;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import unnamed.SinglePoint;

public class GameActivity extends Activity 
{
    /** Intent extra holding the name of the native game library. */
    public static final String LIBRARY_NAME_EXTRA = "LibraryName";

    private final static String TAG = "GameActivity";

    /**
     * Private preferences file used by doStartup, onStart, onStop and onWindowFocusChanged.
     * STOPPED is true between onStop and the next onStart, and FOCUSED is false from a focus loss
     * until focus returns.
     */
    private final static String RUNTIME_PREFERENCES = "runtime_pr.pref";
    private final static String STOPPED_KEY = "STOPPED";
    private final static String FOCUSED_KEY = "FOCUSED";

    /**
     * The view, renderer, music and resource services, edit line and root layout are all created
     * in doStartup and stay null while startup is pending, which is why the lifecycle handlers
     * check renderer and musicService for null.
     */
    private GameGLSurfaceView gameView = null;
    private GameRenderer renderer = null;
    private MusicService musicService = null;
    private ResourceService resourceService = null;
    private EditLine editLine = null;
    private AbsoluteLayout rootLayout = null;

    /**
     * Null when the Application does not implement IGameApplication; each override then skips it.
     */
    IGameActivityEventSink gameActivityEventSink = null;

    /** True while the event sink has not yet allowed the startup. */
    private boolean startupPending = false;

    /**
     * rootLayout must already exist because the edit line adds itself to it. The resource service
     * is built before the music and sound services that take it, and the music service is kept for
     * the pause and resume calls in the lifecycle handlers.
     */
    private void createAndRegisterServices()
    {
        // Create services for engine
        AndroidService.register(AndroidService.ServiceCode.ENVIRONMENT, new EnvironmentService(this));
        AndroidService.register(AndroidService.ServiceCode.PATH, new PathService(this));
        resourceService = new ResourceService(this);
        AndroidService.register(AndroidService.ServiceCode.RESOURCE, resourceService);
        AndroidService.register(AndroidService.ServiceCode.FILESYSTEM, new FilesystemService());
        musicService = new MusicService (this, resourceService);
        AndroidService.register(AndroidService.ServiceCode.MUSIC, musicService);
        AndroidService.register(AndroidService.ServiceCode.SOUND, new SoundService(this, resourceService));
        editLine = new EditLine (this);
        editLine.addToGroup (rootLayout);
        AndroidService.register(AndroidService.ServiceCode.EDITLINE, editLine);
        AndroidService.register(AndroidService.ServiceCode.DEVICEINFO, new DeviceInfoService(this));
        AndroidService.register(AndroidService.ServiceCode.UTILS, new UtilsService(this));
    }

    /** Do the actual startup stuff. Called when all pending conditions are met. */
    private void doStartup()
    {
        // Load shared library
        String libraryName = getIntent().getStringExtra(LIBRARY_NAME_EXTRA);
        // Without the intent extra, the name comes from the nativeImageName entry in the
        // application's manifest meta-data.
        if (libraryName == null)
        {
            try
            {
                String packageName = getPackageName();
                Log.v(TAG, "Getting metadata from package " + packageName);

                ApplicationInfo ai;
                ai = getPackageManager().getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                // metaData is null when the application declares no meta-data, and the resulting
                // NullPointerException is caught below, leaving libraryName null.
                libraryName = bundle.getString("nativeImageName");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.w(TAG, "NameNotFound when getting native image name from activity meta-data");
            }
            catch (NullPointerException e)
            {
                Log.w(TAG, "NullPointer when getting native image name from activity meta-data");
            }
        }
        // With no name, no library is loaded here and startup still continues.
        if (libraryName == null)
        {
            Log.w(TAG, "Game shared library name not found in intent extras. Skipping library load and crossing fingers not to crash.");
        }
        else
        {
            // System.loadLibrary takes the bare name, without the lib prefix or the .so suffix.
            System.loadLibrary(libraryName);
        }

        // Create gl view only after the shared library has been loaded
        initializeGlView();

        // The game view fills this layout at offset 0,0, and the same layout later receives the
        // edit line.
        rootLayout = new AbsoluteLayout (this);

        AbsoluteLayout.LayoutParams lParams = new AbsoluteLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT, 0, 0);
        rootLayout.addView(gameView, lParams);

        // initializeWindow has already requested the window features, and Android requires that
        // before content is set.
        setContentView (rootLayout);

        // Create service objects and register them in the service locator
        createAndRegisterServices();

        // Application services are registered after every engine service and before
        // nativeOnCreate.
        if (gameActivityEventSink != null) gameActivityEventSink.onRegisterServices(this);

        // Native creation runs only after the library is loaded and all services are registered.
        nativeOnCreate();

        // Clearing the flag turns on the sink and native calls in onPause, onResume and
        // onWindowFocusChanged.
        startupPending = false;

        // Resets both flags so the first onStart and the first focus gain after startup find
        // STOPPED false and FOCUSED true. They then do not call resume on the music service
        // without a matching pause, even if values left in the file say otherwise.
        SharedPreferences runtimePrefs = getSharedPreferences(RUNTIME_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = runtimePrefs.edit();
        editor.putBoolean(STOPPED_KEY, false);
        editor.putBoolean(FOCUSED_KEY, true);
        editor.commit();
    }

    /**
     * Creates the view only once per activity, reuses an existing renderer, and keeps the screen
     * on while the view is shown.
     */
    private void initializeGlView()
    {
        if (gameView == null) {
            gameView = new GameGLSurfaceView(this);

            if (renderer == null)
            {
                renderer = new GameRenderer();
            }
            // GLSurfaceView allows setRenderer only once per view, and the null check above
            // ensures that.
            gameView.setRenderer(renderer);
            gameView.setKeepScreenOn(true);
        }
    }

    private void initializeWindow()
    {
        // Must run before setContentView in doStartup, so onCreate calls it before any startup
        // attempt.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private static native void nativeOnCreate();
    private static native void nativeOnPause();

    /**
     * Returns null while startup is pending.
     */
    public GameGLSurfaceView getGameView()
    {
        return gameView;
    }

    public ResourceService getResourceService()
    {
        return resourceService;
    }

    /**
     * The sink returns true to consume the result. Otherwise, or without a sink, the default
     * handling runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (gameActivityEventSink == null
                || gameActivityEventSink.onActivityResult(requestCode, resultCode, data) == false)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Same rule as onActivityResult: true from the sink suppresses the default back action.
        if (gameActivityEventSink == null || gameActivityEventSink.onBackPressed() == false)
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so it comes before anything else during creation.
        SinglePoint.setActivity(this);
        super.onCreate(savedInstanceState);

        Application app = getApplication();
        // Only an Application implementing IGameApplication supplies a sink. Otherwise the field
        // stays null and every sink call is skipped.
        if (IGameApplication.class.isInstance(app))
        {
            gameActivityEventSink = IGameApplication.class.cast(app).createGameActivityEventSink();
        }

        initializeWindow();

        // firstCall is true only here, and later checks come from onResume with false. Without a
        // sink, startup happens at once.
        if (gameActivityEventSink != null
                && gameActivityEventSink.checkStartupAvailable(this, true) == false)
        {
            // Startup is delayed until the event sink allows it
            startupPending = true;
        }
        else
        {
            doStartup();
        }
    }

    @Override
    public void onDestroy()
    {
        // The sink is notified once and then dropped, so later callbacks on this instance skip it.
        if (gameActivityEventSink != null)
        {
            gameActivityEventSink.onDestroy();
            gameActivityEventSink = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (gameActivityEventSink != null) gameActivityEventSink.onNewIntent(intent);
    }

    @Override
    protected void onPause()
    {
        // While startup is pending, neither onPausing nor nativeOnPause runs, because
        // nativeOnCreate has not been called yet. onPausing runs before super.onPause and
        // nativeOnPause after it.
        if (startupPending == false
                && gameActivityEventSink != null)
        {
            gameActivityEventSink.onPausing();
        }

        super.onPause();

        if (startupPending == false)
        {
            nativeOnPause();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (gameActivityEventSink != null) gameActivityEventSink.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A pending startup is retried on each resume with firstCall false. On the resume that
        // completes startup, onResumed is not called.
        if (startupPending)
        {
            if (gameActivityEventSink != null
                    && gameActivityEventSink.checkStartupAvailable(this, false) == true)
            {
                startupPending = false;
                doStartup();
            }
        }
        else if (gameActivityEventSink != null)
        {
            gameActivityEventSink.onResumed();
        }
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState)
    {
        super.onSaveInstanceState (savedInstanceState);

        if (gameActivityEventSink != null) gameActivityEventSink.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (gameActivityEventSink != null)
        {
            gameActivityEventSink.onStart();
        }

        // renderer is null while startup is pending. Otherwise this lets frames update again.
        if (renderer != null)
        {
            renderer.onStart();
        }

        SharedPreferences runtimePrefs = getSharedPreferences(RUNTIME_PREFERENCES, MODE_PRIVATE);
        // STOPPED is true only after an onStop since the flags were last reset, so this resume
        // pairs with the pause made there. For example, onStop raises the pause count to 1 and
        // this call brings it back to 0, restarting playback.
        boolean wasStopped = runtimePrefs.getBoolean(STOPPED_KEY, false);
        if (wasStopped && musicService != null)
        {
            // We were suspended. Resume the standstill music.
            musicService.resume();
        }

        SharedPreferences.Editor editor = runtimePrefs.edit();
        editor.putBoolean(STOPPED_KEY, false);
        editor.commit();
    }

    @Override
    public void onStop()
    {
        if (gameActivityEventSink != null)
        {
            gameActivityEventSink.onStop();
        }

        // The music service counts pauses, so this pause has to be matched by the resume in
        // onStart.
        if (musicService != null)
        {
            musicService.pause();
        }
        if (renderer != null)
        {
            renderer.onStop();
        }

        // Written even while startup is pending, and doStartup resets it.
        SharedPreferences runtimePrefs = getSharedPreferences(RUNTIME_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = runtimePrefs.edit();
        editor.putBoolean(STOPPED_KEY, true);
        editor.commit();

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Focus changes are ignored until startup completes.
        if (startupPending == false)
        {
            SharedPreferences runtimePrefs = getSharedPreferences(RUNTIME_PREFERENCES, MODE_PRIVATE);
            boolean wasFocused = runtimePrefs.getBoolean(FOCUSED_KEY, true);
            if (hasFocus)
            {
                // Resumes only after a recorded focus loss, so a focus gain with no loss before it
                // leaves the pause count unchanged.
                if (wasFocused == false && musicService != null)
                {
                    /* We had lost focus. Resume the standstill music. */
                    musicService.resume();
                }

                SharedPreferences.Editor editor = runtimePrefs.edit();
                editor.putBoolean(FOCUSED_KEY, true);
                editor.commit();
            }
            else
            {
                if (musicService != null)
                {
                    musicService.pause();
                }

                SharedPreferences.Editor editor = runtimePrefs.edit();
                editor.putBoolean(FOCUSED_KEY, false);
                editor.commit();
            }
        }
    }

    /**
     * Schedule a task to be executed on the GL thread.
     */
    public void schedule(Runnable r)
    {
        // gameView exists only after doStartup, so this must not be called while startup is
        // pending. The runnable runs later on the GL thread, not on the caller's thread.
        gameView.queueEvent(r);
    }
}
