/*
 * Links two copies of the game over Bluetooth, either as a server that advertises a service under
 * a fixed UUID or as a client that searches for it, using L2CAP packets or RFCOMM streams. start()
 * runs run() on its own thread, which hosts, or discovers and connects, and retries after a short
 * pause while retryAllowed is set and stopped is clear. Once linked, the server sends the Game
 * settings with sendFrame and the client reads them into Game with receiveFrame. Both sides then
 * trade inBuffer and outBuffer through seven hello rounds and a loop that exchanges a frame
 * whenever frameOk is cleared. status, connected and active are read and changed from other
 * threads, and abort() or close() release every connection from any thread. The two inner
 * listeners wake the waiting discovery thread from stack callbacks through wait and notify on
 * themselves.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothLink implements Runnable {
    /**
     * Used as the service UUID in the server's localhost URL and as the UUID the client searches
     * for, so both ends must hold the same string.
     */
    String uuid = "1020304050d0708093a1b121d1e1f10d"; // Game's UUID
    /**
     * A client sets it from the URL it connects to; a server swaps it after each failed attempt,
     * so hosting alternates between L2CAP and RFCOMM.
     */
    int transport;    // Transport setting: 0 = L2CAP, 1 = RFCOMM.
    boolean isServer;
    byte status;    // Status of the thread (for menu display): -1 failed, 0 initializing, 1 connected
    /**
     * Null means no address is known yet, which makes run search again. A server stores its own
     * address without scheme and options; a client stores full connection URLs, one per found
     * service.
     */
    String[] remoteAddresses;    // Connection addresses of found services.
    InquiryListener inquiryListener;
    ServiceListener serviceListener;
    LocalDevice localDevice;    // Local device info
    /**
     * Kept apart from localDevice: discovery and initBuffers use this one, hosting uses
     * localDevice.
     */
    LocalDevice btDevice;
    ServiceRecord serviceRecord;
    DiscoveryAgent discoveryAgent;
    Enumeration deviceEnum;    // Device list enumerator, after device inquiry.
    StreamConnectionNotifier sppNotifier;
    L2CAPConnectionNotifier l2capNotifier;
    StreamConnection streamConnection;
    L2CAPConnection l2capConnection;
    Thread thread;
    OutputStream outputStream = null;    // Output data stream
    InputStream inputStream = null;    // Input data stream
    String[] deviceNames;
    boolean retryAllowed = true;    // A failed search or connection is tried again while set.
    boolean connected;    // True if connection successful
    boolean active;    // True while link maintenance thread is running
    byte[] inBuffer;    // Input data frame buffer
    byte[] outBuffer;    // Outputframe buffer
    /**
     * sendFrame and receiveFrame clear it first and set it only after the transfer; the main loop
     * in run exchanges a frame each time it finds it cleared.
     */
    boolean frameOk;    // True if all transmissions correctly done.
    /**
     * Advanced by ServiceListener once per callback and capped at 9; discoverServices sizes
     * deviceNames and remoteAddresses by it.
     */
    int serviceCount;    // Number of services to read.
    boolean searching;    // Flag indicating that we are in device & servicediscovery state.
    boolean stopped = false;    // Flag indicating that stop() was invoked.
    /**
     * discoverServices points it at the last found service, which connectClient then uses.
     */
    int deviceIndex;    // Index for remoteAddresses array.
    String friendlyName;
    /**
     * Only initBuffers fills it, with the one attribute ID that the server sets to its friendly
     * name.
     */
    int[] attributeIds;
    String deviceName;
    /**
     * Set by start and run and cleared when run ends; abort cancels an inquiry only while both
     * this and searching are set.
     */
    boolean running = false;    // True while the thread is running

    /**
     * The frame layout in sendFrame and receiveFrame uses bytes 0 to 8, so frameSize needs to be
     * at least 9.
     */
    public BluetoothLink(int frameSize) {
        // Link with frame buffers of the given size
        initBuffers(frameSize, (byte) 0);
    }

    /**
     * Leaves inBuffer, outBuffer and attributeIds null, so hosting with such a link throws during
     * setup and ends with connected false.
     */
    public BluetoothLink() {
        // Link without buffers
    }

    //-------------------------------------------------------------------
    private void hostSppServer() {
        // First, start server for communication and then advertise service (can connect any time)
        try {
            localDevice = LocalDevice.getLocalDevice();
            // Made generally discoverable before the notifier opens, so clients running a general
            // inquiry can find it.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            sppNotifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + uuid);
            serviceRecord = localDevice.getRecord(sppNotifier);
            // A name placed in deviceName overrides the device's own friendly name; initBuffers
            // and close reset deviceName to null.
            friendlyName = (deviceName == null) ? localDevice.getFriendlyName() : deviceName;
            // attributeIds comes only from initBuffers, so without it this line throws and the
            // catch marks hosting as failed.
            serviceRecord.setAttributeValue(attributeIds[0], new DataElement(DataElement.STRING, friendlyName));
            remoteAddresses = new String[1];
            // Keeps the URL from index 8, after "btspp://", up to the first ';'. A URL without ';'
            // makes substring throw, which ends hosting through the catch below.
            remoteAddresses[0] = (serviceRecord.getConnectionURL(0, true)).substring(8, serviceRecord.getConnectionURL(0, true).length());
            remoteAddresses[0] = remoteAddresses[0].substring(0, remoteAddresses[0].indexOf(";"));
            // Blocks until a client connects.
            streamConnection = sppNotifier.acceptAndOpen();
            outputStream = streamConnection.openOutputStream();
            inputStream = streamConnection.openInputStream();
            try {
                // Only one peer is served: the notifier is closed as soon as the first client is
                // accepted, and a failure to close is ignored.
                sppNotifier.close();
            } catch (Exception closeException) {
            }
            // The server speaks first: this is the frame that the client's connectClient reads
            // with receiveFrame.
            sendFrame();
            connected = true;
        } catch (Exception startException) {
            // Any failure, including a URL without ';', leaves the link inactive so run can retry
            // or report failure.
            active = false;
            connected = false;
        }
    }

    //-------------------------------------------------------------------
    private void hostL2capServer() {
        try {
            // Same steps as hostSppServer over L2CAP. No streams are opened, so transport must be
            // 0 for sendFrame to use l2capConnection.send.
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            l2capNotifier = (L2CAPConnectionNotifier) Connector.open(
                    "btl2cap://localhost:" + uuid);
            serviceRecord = localDevice.getRecord(l2capNotifier);
            friendlyName = (deviceName == null) ? (localDevice.getFriendlyName()) : deviceName;
            serviceRecord.setAttributeValue(attributeIds[0], new DataElement(DataElement.STRING, friendlyName));
            remoteAddresses = new String[1];
            remoteAddresses[0] = (serviceRecord.getConnectionURL(0, true)).substring(10, serviceRecord.getConnectionURL(0, true).length());
            remoteAddresses[0] = remoteAddresses[0].substring(0, remoteAddresses[0].indexOf(";"));
            // Blocks until a client opens an L2CAP channel to this service.
            l2capConnection = l2capNotifier.acceptAndOpen();
            try {
                l2capNotifier.close();
            } catch (Exception notifierException) {
            }
            sendFrame();
            connected = true;
        } catch (Exception startException) {
            active = false;
            connected = false;
        }
    }

    // This method initializes buffers for Bluetooth connections and queries device properties.
    // Buffers are allocated with the specified size.
    private void initBuffers(int size, byte value) {
        try {
            // Reads two stack limits; the parsed values are not kept, and a missing stack or a
            // non-numeric property is ignored so the reset below still runs.
            btDevice = LocalDevice.getLocalDevice();
            if (LocalDevice.getProperty("bluetooth.connected.devices.max") != null) {
                Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"));
            }
            if (LocalDevice.getProperty("bluetooth.l2cap.receiveMTU.max") != null) {
                Integer.parseInt(LocalDevice.getProperty("bluetooth.l2cap.receiveMTU.max"));
            }
        } catch (Exception propertyException) {
        }
        attributeIds = new int[1];
        attributeIds[0] = 0x100;    // Init attribute Id's
        deviceName = null;
        serviceRecord = null;
        localDevice = null;
        inquiryListener = null;
        serviceListener = null;
        btDevice = null;
        discoveryAgent = null;
        deviceEnum = null;
        thread = null;
        remoteAddresses = null;
        frameOk = false;
        searching = false;
        // Both sides exchange these whole buffers in every transfer; run reuses them for the hello
        // rounds and the main loop.
        inBuffer = new byte[size];
        outBuffer = new byte[size];
    }

    // Starts the link
    private void connectClient() {
        try {
            if (remoteAddresses[deviceIndex].charAt(2) == 'l') {
                transport = 0;
            } else {
                transport = 1;
            }
            if (transport == 1) {
                streamConnection = (StreamConnection) Connector.open(remoteAddresses[deviceIndex]);
            } else {
                l2capConnection = (L2CAPConnection) Connector.open(remoteAddresses[deviceIndex]);
            }
            // Streams exist only for RFCOMM; L2CAP uses packet send and receive on the connection
            // itself.
            if (transport == 1) {
                outputStream = streamConnection.openOutputStream();
                inputStream = streamConnection.openInputStream();
            }
            // The client reads first, matching the server, which sends its settings right after
            // accepting.
            receiveFrame();
            connected = true;
        } catch (Exception connectionClientException) {
            active = false;
            connected = false;
        }
    }

    private void discoverServices() {
        // Reset so ServiceListener fills serviceRecords from slot 0 in this round.
        serviceCount = 0;
        deviceIndex = 0;
        try {
            btDevice = LocalDevice.getLocalDevice();
            discoveryAgent = btDevice.getDiscoveryAgent();
            inquiryListener = new InquiryListener(); // Create new device search object listener
            btDevice.setDiscoverable(DiscoveryAgent.GIAC);
            // The monitor is taken before startInquiry so inquiryCompleted, which needs the same
            // monitor, cannot notify until wait releases it; without this the wakeup could come
            // first and the thread would wait forever.
            synchronized (inquiryListener) { // Start a new device inquiry.
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, inquiryListener);
                try {
                    inquiryListener.wait(); // Wait for the inquiry to complete.
                } catch (InterruptedException interruptException) {
                    active = false;
                    connected = false;
                    return;
                }
            }
            // abort sets stopped, which ends the search here and releases everything through
            // close.
            if (stopped == true) {
                close();
                return;
            }
            deviceEnum = inquiryListener.devices.elements(); // Get the list of found devices.
            UUID[] uuidSet = new UUID[1];
            // false asks for the long form of the UUID rather than a short one.
            uuidSet[0] = new UUID(uuid, false);
            int[] attributeSet = new int[1];
            // Each search also fetches attribute 0x100, the one the server fills with its name.
            attributeSet[0] = 0x100;
            serviceListener = new ServiceListener();
            // Ten slots; servicesDiscovered keeps the count at 9 or less, so records after the
            // ninth land in slot 9, which the loops below never read.
            serviceListener.serviceRecords = new ServiceRecord[10]; // Create array of service records
            // One service search per found device, each waited for like the inquiry, so searches
            // run one after another; setting stopped ends the loop before the next device.
            while (deviceEnum.hasMoreElements() && (stopped == false)) { // Loop through all the found devices
                synchronized (serviceListener) {
                    discoveryAgent.searchServices(attributeSet, uuidSet,
                            (RemoteDevice) (deviceEnum.nextElement()),
                            serviceListener);
                    try {
                        serviceListener.wait(); // Wait for the service search to complete.
                    } catch (InterruptedException interruptException) {
                        active = false;
                        connected = false;
                        return;
                    }
                }
            }
        } catch (BluetoothStateException stateException) {
            connected = false;
            active = false;
            return;
        }
        // No service found: return with remoteAddresses untouched, so run searches again while it
        // is null.
        if (serviceListener.serviceRecords == null || serviceListener.serviceRecords[0] == null) {
            return;
        }
        try {
            // getFriendlyName(true) asks the remote device; if it throws, remoteAddresses keeps
            // its old value because it is filled after the names.
            deviceNames = new String[serviceCount];
            for (int i = 0; i < serviceCount; i++) {
                deviceNames[i] = serviceListener.serviceRecords[i].getHostDevice().getFriendlyName(true);
            }
            remoteAddresses = new String[serviceCount];
            for (int i = 0; i < serviceCount; i++) {
                // Security 0 and mustBeMaster false give a URL that requires no authentication or
                // encryption and no master role.
                remoteAddresses[i] = serviceListener.serviceRecords[i].getConnectionURL(0, false);
            }
            // The last service found is the one connectClient will use; with 3 services
            // deviceIndex is 2.
            deviceIndex = serviceCount - 1;
        } catch (Exception stringException) {
        }
    }

    /**
     * Unlike close, it sets stopped, which ends the discovery loops and keeps run from retrying,
     * and it leaves the fields set. Each resource is closed in its own try, so a null or already
     * closed one does not skip the rest.
     */
    final void abort() { // Closes all connections from any thread.
        stopped = true;
        try {
            inputStream.close();
        } catch (Exception streamException) {
        }
        try {
            outputStream.close();
        } catch (Exception streamException) {
        }
        try {
            l2capConnection.close();
        } catch (Exception l2capException) {
        }
        try {
            streamConnection.close();
        } catch (Exception connectionException) {
        }
        try {
            sppNotifier.close();
        } catch (Exception serviceException) {
        }
        try {
            l2capNotifier.close();
        } catch (Exception serviceException) {
        }
        active = false;
        connected = false;
        // Cancelling the inquiry makes the stack call inquiryCompleted, which wakes the thread
        // waiting in discoverServices.
        if (searching && running) {
            try {
                if (discoveryAgent != null) {
                    discoveryAgent.cancelInquiry(inquiryListener);
                }
            } catch (Exception cancelInquiryException) {
            }
        }
    }

    //-------------------------------------------------------------------
    private void receiveFrame() {
        frameOk = false;
        try {
            // transport 0 reads one L2CAP packet into inBuffer; any other value reads from the
            // RFCOMM stream.
            if (transport == 0) {
                l2capConnection.receive(inBuffer);
            } else if (inputStream.read(inBuffer) < 0) {
                // The peer closed the stream: no frame came.
                close();
                return;
            }
            frameOk = true;
            // Bytes 0 to 6 and 8 overwrite the shared Game settings; byte 7, which sendFrame fills
            // from Game.muted, is not applied here.
            Game.linkRuleSet = inBuffer[0];
            Game.moveMode = inBuffer[1];
            Game.captureRule = inBuffer[2];
            Game.playerNumber = inBuffer[3];
            Game.turnOwner = inBuffer[4];
            Game.level = inBuffer[5];
            Game.difficulty = inBuffer[6];
            Game.boardTurned = inBuffer[8];
        } catch (Exception receiveException) {
            close();
        }
    }

    /**
     * Each pass of the outer loop makes one attempt. restart is set only by the two retry
     * branches, which clear remoteAddresses and, on a server, swap transport before a 7 ms pause.
     */
    public final void run() { // Bluetooth connection maintenance thread; tries to connect
        stopped = false;
        status = 0;
        running = true;
        boolean restart = true;
        while (restart) {
            restart = false;
            serviceCount = 0;
            // With searching already set by the caller, run only discovers services and then ends,
            // leaving deviceNames and remoteAddresses for a later client run.
            if (searching) {
                // Repeat service discovery until stopped or successful
                do {
                    try {
                        discoverServices();
                    } catch (Exception searchingException) {
                    }
                } while ((remoteAddresses == null) && (stopped == false) && (retryAllowed == true));
            } else {
                if (isServer) {
                    // transport 1 hosts RFCOMM; any other value hosts L2CAP.
                    if (transport == 1) {
                        hostSppServer();
                    } else {
                        hostL2capServer();
                    }
                } else { // Client
                    if (remoteAddresses == null) { // We need to look up addresses first
                        // searching stays set during the search so abort can cancel a pending
                        // inquiry.
                        searching = true;
                        while (true) {
                            try {
                                discoverServices();
                            } catch (Exception searchingException) {
                            }
                            if (remoteAddresses != null || stopped == true || retryAllowed == false) {
                                searching = false;
                                break;
                            }
                        }
                    }
                    // Done searching
                    connectClient();
                }
                // Success, a stop or a ban on retries goes on below; only a failed attempt that
                // may be retried takes the else branch.
                if (connected == true || retryAllowed == false || stopped == true) {
                }
                else {
                    remoteAddresses = null;    // retrying requires new search
                    // Only the server alternates transport between attempts; a client takes it
                    // from the URL the next search finds.
                    if (isServer) // Also change transport
                    {
                        if (transport == 0) {
                            transport = 1;
                        } else {
                            transport = 0;
                        }
                    }
                    try {
                        Thread.sleep(7L);
                    } catch (Exception retryException) {
                    }
                    restart = true;
                    continue;
                }
                if (connected == false) {
                    status = -1;
                }
                // First exchange hello frames, then enter main i/o loop
                if (connected == true) {
                    byte[] in, out;
                    in = inBuffer;
                    out = outBuffer;
                    // Seven hello rounds. The server writes then reads while the client reads then
                    // writes, so each read is met by the other side's write. A stream read of -1
                    // means the peer closed, and close ends the rounds.
                    for (int i = 0; i < 7; i++) {
                        if (connected == false) {
                            break;
                        }
                        try {
                            Thread.sleep(7L);
                            if (isServer) {
                                if (transport == 0) {
                                    l2capConnection.send(out);
                                    l2capConnection.receive(in); // Sending hello & receiving it
                                } else {
                                    outputStream.write(out);
                                    outputStream.flush();
                                    if (inputStream.read(in) == -1) {
                                        close();
                                        break;
                                    }
                                }
                            } else {
                                if (transport == 0) {
                                    l2capConnection.receive(in);
                                    l2capConnection.send(out); // Same procedure counterway
                                } else {
                                    if (inputStream.read(in) == -1) {
                                        close();
                                        break;
                                    }
                                    outputStream.write(out);
                                    outputStream.flush();
                                }
                            }
                        } catch (Exception connectionException) {
                            close();
                            break;
                        }
                    }
                    // Connection lost during hello, retry
                    if (!connected && retryAllowed && !stopped) {
                        remoteAddresses = null;
                        if (isServer) {
                            if (transport == 0) {
                                transport = 1;
                            } else {
                                transport = 0;
                            }
                        }
                        try {
                            Thread.sleep(7L);
                        } catch (Exception retryException) {
                        }
                        restart = true;
                        continue;
                    }
                    if (connected == false) {
                        status = -1;
                    } else {
                        status = 1;
                    }
                    /* Main thread i/o loop */
                    active = connected;
                    // Cleared so the first pass of the loop exchanges a frame at once.
                    frameOk = false;
                    // Every 7 ms the loop tests frameOk; after a successful exchange it stays set,
                    // so the loop only sleeps until something clears it again.
                    while (active == true) {
                        try {
                            Thread.sleep(7L);
                        } catch (Exception intException) {
                            // close clears active, so continue re-tests the loop condition and
                            // leaves the loop; the same holds for each close and continue below.
                            close();
                            continue;
                        }
                        // A frame is exchanged whenever frameOk has been cleared
                        if (frameOk == false) {
                            if (isServer) {
                                try {
                                    if (transport == 0) {
                                        l2capConnection.send(out);
                                        l2capConnection.receive(in);
                                    } else {
                                        outputStream.write(out);
                                        outputStream.flush();
                                        if (inputStream.read(in) == -1) {
                                            close();
                                            continue;
                                        }
                                    }

                                    frameOk = true;
                                } catch (Exception serverException) {
                                    close();
                                    continue;
                                }
                            } else {
                                try {
                                    if (transport == 0) {
                                        l2capConnection.receive(in);
                                        l2capConnection.send(out); // & same procedure counterway
                                    } else {
                                        if (inputStream.read(in) == -1) {
                                            close();
                                            continue;
                                        }
                                        outputStream.write(out);
                                        outputStream.flush();
                                    }
                                    frameOk = true;
                                } catch (Exception clientException) {
                                    close();
                                    continue;
                                }
                            }
                        }
                    } // End of this thread while loop
                } // If connected
                // Releases the channel once the link is lost, or when no connection was made.
                close();
                active = false;
                searching = false;
            } // End of connection maintenance (main thread)
            // Cleared at the end of every pass, so a retry starts with searching off; the client
            // sets it again when it needs addresses.
            searching = false;
            running = false;
        }
    }

    private void sendFrame() {
        // Filling the buffer runs outside the try, so a buffer shorter than 9 bytes throws to the
        // caller, where hostSppServer or hostL2capServer treat it as a failed host.
        frameOk = false;
        // Byte layout: 0 linkRuleSet, 1 moveMode, 2 captureRule, 3 playerNumber, 4 turnOwner, 5
        // level, 6 difficulty, 7 muted, 8 boardTurned.
        outBuffer[0] = Game.linkRuleSet;
        outBuffer[1] = Game.moveMode;
        outBuffer[2] = Game.captureRule;
        outBuffer[3] = Game.playerNumber;
        outBuffer[4] = Game.turnOwner;
        // The cast keeps only the low 8 bits; an int level of 200 is sent as -56.
        outBuffer[5] = (byte) (Game.level);
        outBuffer[6] = (byte) (Game.difficulty);
        outBuffer[7] = (byte) (Game.muted);
        outBuffer[8] = Game.boardTurned;
        try {
            // Must match the transport the connection was opened with: 0 uses the L2CAP channel,
            // any other value the RFCOMM streams.
            if (transport == 0) {
                l2capConnection.send(outBuffer);
            } else {
                outputStream.write(outBuffer);
                outputStream.flush();
            }
            frameOk = true;
        } catch (Exception sendException) {
            close();
        }
    }

    public final void start() { // Thread initializer. New thread is created.
        // Fields are reset before thread.start so readers do not see connected or status left from
        // an earlier link; status stays 0 until run finishes an attempt.
        thread = null;
        connected = false;
        active = false;
        status = 0;
        thread = new Thread(this);
        thread.start();

        running = true;
    }

    //-------------------------------------------------------------------
    public final void close() { // Closes connections and releases link objects.
        // Does not set stopped, so run may still retry after a close during the hello rounds;
        // abort stops the link for good. Each close has its own try because any of these may be
        // null.
        connected = false;
        active = false;

        try {
            inputStream.close();
        } catch (Exception streamException) {
        }
        try {
            outputStream.close();
        } catch (Exception closeException) {
        }
        try {
            l2capConnection.close();
        } catch (Exception closeException) {
        }
        try {
            streamConnection.close();
        } catch (Exception closeException) {
        }
        try {
            l2capNotifier.close();
        } catch (Exception closeException) {
        }
        try {
            sppNotifier.close();
        } catch (Exception closeException) {
        }
        try {
            l2capConnection.close();
        } catch (Exception closeException) {
        }
        try {
            streamConnection.close();
        } catch (Exception closeException) {
        }
        // Clearing the references lets the next attempt open fresh connections; inBuffer,
        // outBuffer and attributeIds are kept.
        l2capConnection = null;
        streamConnection = null;
        searching = false;
        frameOk = false;

        // Instances
        l2capNotifier = null;
        sppNotifier = null;
        deviceName = null;
        serviceRecord = null;
        localDevice = null;
        inquiryListener = null;
        serviceListener = null;
        btDevice = null;
        discoveryAgent = null;
        deviceEnum = null;
        remoteAddresses = null;
    }

    // Collects the devices found during a device inquiry.
    private class InquiryListener implements DiscoveryListener {
        /**
         * Filled from the stack's callback thread and read by discoverServices only after
         * inquiryCompleted wakes it.
         */
        public Vector devices = new Vector(); // Device enumeration object.
        //---------------------------------------------------------------------------

        public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
            // Method is called after a device is discovered.
            // We add a new device to the Vector.
            if (devices.contains(btDevice) == false) { // Check if already added.
                devices.addElement(btDevice); // Add device.
            }
        }

        //---------------------------------------------------------------------------
        public final void inquiryCompleted(int discType) {
            // Wakes up the thread waiting for the inquiry to finish.
            synchronized (this) {
                // Wakes the thread blocked in discoverServices, whether the inquiry finished,
                // failed or was cancelled by abort.
                notify();
            }
        }

        public final void servicesDiscovered(int transId, ServiceRecord[] serviceRecords) {
            // Empty method, service discovery is done by another class
        }

        public final void serviceSearchCompleted(int transID, int responseCode) {
            // Empty method, service discovery is done by another class
        }
    }

    //-------------------------------------------------------------------
    private class ServiceListener implements DiscoveryListener {
        /**
         * Set by discoverServices to ten slots before the searches start; null until then.
         */
        public ServiceRecord[] serviceRecords;

        public final void deviceDiscovered(RemoteDevice bluetoothDevice, DeviceClass deviceClass) {
        }

        public final void inquiryCompleted(int discType) {
        }

        public final void serviceSearchCompleted(int transID, int responseCode) {
            // Notifies under its own monitor, which discoverServices holds while starting the
            // search, so the wakeup is not missed.
            synchronized (this) {
                notify();
            }
        }

        public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
            // Only the first record of each callback is kept, in the outer serviceCount slot; with
            // the cap at 9, each record after the ninth overwrites slot 9.
            serviceRecords[serviceCount] = servRecord[0];
            if (++serviceCount > 9) {
                serviceCount = 9;
            }
        }
    }
}
