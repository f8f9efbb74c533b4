/*
 * Stand-in adapter, not part of the game: MicroEmulator looks a protocol up as
 * org.microemu.cldc.<protocol>.Connection, and has none for btl2cap. This one hands the URL to
 * BlueCove (whose emulator stands in for the radio), giving a server URL the transmit MTU that
 * the emulator otherwise leaves at -1.
 */
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.cldc.ClosedConnection;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name.startsWith("btl2cap://localhost:") && name.indexOf("TransmitMTU") < 0) {
            name = name + ";TransmitMTU=672";
        }
        return MicroeditionConnector.open(name);
    }

    public void close() throws IOException {
    }
}
