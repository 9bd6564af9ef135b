/*
 * Runs one BLE lock opening at a time. Each public startLockOpening overload ends in the private
 * one, which binds the BLE service, arms a 10 second timeout on the main looper and starts a scan.
 * When the scanner reports a device, the key is fetched, tagged with the opening mode and handed
 * to a manager from DeviceManagerFactory, and recoverable failures reconnect to the same device
 * until the retries run out. The running flag lives in ModeRegistry under Mode.BLE. callOnSuccess
 * and callOnFailure clear it, tear down the service, timer and scanner, and post at most one
 * result to the main thread.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.ble.IJustinBleMobileKeyRetriever;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallback;
import com.oblevex.justinmobile.sdk.ble.JustinBleFacade;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Base class implementing the lock opening operation over BLE
 */
public abstract class AbstractLockOpener implements JustinBleFacade {

    /** The Constant MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK. */
    private static final int MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK = 3;

    /** Number of connection retries when a recoverable error occurs */
    private static final int PROCESS_RETRY_COUNT = 3;

    /** The app context */
    private Context mContext;

    /** The bound BLE service, if any */
    private JustinBleService mJustinBleService;

    /** The scanner in charge of retrieving the nearby Justin lock */
    private DeviceConnector mJustinDeviceScanner;

    /**
     * Manager of the latest connection attempt, replaced on each attempt in
     * executeConnectPeripheral; callOnFailure cancels it. It stays null until the first device is
     * found.
     */
    private LockOpeningManager lockOpeningManager;

    /** The mobile key retriever, set by developer */
    private IJustinBleMobileKeyRetriever keyRetriever;

    /** The start process callback, set by developer */
    private IJustinBleResultCallback startProcessCallback;

    /** The handler that holds the cancel process task */
    private Handler handlerMainProcess;

    /** The timeout to consider the ble process stuck in milliseconds */
    private final int GLOBAL_PROCESS_TIMEOUT = 10000;

    /** Remaining connection retries, starting at {@link #PROCESS_RETRY_COUNT} */
    private static int retryCount;

    /** The logger. */
    private Logger logger = LoggerFactory.getLogger( AbstractLockOpener.class );

    /**
     * Opening mode 0, used by the overloads that take no params and by executeScanning when the
     * params are null.
     */
    private LockOpeningParams defaultLockOpeningParams =
            new LockOpeningParams.Builder().setOpeningMode( 0 ).build();

    /**
     * Stores the context and throws JustinException 404 unless both BLUETOOTH and BLUETOOTH_ADMIN
     * are granted. Location permission is checked later, per opening.
     */
    public AbstractLockOpener(Context context) throws JustinException {
        this.mContext = context;

        if ( mJustinBleService != null ) {
            Application application = mJustinBleService.getApplication();
            if ( application != null ) {
                // On pause the scanner disconnects, on resume it is released, and on destroy the
                // service is unbound and its reference dropped.
                AppLifecycleRegistrar.register( application, new ActivityLifecycleAdapter() {
                    @Override
                    public void onPaused( Activity activity ) {
                        if ( mJustinDeviceScanner != null ) {
                            mJustinDeviceScanner.disconnect();
                        }
                    }

                    @Override
                    public void onResumed( Activity activity ) {
                        if ( mJustinDeviceScanner != null ) {
                            mJustinDeviceScanner.release();
                        }
                    }

                    @Override
                    public void onDestroyed( Activity activity ) {
                        mContext.unbindService( mServiceConnection );
                        mJustinBleService = null;
                    }
                } );
            }
        }

        int permissionBluetooth = mContext.checkCallingOrSelfPermission( android.Manifest.permission.BLUETOOTH );
        int permissionBluetoothAdmin = mContext.checkCallingOrSelfPermission( android.Manifest.permission.BLUETOOTH_ADMIN );
        if ( permissionBluetooth != PackageManager.PERMISSION_GRANTED
                || permissionBluetoothAdmin != PackageManager.PERMISSION_GRANTED ) {
            throw new JustinException( 404 );
        }
    }

    /**
     * Code to manage Service lifecycle.
     */
    final private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Keeps the service from the LocalBinder. A failed initialize is only logged, and the
        // reference stays set.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mJustinBleService = ((JustinBleService.LocalBinder) service).getService();
            if ( !mJustinBleService.initialize() ) {
                logger.error( "Unable to initialize Bluetooth" );
            }
        }

        // With the reference cleared, finishExecutionTasks skips the disconnect call.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mJustinBleService = null;
        }
    };

    /**
     * Entry point shared by every overload: it refuses a second start, binds the service, stores
     * the callbacks, sets the running flag, checks location permission, arms the timeout, resets
     * the retries and starts scanning.
     */
    private void startLockOpening(@NonNull final IJustinBleMobileKeyRetriever keyCallback,
                                  @NonNull final IJustinBleResultCallback resultCallback,
                                  @NonNull final LockOpeningParams lockOpeningParams) {

        // A start while another opening runs is refused with 401 to its own callback; the running
        // opening keeps its callback, key and timeout.
        if ( getRunningState() ) {
            // The refusal is posted to the main looper so that, like every other result, it
            // reaches the callback on the main thread.
            new Handler( mContext.getMainLooper() ).post( new Runnable() {
                public void run() {
                    resultCallback.onFailure( new JustinException( 401 ) );
                }
            } );
            return;
        }

        // Bind the BLE service
        final Intent gattServiceIntent = new Intent( mContext, JustinBleService.class );
        // The bind completes asynchronously, so mJustinBleService is set only once
        // onServiceConnected runs; executeConnectPeripheral reads whatever the field holds at that
        // moment.
        mContext.bindService( gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE );

        logger.debug( "<START>");

        // Save the callback to retry in future attempts too if it fails
        startProcessCallback = resultCallback;
        // The retriever is called only when a device is found, so the key is fetched after the
        // scan, not now.
        keyRetriever = keyCallback;

        // Prepare the callback handler
        handlerMainProcess = new Handler( mContext.getMainLooper() );

        if ( getRunningState() ) {
            callOnFailure( new JustinException( 401 ) );
        } else {
            // The flag is set before the permission check because hasPermissionsToContinue reports
            // 501 through callOnFailure, which only acts while running. That call then clears the
            // flag and unbinds the service.
            synchronized (this) {
                setRunningState( true );
                if ( hasPermissionsToContinue() ) {
                    // Start timeout tracker
                    handlerMainProcess.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 10000 ms the opening fails with 410. If it already finished,
                            // this runnable was removed by cancelTimer, and callOnFailure would
                            // ignore it anyway because the flag is off.
                            logger.debug( "Fired timeout of " + GLOBAL_PROCESS_TIMEOUT );
                            callOnFailure( new JustinException( 410 ) );
                        }
                    }, GLOBAL_PROCESS_TIMEOUT );

                    // Clean the retry count
                    retryCount = PROCESS_RETRY_COUNT;

                    // Start process
                    try {
                        executeScanning( lockOpeningParams );
                    } catch (JustinException e) {
                        // JustinExceptions keep their own code; any other exception is reported as
                        // 400.
                        callOnFailure( e );
                    } catch (Exception je) {
                        // Unconfigured or unknown exception, so throw generic method failure
                        callOnFailure( new JustinException( 400 ) );
                    }
                }
            }
        }
    }

    /**
     * Uses defaultLockOpeningParams, so the opening mode is 0.
     */
    @Override
    public void startLockOpening(@NonNull final MobileKey mobileKey,
                                 @NonNull final IJustinBleResultCallback resultCallback) {
        startLockOpening( mobileKey, resultCallback, defaultLockOpeningParams );
    }

    @Override
    public void startLockOpening(@NonNull final MobileKey mobileKey,
                                 @NonNull final IJustinBleResultCallback resultCallback,
                                 @NonNull final LockOpeningParams lockOpeningParams) {
        // Wraps the fixed key in a retriever that returns the same instance on every call.
        IJustinBleMobileKeyRetriever jkr = new IJustinBleMobileKeyRetriever() {
            @Override
            @NonNull
            public MobileKey retrieve() {
                return mobileKey;
            }
        };

        startLockOpening( jkr, resultCallback, lockOpeningParams );
    }

    @Override
    public void startLockOpening(@NonNull final MobileKey mobileKey,
                                 @NonNull final IJustinBleResultAndDiscoverCallback resultCallback) {

        // The discover callback is a subtype of the result callback, so it travels through the
        // same path.
        startLockOpening( mobileKey, resultCallback, defaultLockOpeningParams );
    }

    @Override
    public void startLockOpening(@NonNull final MobileKey mobileKey,
                                 @NonNull final IJustinBleResultAndDiscoverCallback resultCallback,
                                 @NonNull final LockOpeningParams lockOpeningParams) {

        // The cast picks the MobileKey plus IJustinBleResultCallback overload. The object is still
        // the discover callback, which callOnPeripheralFound detects with instanceof.
        startLockOpening( mobileKey, (IJustinBleResultCallback) resultCallback, lockOpeningParams );
    }

    @Override
    public void startLockOpening(@NonNull final IJustinBleMobileKeyRetriever keyCallback,
                                 @NonNull final IJustinBleResultAndDiscoverCallback resultCallback) {

        startLockOpening( keyCallback, resultCallback, defaultLockOpeningParams );
    }

    @Override
    public void startLockOpening(@NonNull final IJustinBleMobileKeyRetriever keyCallback,
                                 @NonNull final IJustinBleResultAndDiscoverCallback resultCallback,
                                 @NonNull final LockOpeningParams lockOpeningParams) {

        // Same narrowing as the MobileKey variant, ending in the private startLockOpening.
        startLockOpening( keyCallback, (IJustinBleResultCallback) resultCallback, lockOpeningParams );
    }

    /**
     * Creates a fresh DeviceConnector for each opening and scans with the same 10000 ms limit. The
     * listener receives null when that limit passes with no lock found.
     */
    private void executeScanning(@NonNull final LockOpeningParams lockOpeningParams) throws JustinException {
        logger.debug( "<EXECUTE_SCANNING>");

        // Init the device scanner
        mJustinDeviceScanner = new DeviceConnector( mContext );

        // Start scanning
        mJustinDeviceScanner.connect( GLOBAL_PROCESS_TIMEOUT, new DeviceConnector.DeviceListener() {
            @Override
            public void onDeviceFound(ScannedDevice scannedDevice) {
                // A null device means the scan timed out, which is reported as 410.
                if ( scannedDevice != null ) {
                    logger.debug( String.format( "Success called with peripheral: %s - Address: %s",
                            scannedDevice.getName(), scannedDevice.getAddress() ) );

                    // The discovery notice goes out before the key is fetched or checked, so a
                    // client may see onPeripheralFound and then a 402 failure.
                    callOnPeripheralFound();

                    // Connect to chosen peripheral when a valid mobileKey is provided
                    MobileKey mobileKey = keyRetriever.retrieve();

                    // Add some info about this open
                    TagMapCodec.addReadableTag(mobileKey,
                            lockOpeningParams == null ? defaultLockOpeningParams.getOpeningMode() : lockOpeningParams.getOpeningMode());

                    // The key must be non-null and report isValid; otherwise the opening fails
                    // with 402 and no connection is made.
                    if ( mobileKey != null && mobileKey.isValid() ) {
                        executeConnectPeripheral( mContext, scannedDevice, mobileKey );
                    } else {
                        // Not valid key, so cancel the process
                        logger.error( "Provided key is not valid" );
                        callOnFailure( new JustinException( 402 ) );
                    }
                } else {
                    logger.debug( "Timeout reached with no locks found" );
                    callOnFailure( new JustinException( 410 ) );
                }
            }
        } );
    }

    /**
     * Called once per attempt, including retries. It does nothing if the flag was cleared in the
     * meantime, for example by the timeout firing during a retry.
     */
    private void executeConnectPeripheral(final Context context, final ScannedDevice scannedDevice,
                                          final MobileKey mobileKey) {
        // Check if still running (can be stopped by timeout)
        if ( getRunningState() ) {
            logger.debug( "<CONNECTING> - " + scannedDevice.getAddress() );

            // Connect to the peripheral, send the sequence and gather the result
            LockOpeningCallback lockOpeningCallback = new LockOpeningCallback() {
                @Override
                public void onSuccess(PacketData opResultReportData) {
                    // The logged count is attempts already retried: retryCount is 3 on the first
                    // try, giving 0, and 2 after one recoverable failure, giving 1.
                    logger.debug( "Success startLockOpening with numberOfRetries: "
                            + ( MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK - retryCount ) );
                    callOnSuccess( opResultReportData );
                }

                @Override
                public void onFailure(JustinException error, boolean recoverable) {
                    logger.debug( "Error startLockOpening onFailure numberOfRetries: "
                            + ( MAX_NUMBER_CONNECTION_RETRIES_TO_LOCK - retryCount ) );
                    // Non-recoverable errors end the opening at once. Recoverable ones decrement
                    // retryCount: 3→2 retry, 2→1 retry, 1→0 fail, so there are at most three
                    // attempts in all.
                    if ( !recoverable ) {
                        callOnFailure( error );
                    } else {
                        // Check retry count
                        retryCount--;

                        // Reset scanner
                        mJustinDeviceScanner = null;

                        if ( retryCount > 0 ) {
                            logger.warn( "Retrying connection with previous lock..." );
                            // The retry reuses the scanned device and the key already fetched,
                            // without scanning or calling the retriever again.
                            executeConnectPeripheral( context, scannedDevice, mobileKey );
                        } else {
                            callOnFailure( error );
                        }
                    }
                }
            };
            // A new manager is built per attempt with the service reference of that moment; the
            // field keeps only the latest one, for callOnFailure to cancel.
            lockOpeningManager = DeviceManagerFactory.create( context, mJustinBleService, scannedDevice );
            // The manager reports success or failure through lockOpeningCallback.
            lockOpeningManager.startOpening( mobileKey, 3, lockOpeningCallback );
        } else {
            logger.debug( "Executed executeConnectPeripheral when Running = false" );
        }
    }

    /**
     * Only discover callbacks are notified, on the main thread. The opening keeps running
     * afterwards.
     */
    private void callOnPeripheralFound() {
        if ( getRunningState() ) {
            handlerMainProcess.post( new Runnable() {
                @Override
                public void run() {
                    if ( startProcessCallback != null && startProcessCallback instanceof IJustinBleResultAndDiscoverCallback ) {
                        ((IJustinBleResultAndDiscoverCallback) startProcessCallback).onPeripheralFound();
                    }
                }
            } );
        }
    }

    /**
     * Reports the byte value of the packet header as the result.
     */
    private void callOnSuccess(final PacketData opResultReportData) {
        if ( getRunningState() ) {
            // Teardown runs before the post because cancelTimer removes every pending runnable on
            // this handler; posting first would drop the result. The cleared flag also turns later
            // timeout or failure calls into no-ops.
            finishExecutionTasks();

            // Call from handler to perform the call from main thread
            handlerMainProcess.post( new Runnable() {
                public void run() {
                    // Check null to avoid sending two results
                    if ( startProcessCallback != null ) {
                        startProcessCallback.onSuccess( opResultReportData.getHeader().byteValue() );
                        // Clearing the callback makes sure it receives at most one result.
                        startProcessCallback = null;
                    }
                }
            } );
        }
    }

    /**
     * The error is logged on every call, but the teardown and the callback run only while the flag
     * is set.
     */
    private void callOnFailure(final JustinException e) {
        logger.error( e.getLocalizedMessage() );
        if ( getRunningState() ) {
            finishExecutionTasks();

            // The manager is cancelled only after the teardown has already disconnected the
            // service.
            if ( lockOpeningManager != null ) {
                lockOpeningManager.cancel();
            }

            // Call from handler to perform the call from main thread
            handlerMainProcess.post( new Runnable() {
                public void run() {
                    // Check null to avoid sending two results
                    if ( startProcessCallback != null ) {
                        startProcessCallback.onFailure( e );
                        startProcessCallback = null;
                    }
                }
            } );
        }
    }

    /**
     * Shared teardown for success and failure: it disconnects and unbinds the service, clears the
     * running flag, removes the pending posts and releases the scanner.
     */
    private void finishExecutionTasks() {
        logger.debug( "finishExecutionTasks");

        if ( mJustinBleService != null ) {
            mJustinBleService.disconnect();
        }
        // Unbinding a connection that isn't bound throws; that is swallowed here, and the
        // reference is cleared either way.
        try {
            if ( mServiceConnection != null ) {
                mContext.unbindService( mServiceConnection );
            }
        } catch (RuntimeException e) {
            // Ignore when not registered
            logger.debug( "Service not registered" );
        } finally {
            mJustinBleService = null;
        }

        setRunningState( false );
        cancelTimer();
        if ( mJustinDeviceScanner != null ) {
            mJustinDeviceScanner.release();
        }
    }

    /**
     * Passing null removes every callback and message on this handler, not only the timeout. A
     * pending peripheral-found post is removed as well.
     */
    private void cancelTimer() {
        if ( handlerMainProcess != null ) {
            handlerMainProcess.removeCallbacksAndMessages( null );
        }
    }

    /**
     * Checks for permissions to continue.
     *
     * @return true, if successful
     */
    private boolean hasPermissionsToContinue() {
        // Location permission is demanded only when LocationRequirement says it is needed; without
        // it the opening fails with 501 and returns false.
        boolean result = true;

        // Check the location permission when location is needed
        if ( LocationRequirement.isLocationRequired( mContext ) ) {
            int permissionCheck = mContext.checkCallingOrSelfPermission( android.Manifest.permission.ACCESS_COARSE_LOCATION );
            if ( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
                result = false;
                callOnFailure( new JustinException( 501 ) );
            }
        }

        return result;
    }

    /**
     * The flag is global under ModeRegistry's BLE mode, not per instance, so every opener and any
     * other reader of that mode share it.
     */
    private boolean getRunningState() {
        return ModeRegistry.isEnabled( ModeRegistry.Mode.BLE );
    }

    private void setRunningState(boolean value) {
        ModeRegistry.setEnabled( ModeRegistry.Mode.BLE, value );
    }
}
