/*
 * Holds the connection work common to the flow subclasses. start checks for a BLE service, builds
 * and starts the subclass's state machine, arms a connect timeout, asks the BLE service to connect
 * and registers a receiver that feeds broadcasts to handleIntent. Failures from any path meet in
 * failAndReport, which unregisters the receiver, resets the flow to IDLE, optionally drops the
 * link and passes the error through flowCallback. flowCallback is also handed to the versioned
 * session, and the running flag in connectionState lets only the first success or error of a run
 * reach the caller. cancel tears all of this down from outside.
 */
package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * When using this SDK, this class keeps the timing/state of the gatt connection process from the
 * phone. It is extended for each way of negotiating the protocol version.
 */
public abstract class MasterDeviceManager implements DeviceManager {

    private Logger logger = LoggerFactory.getLogger(MasterDeviceManager.class);

    Context context;
    private ScannedDevice device;
    JustinBleService bleService;
    MobileKey mobileKey;
    /**
     * Created anew on the main looper by each start. It holds only the connect timeout, which the
     * connected broadcast or either outcome removes.
     */
    Handler handler;
    TransitionTable<ConnectionFlowContext> stateMachine;
    /**
     * Shared with the session created for the version, so flags that session sets affect the
     * running and connected checks here.
     */
    SessionStateHandler connectionState;
    ConnectionFlowContext flowContext;

    private FlowCallback callback;
    /**
     * The session created for the negotiated version. It stays null until a version is handled,
     * and start clears it.
     */
    AbstractBleSession protocol;
    private BroadcastReceiver gattReceiver;

    /**
     * Milliseconds to wait for the connected broadcast before failing with a reported error 400.
     */
    private final int connectTimeout = 3000;

    public MasterDeviceManager(Context context, JustinBleService bleService, ScannedDevice device) {
        this.context = context;
        this.bleService = bleService;
        connectionState = new SessionStateHandler();
        this.device = device;
        flowContext = new ConnectionFlowContext();
    }

    protected abstract void handleIntent(@NonNull Intent intent);

    protected abstract void buildStateMachine();

    protected abstract void bindStateActions();

    @Override
    public void start(@NonNull MobileKey mobileKey, int timeOut, FlowCallback callback) {
        connectionState.setRunning(true);
        connectionState.setConnected(false);
        this.mobileKey = mobileKey;
        this.callback = callback;
        protocol = null; // Drop the session of a previous run.
        // Without a BLE service the run fails at once with error 500, unreported and with no link
        // to drop.
        if (bleService == null) {
            failAndReport(new JustinException(500), false, false);
        } else {
            logger.debug("Starting flow version ");
            buildStateMachine();
            bindStateActions();
            flowContext.reset();
            flowContext.setState(ConnectionFlow.State.IDLE);
            stateMachine.start(true, flowContext);

            // Built timeout detector.
            handler = new Handler(context.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.debug("FIRED timeout de " + connectTimeout);
                    // The timeout fails only a run still waiting for the connected broadcast, and
                    // it reports the error.
                    if (!connectionState.isConnected()) {
                        logger.debug("Not connected yet after " + connectTimeout + " ms");
                        failAndReport(new JustinException(400), true, true);
                    }
                }
            }, connectTimeout);

            // A missing device, a missing address or a refused connect fires disconnect. If the
            // machine does not accept that event, failWith reports error 400 directly.
            if ((device == null) || (device.getAddress() == null) || !bleService.connect(device.getAddress())) {
                if (!flowContext.safeTrigger(ConnectionFlow.Event.disconnect)) {
                    failWith(new JustinException(400));
                }
                return; // The flow has failed, so no receiver is registered for it.
            }
            // Removes any receiver left from a previous run before registering the new one, so
            // broadcasts are not handled twice.
            unregisterReceiver();
            gattReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleIntent(intent);
                }
            };
            context.registerReceiver(gattReceiver, BluetoothUtils.createIntentFilter());
        }
    }

    @Override
    public void setDevice(ScannedDevice device) {
        this.device = device;
    }

    @Override
    public void cancel() {
        logger.debug("Canceling MasterDeviceManager processes...");
        connectionState.setRunning(false);
        connectionState.setConnected(false);
        unregisterReceiver();
        callback = null;
        mobileKey = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        disconnectGatt();
        if (flowContext != null) {
            flowContext.setState(ConnectionFlow.State.IDLE);
        }
        if (protocol != null) {
            protocol.close();
        }
        logger.debug("MasterDeviceManager processes cancelled");
    }

    /**
     * Any exception from the platform, such as for a receiver that is not registered, is caught
     * and returned as false.
     */
    boolean unregisterReceiver() {
        boolean readyToUnregister = true;
        try {
            context.unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            readyToUnregister = false;
        }
        return readyToUnregister;
    }

    /**
     * Disconnects and closes the BLE service, ignoring any exception so that teardown carries on.
     */
    private void disconnectGatt() {
        logger.debug("tryDisconnectGattIfConnected");
        try {
            if (bleService != null) {
                bleService.disconnect();
                bleService.close();
            }
        } catch (Exception e) {
        }
    }

    private void failWith(@NonNull JustinException exception) {
        fail(exception, true);
    }

    void fail(@NonNull JustinException exception, boolean disconnect) {
        failAndReport(exception, disconnect, false);
    }

    /**
     * The receiver is removed and the state reset before onError, so no later broadcast drives
     * this run. Going through flowCallback rather than callback applies the running guard, so a
     * second failure in the same run is dropped.
     */
    void failAndReport(@NonNull JustinException exception, boolean disconnect, boolean reportError) {
        unregisterReceiver();
        if (flowContext != null) {
            flowContext.setState(ConnectionFlow.State.IDLE);
        }
        if (disconnect) {
            disconnectGatt();
        }
        flowCallback.onError(exception, reportError);
        mobileKey = null; // Only after onError has saved the key's audits.
    }


    /**
     * The single gate between the flow or session and the caller. Only a run still marked running
     * passes, and passing clears the flag, so each start delivers at most one outcome.
     */
    final FlowCallback flowCallback = new FlowCallback() {

        @Override
        public void onSuccess(TransactionResult transactionData) {
            if (connectionState.isRunning()) {
                connectionState.setRunning(false);
                handler.removeCallbacksAndMessages(null);
                if (callback != null) {
                    // The transaction's audit data is saved under the key before the caller sees
                    // the success.
                    AuditFieldWriter.saveAudits(mobileKey, transactionData.getAuditData());
                    callback.onSuccess(transactionData);
                }
            }
        }

        @Override
        public void onError(@NonNull JustinException errorData, boolean reportError) {
            if (connectionState.isRunning()) {
                connectionState.setRunning(false);
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                if (mobileKey != null) {
                    // On error the key's audits are saved with null transaction data, but only
                    // while the key is still set.
                    AuditFieldWriter.saveAudits(mobileKey, null);
                }
                if (callback != null) {
                    callback.onError(errorData, reportError);
                }
            }
        }
    };
}
