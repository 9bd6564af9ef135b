/*
 * Drives a GATT connection to a device through a state machine that writes an app-protocol claim
 * first and reads the protocol version only after that. GATT broadcasts arrive in handleIntent,
 * which records connection state and turns them into flow events. buildStateMachine defines the
 * allowed transitions, and bindStateActions does the BLE work when each state is entered. The path
 * runs from IDLE through service discovery to the claim write, waits for the write-finished
 * broadcast, reads the version characteristic, parses the reply, then creates and starts the
 * versioned session. Any failure fires disconnect, whose handler reports through the fail methods
 * inherited from MasterDeviceManager.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * When using this SDK, this class keeps the timing/state of the gatt connection process from the
 * phone. It writes the app protocol before reading the protocol version.
 */
public class AppProtocolDeviceManager extends MasterDeviceManager {

    private Logger logger = LoggerFactory.getLogger(AppProtocolDeviceManager.class);

    public AppProtocolDeviceManager(Context context, JustinBleService bleService,
                                    ScannedDevice device) {
        super(context, bleService, device);
    }

    /**
     * Called by the receiver that start registers, for every broadcast matching
     * BluetoothUtils.createIntentFilter. Actions without a case here, such as the
     * descriptor-written one, pass through with no effect.
     */
    @Override
    protected void handleIntent(@NonNull Intent intent) {
        String readData;
        String action = intent.getAction();
        if (action == null) return;

        switch (action) {
            case "com.oblevex.bluetooth.ACTION_GATT_CONNECTED":
                // Cancels the connect timeout that start posted, so once the link is up the
                // three-second check can no longer fail the flow.
                handler.removeCallbacksAndMessages(null);
                connectionState.setConnected(true);
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED":
                connectionState.setConnected(false);
                // A link loss while IDLE needs no handling, for example after a failure has
                // already reset the state. So only an active flow records error 406 and fires
                // disconnect, and the disconnect handler then decides whether to report it.
                if (flowContext.getState() != ConnectionFlow.State.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received");
                    flowContext.error = new JustinException(406);
                    flowContext.safeTrigger(ConnectionFlow.Event.disconnect);
                }
                break;
            case "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED":
                // Services are acted on only for a run that start marked running and whose
                // connected broadcast has arrived. Otherwise the discovery is logged and ignored.
                if (connectionState.isRunning() && connectionState.isConnected()) {
                    logger.debug("Triggering connectedWithServices when: " +
                            flowContext.getState().name());
                    flowContext.safeTrigger(ConnectionFlow.Event.connectedWithServices);
                } else {
                    logger.warn("Triggered connectedWithServices when running: " +
                            connectionState.isRunning() + " and connected: " + connectionState.isConnected());
                }
                break;
            case "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE":
                readData = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA");
                logger.debug("Received data: " + readData);
                // Data read outside READ_PROTOCOL_INFO is not the version reply this flow waits
                // for, so it is dropped.
                if (flowContext.getState() != ConnectionFlow.State.READ_PROTOCOL_INFO)
                    break;
                // The reply is expected as six hex characters: a two-character type followed by a
                // four-character value. Any other length fires unexpectedResponse instead of being
                // parsed.
                if (readData.length() != 6) {
                    flowContext.safeTrigger(ConnectionFlow.Event.unexpectedResponse);
                    break;
                }
                String type = readData.substring(0, 2);
                String value = readData.substring(2);

                // Only type "01" carries the version. Other types leave the flow in
                // READ_PROTOCOL_INFO.
                if (type.compareTo("01") == 0) {
                    // The two version bytes arrive in reverse order, so they are flipped before
                    // being turned back into hex. For example, "010001" gives value "0001", bytes
                    // 00 01, reversed 01 00, so lockVersion becomes "0100", a version
                    // BluetoothUtils supports.
                    byte[] bufferValue = ByteUtils.hexToBytes(value);
                    ByteUtils.reverse(bufferValue);
                    flowContext.lockVersion = ByteUtils.bytesToHex(bufferValue);
                    flowContext.safeTrigger(ConnectionFlow.Event.receivedProtocolInfo);
                }
                break;
            case "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED":
                // This broadcast is the only thing that moves the flow out of WRITE_APP_PROTOCOL,
                // so the version is read only after the claim write has completed.
                if (flowContext.getState() == ConnectionFlow.State.WRITE_APP_PROTOCOL) {
                    flowContext.safeTrigger(ConnectionFlow.Event.readProtocolInfo);
                }
                break;
        }
    }

    /**
     * Builds the transition table once and reuses it on later starts. Each chain nests the next
     * step, so the forward path is IDLE, CONNECTED_WITH_SERVICES, WRITE_APP_PROTOCOL,
     * READ_PROTOCOL_INFO, HANDLE_PROTOCOL_VERSION. disconnect leads back to IDLE from the last
     * three states, and none is listed from IDLE or CONNECTED_WITH_SERVICES. Transitions run on a
     * SerialExecutor.
     */
    @Override
    protected void buildStateMachine() {
        if (stateMachine == null) {
            stateMachine = Flows.from(ConnectionFlow.State.IDLE)
                    .transit(
                            Flows.on(ConnectionFlow.Event.connectedWithServices)
                                    .to(ConnectionFlow.State.CONNECTED_WITH_SERVICES)
                                    .chain(
                                            Flows.on(ConnectionFlow.Event.writeAppProtocol)
                                                    .to(ConnectionFlow.State.WRITE_APP_PROTOCOL)
                                                    .chain(
                                                            Flows.on(ConnectionFlow.Event.readProtocolInfo)
                                                                    .to(ConnectionFlow.State.READ_PROTOCOL_INFO)
                                                                    .chain(
                                                                            Flows.on(ConnectionFlow.Event.receivedProtocolInfo)
                                                                                    .to(ConnectionFlow.State.HANDLE_PROTOCOL_VERSION)
                                                                                    .chain(
                                                                                            Flows.on(ConnectionFlow.Event.disconnect)
                                                                                                    .to(ConnectionFlow.State.IDLE)
                                                                                    ),
                                                                            Flows.on(ConnectionFlow.Event.disconnect)
                                                                                    .to(ConnectionFlow.State.IDLE)
                                                                    ),
                                                            Flows.on(ConnectionFlow.Event.disconnect)
                                                                    .to(ConnectionFlow.State.IDLE)
                                                    )
                                    )

                    )
                    .executor(
                            new SerialExecutor()
                    );
        }
    }

    /**
     * Attaches the work for each state to the table. start calls this after buildStateMachine and
     * before starting the machine, so the handlers are in place before the first event.
     */
    @Override
    protected void bindStateActions() {
        stateMachine
                .onEnter(ConnectionFlow.State.IDLE,
                        new FlowHandler<ConnectionFlowContext>() {
                            @Override
                            public void handle(@NonNull ConnectionFlowContext variables) {
                            }
                        }
                )
                .onEvent(ConnectionFlow.Event.disconnect,
                        new FlowHandler<StateMachine>() {
                            @Override
                            public void handle(@NonNull StateMachine variables) {
                                // The disconnect event carries no data, so the reason is read from
                                // flowContext.error, which is set just before the event fires.
                                // Error 409, and error 406 while a started session reports itself
                                // active, are passed on with reportError true. Other codes, such
                                // as 412, go out with false, and a disconnect with no error
                                // becomes an unreported error 400. Every path also drops the GATT
                                // link.
                                if (flowContext.error != null) {
                                    int code = flowContext.error.getErrorCode();
                                    boolean shouldReport = (code == 409) ||
                                            ((code == 406) &&
                                                    protocol != null && protocol.isActive());
                                    failAndReport(flowContext.error, true, shouldReport);
                                } else {
                                    fail(new JustinException(400), true);
                                }
                            }
                        }
                )
                .onLeave(ConnectionFlow.State.CONNECTING,
                        new FlowHandler<ConnectionFlowContext>() {
                            @Override
                            public void handle(@NonNull ConnectionFlowContext variables) {
                            }
                        }
                )
                .onEnter(ConnectionFlow.State.CONNECTED_WITH_SERVICES,
                        new FlowHandler<ConnectionFlowContext>() {
                            @Override
                            public void handle(@NonNull ConnectionFlowContext variables) throws Exception {
                                logger.debug("CONNECTED AND GOT SERVICES");
                                // Entering this state immediately moves on to the claim write, so
                                // the flow never waits here.
                                variables.fire(ConnectionFlow.Event.writeAppProtocol);
                            }
                        }
                )
                .onEnter(ConnectionFlow.State.WRITE_APP_PROTOCOL,
                        new FlowHandler<ConnectionFlowContext>() {
                            @Override
                            public void handle(@NonNull ConnectionFlowContext variables) {
                                // The claim needs exactly one supported service and a key tag for
                                // the mobile key's first file. Otherwise disconnect fires without
                                // an error, which ends the run as an unreported error 400.
                                Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable(bleService.getSupportedGattServices());
                                FileId mobileKeyFileId = new FileId(FileId.ID_1);
                                AccessEntry mobileKeyAccessEntry = mobileKey.getKeyTag(mobileKeyFileId);
                                if (gattServices.isPresent() && gattServices.get().size() == 1 &&
                                        mobileKeyAccessEntry != null) {
                                    BluetoothGattCharacteristic writeCharacteristic = gattServices.get().get(0).getCharacteristic(
                                            UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));

                                    // The claim is a single container built from 0 and the
                                    // one-byte payload {1}, encoded by ContainerEncoder into the
                                    // value set on the write characteristic.
                                    byte[] overrideCommand = new byte[]{1};
                                    ContainerData appProtocolClaim =
                                            new ContainerData(0L, overrideCommand);

                                    List<ContainerData> listOfContainerData = Collections.singletonList(appProtocolClaim);
                                    writeCharacteristic.setValue(new ContainerEncoder().encode(listOfContainerData));

                                    // A refused write fires disconnect. An accepted write does not
                                    // advance the flow here, because the next step waits for
                                    // ACTION_DATA_WRITE_FINISHED in handleIntent.
                                    if (!bleService.writeCharacteristic(writeCharacteristic)) {
                                        variables.safeTrigger(ConnectionFlow.Event.disconnect);
                                    }
                                    logger.debug("WRITE_APP_PROTOCOL");
                                } else {
                                    variables.safeTrigger(ConnectionFlow.Event.disconnect);
                                }
                            }
                        }
                )
                .onEnter(ConnectionFlow.State.READ_PROTOCOL_INFO,
                        new FlowHandler<ConnectionFlowContext>() {
                            @Override
                            public void handle(@NonNull ConnectionFlowContext variables) {
                                // Reads the version characteristic of the single supported
                                // service, and the reply arrives later as ACTION_DATA_AVAILABLE.
                                // Zero or several services set error 409, which the disconnect
                                // handler reports.
                                Optional<List<BluetoothGattService>> gattServices = Optional.fromNullable(bleService.getSupportedGattServices());
                                if (gattServices.isPresent() && (gattServices.get().size() == 1)) {
                                    BluetoothGattCharacteristic bluetoothGattCharacteristic = gattServices.get().get(0).getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
                                    if (!bleService.readCharacteristic(bluetoothGattCharacteristic)) {
                                        variables.safeTrigger(ConnectionFlow.Event.disconnect);
                                    } else {
                                        logger.debug("VERSION INFO SUCCESSFULLY READ");
                                    }
                                } else {
                                    variables.error = new JustinException(409);
                                    variables.safeTrigger(ConnectionFlow.Event.disconnect);
                                }
                            }
                        }
                )
                .onEnter(ConnectionFlow.State.HANDLE_PROTOCOL_VERSION,
                        new FlowHandler<ConnectionFlowContext>() {
                            @Override
                            public void handle(@NonNull ConnectionFlowContext variables) {
                                // An empty or unsupported version sets error 412. The receiver is
                                // removed in either outcome, so this manager stops turning GATT
                                // broadcasts into events once the version is handled. The session
                                // receives flowCallback and connectionState, so its result still
                                // reaches the caller through the running guard.
                                logger.debug("HANDLE_PROTOCOL_VERSION");
                                boolean error = false;
                                logger.debug("Lock version: " + flowContext.lockVersion);
                                if (TextUtils.isEmpty(flowContext.lockVersion) ||
                                        !BluetoothUtils.isSupportedVersion(flowContext.lockVersion)) {
                                    logger.debug("Error managing received version");
                                    error = true;
                                }
                                unregisterReceiver();
                                if (error) {
                                    variables.error = new JustinException(412);
                                    logger.warn(variables.error.getMessage());
                                    variables.safeTrigger(ConnectionFlow.Event.disconnect);
                                } else {
                                    protocol = BluetoothUtils.createProtocol(flowContext.lockVersion, context,
                                            bleService, flowCallback, connectionState);
                                    // createProtocol returns null for any version it has no
                                    // session for, and a disconnect without an error then ends the
                                    // run as an unreported error 400.
                                    if (protocol == null) {
                                        variables.safeTrigger(ConnectionFlow.Event.disconnect);
                                    } else {
                                        protocol.start(mobileKey);
                                    }
                                }
                            }
                        }
                );
    }
}
